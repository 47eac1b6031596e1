/*
 * Registers remote Linux servers as monitored nodes and installs the monitoring agent on them,
 * either one at a time through rcCreateServer or in bulk from an uploaded CSV through
 * batchReportServer. Each node's SSH details are kept as one line in an ansible inventory file.
 * Edits to that file happen under a static lock, and a backup copy is restored when a write fails.
 * Commands then run either through the ansible CLI or through XcShellUtils, depending on the
 * PlatformConfigHelper flags. Installation follows a fixed order: save MACHINE_INFO, rewrite
 * netty.properties and robot.properties inside the agent zip, stop and rename the old agent, copy,
 * unzip, chmod, push the license, start, then poll until the agent registers. Many step helpers
 * return true to signal failure and false to signal success.
 */
package weaver.monitor.rule.common.cluster;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.RandomUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.ScriptConstant;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.rule.common.base.JdkInstallHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.MachineCheckInfo;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.function.TraverseService;
import weaver.monitor.rule.common.mapper.SystemInfoMapper;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.request.CheckModelReq;
import weaver.monitor.rule.common.request.MachineInfoDTO;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.AnsibleUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.RemoteHandleUtil;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilFile;
import weaver.monitor.util.UtilShell;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Instances carry a JdbcTemplate, two websocket data-type tags, the batch upload folder and the
 * checkList of the current pre-check. The inventory locks, packetLock and createServerMark are
 * static, so they are shared by the many fresh instances that the static helpers and batch workers
 * create with new CreateServerService().
 */
public class CreateServerService extends RcBaseService {
    private static final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.CREATE_SERVER);
    /**
     * File name of the inventory under the ansible conf path. backup() copies the live file to the
     * _bak name below, and opServer copies it back when a write fails.
     */
    public static String CONNECTION_HOSTS = "connection_hosts";
    private static String CONNECTION_HOSTS_BAK = "connection_hosts_bak";
    /**
     * Group header that must be the first line of the inventory; addOrUpdateServer and rmServer
     * treat a file whose first line differs as empty or malformed.
     */
    private static String HOSTS_MASTER_TITLE = "[emonitormaster]";
    private static String DEFAULT_SERVER_NAME = "服务器";
    /**
     * Full inventory paths, computed once when the class loads from
     * RuntimeUtil.getAnsibleConfPath(); every ansible command below passes hostsFileName with -i.
     */
    private static String hostsFileName = String.format("%s%s%s", RuntimeUtil.getAnsibleConfPath(), File.separator, CONNECTION_HOSTS);
    private static String hostsFileNameBak = String.format("%s%s%s", RuntimeUtil.getAnsibleConfPath(), File.separator, CONNECTION_HOSTS_BAK);
    /**
     * Looked up from the Spring context when each instance is constructed, so plain new
     * CreateServerService() calls still get a working template.
     */
    private JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Maps an IP to the System.currentTimeMillis() value at which an install for it began. Both
     * install paths write it before saving machine info, and the batch path writes it again just
     * before starting the agent.
     */
    public static Map<String, Long> createServerMark = new ConcurrentHashMap<String, Long>();
    /**
     * Websocket data-type tags: dataType labels single-server progress messages and batchDataType
     * labels batch-import messages; several batch steps still send under dataType.
     */
    private String dataType = "createServer";
    private String batchDataType = "batchServer";

    /**
     * Keys of robot.properties; prepareInstallPacket writes the same keys as string literals.
     */
    private static final String WEAVER_MONITOR_ROBOT_JDKPATH = "weaver.monitor.robot.jdkpath";//java路径
    private static final String WEAVER_MONITOR_ROBOT_MIDTYPE = "weaver.monitor.robot.midtype";
    private static final String WEAVER_MONITOR_NEW_DEPLOY_TYPE="weaver.monitor.robot.newDeployType";
    /**
     * Agent property files on the master, under the e-monitor-robot folder of
     * AnsibleConfig.E_MONITOR_ROOT_PATH. prepareInstallPacket rewrites them and then adds them
     * into the agent zip.
     */
    private static final String nettyProp = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator
            + "e-monitor-robot" + File.separator
            + "netty.properties";
    private static final String robotProp = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator
            + "e-monitor-robot" + File.separator
            + "robot.properties";

    /**
     * Installs the agent on one server and reports progress to the targetPage websocket. The
     * return is Boolean.TRUE or Boolean.FALSE, or null when saving MACHINE_INFO fails or the start
     * command fails. A local IP only gets its inventory line and a connection test. A remote IP
     * goes through the full install sequence in the order shown, and any step that reports failure
     * ends the run.
     */
    public Object rcCreateServer(Map<String, Object> requestBody,String token) {
        String serverName = (String) requestBody.get("serverName");
        String ip = (String) requestBody.get("ip");
        // The port arrives as an arbitrary object and is parsed from its string form, so a missing
        // port becomes the text null and parseInt throws NumberFormatException.
        Integer port = Integer.parseInt(requestBody.get("port") + "");
        String account = (String) requestBody.get("account");
        String password = (String) requestBody.get("pass");
        String machineType = (String) requestBody.get("type");
        String path = (String) requestBody.get("path");
        String targetPage = (String) requestBody.get("targetPage");
        String jdkHome = (String) requestBody.get("jdkPath");
        /**
         * 如果OS部署的是ipv6，在ip两侧添加[]，
         * 如果OS不是ipv6，则不变
         */
        if (IPUtil.useIpv6()  && !ip.startsWith("[") && !ip.endsWith("]")) {
            // Example: with IPv6 in use, fe80::1 becomes [fe80::1]; an address that starts with [
            // or ends with ] is left as it is.
            ip = "[" + ip + "]";
        }

        // Loopback is refused with a message asking for an intranet IP; the comparison trims the
        // input.
        if ("127.0.0.1".equals(ip.trim())) {
            sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "127.0.0.1无法创建，请使用内网ip");
            return false;
        }
        // When the ansible CLI is in use and the platform is not XC, ansible --version must run
        // within 60000 ms. A null result or a command-not-found text stops the install before
        // anything is written.
        if (!PlatformConfigHelper.isXC() && PlatformConfigHelper.withAnsible){
            List<String> cmdParam = new ArrayList<>();
            cmdParam.add("ansible");
            cmdParam.add("--version");
            String result = UtilShell.getInstance().doLinuxShell(cmdParam, null, System.lineSeparator(), 60000, "ansible--version");
            if (result == null || result.toLowerCase().contains("command not found")
                    || result.toLowerCase().contains("command 'ansible' not found")) {
                sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "ansible未安装成功，请检查！");
                return false;
            }
        }else {
            // Otherwise the credentials are checked only for non-local IPs (IPUtil.decideIp
            // false). The target must also answer unzip -v successfully, because unzipPacket later
            // extracts the package with unzip on that host.
            if (!IPUtil.decideIp(ip) && !XcShellUtils.checkUserAndPwd(ip, account, port, password)) {
                sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "无法连接服务器，请检查账号或者密码!");
                return false;
            }
            if (!XcShellUtils.doLinuxShellRemote2(ip, "unzip -v", "xc_robot").isSuccess()) {
                sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "请先在" + ip + "安装unzip命令!");
                return false;
            }
        }
        // On XC an empty jdkPath falls back to the platform's configured JDK path, which both
        // branches below then use.
        if(PlatformConfigHelper.isXC() && StringUtils.isEmpty(jdkHome)){
            jdkHome= Paths.get(PlatformConfigHelper.jdkPath).toString();
        }

        //检测本机监控地址，如果是本机，则直接提取
        if (IPUtil.decideIp(ip)) {
            // Local branch: the JDK is sent first. If any inner IP of this host already has
            // ansible info, the node counts as set up and the method returns true without touching
            // the inventory.
            if(!new JdkInstallHelper().sendJdk(ip, jdkHome)){
                sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "设置jdk失败");
                return false;
            }

            //这里只考虑本机
            List<String> allIps = IPUtil.getInnerIps();
            for (String localIp : allIps) {
                String ansibleInfo = AnsibleUtil.getAnsibleInfoByIp(localIp);
                if (StringUtils.isNotEmpty(ansibleInfo)) {
                    return true;
                }
            }
            // For a local IP only the inventory line is written and tested; opServer returns true
            // when it fails.
            List<String> hostsTxtList = buildHostsTxt(ip, port + "", account, password);//组建需要填入节点文件内容
            if (opServer(ip, hostsTxtList)) {
                return false;
            }
            //连接测试
            sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "测试网络连接中...");
            // testConnect removes the IP's inventory line when the test fails, so a failed attempt
            // does not leave the entry behind.
            AnsibleRs ansibleRs = testConnect(ip);
            if (ansibleRs.isFailed()) {
                String reason = CreateMachineCheck.parseSSHFailedReason(ip, ansibleRs,token);
                // parseSSHFailedReason joins several reasons with </br>; each piece is sent as its
                // own FAILURE message.
                for (String line : reason.split("</br>")) {
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, line);
                }
                return false;
            }
            sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "本机服务器已创建");
            return true;
        } else {
            sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "测试网络连接中...");
            // Remote branch: the inventory is backed up before the new line is written, so
            // opServer has a copy to restore if its write fails.
            List<String> hostsTxtList = buildHostsTxt(ip, port + "", account, password);//组建需要填入节点文件内容
            sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "备份连接文件中...");
            // backup() returns true only when copying an existing inventory fails; a missing
            // inventory counts as success.
            if (backup()) {
                return false;
            }
            // Writes or replaces this IP's line under the static lock; true means the line was
            // rejected or could not be written.
            if (opServer(ip, hostsTxtList)) {
                return false;
            }
            //连接测试
            AnsibleRs ansibleRs = testConnect(ip);
            if (ansibleRs.isFailed()) {
                String reason = CreateMachineCheck.parseSSHFailedReason(ip, ansibleRs,token);
                for (String line : reason.split("</br>")) {
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, line);
                }
                return false;
            }

            //Linux检测是否误按weaver目录
            if (SystemUtils.IS_OS_LINUX) {
                // For a non-root account, linuxBatchReportServer may have set
                // notRootCreateNewDir_<ip>_<targetPage> to 1 after switching to a weaver
                // subfolder. When that flag is set and <path>/weaver exists on the target, this
                // install uses the subfolder too. Example: /home/app becomes /home/app/weaver.
                String pathTmp = Paths.get(path, "weaver").toString();
                //非root用户ux和hp Unix, 查看是否使用了新创建的weaver目录
                String createNewDir = InstallConfigConstant.getValue("notRootCreateNewDir_" + ip + "_" + targetPage);
                if ((!StringUtils.equalsIgnoreCase(account, "root")) && XcShellUtils.isRemoteFileExist(ip, pathTmp) && StringUtils.equals(createNewDir, "1")) {
                    path = pathTmp;
                }
            }
            // monitorDir always ends with a slash, because unzipPacket and the Tomcat start
            // command append file names directly to it.
            String monitorDir = path + "/e-monitor-robot/";
            // Read before saveMachineInfo writes the new monitor_dir for this IP; stopOldAgent and
            // backMonitor then act on this older folder.
            String oldMonitorDir = MachineInfoManager.getInstance().getOldMonitorDir(ip);

            createServerMark.put(ip, System.currentTimeMillis());
            //保存机器信息
            if (saveMachineInfo(serverName, ip, port, machineType, monitorDir, jdkHome)) {
                // A failed save ends the run with null and sends no websocket message.
                return null;
            }

            //整理安装包

            if (prepareInstallPacket(ip, jdkHome)) {
                // Two packaging passes on the shared zip. The first writes this target's IP,
                // middleware type, deploy type and JDK path into robot.properties. The second
                // writes the master address, machine key and master IP list, and adds
                // netty.properties.
                sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "整理代理安装包失败");
                return false;
            }
            if (prepareInstallPacket()) {
                sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "整理代理安装包失败");
                return false;
            }
            // XC only: an IP-to-hostname line is added to the remote /etc/hosts, the JDK is copied
            // over and the middleware service file is sent, all before the old agent is stopped.
            if(PlatformConfigHelper.isXC()){
                setHost(ip);
                if(!new JdkInstallHelper().sendJdk(ip, jdkHome)){
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "设置jdk失败");
                    return false;
                }
                MiddlewareContext.sendServiceFile(ip);
            }
            //停止旧代理服务
            stopOldAgent(ip, oldMonitorDir);

            sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "服务器网络链接检测正常!");

            // The old folder is renamed to <folder>_bak_<epoch seconds> instead of being deleted.
            // The return value is not checked, so a failed rename does not stop the install.
            backMonitor(ip, oldMonitorDir);

            // Deleting this IP's monitoragent row first means the ma.code condition in
            // waitRobotConnect cannot be met by a row left over from an earlier agent.
            jdbcTemplate.update("delete from monitoragent where ip=?",ip);

            ServerInfoManager.getInstance(ActionType.OTHER).removeServerInfosByIp(ip);
            //刷新缓存
            jdbcTemplate.update("update server_machine set enable=1 where enable=1");
            //刷新缓存
            jdbcTemplate.update("update server_machine set enable=0 where enable=0");
            //传输安装包
            sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "正在传输安装包...");
            // transFile, unzipPacket and powerDir all return true on failure; each failure ends
            // the run with a FAILURE message and false.
            if (transFile(ip, account, monitorDir)) {
                sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "传输安装包失败!");
                return false;
            }
            //解压安装包
            sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "传输安装包成功!正在解压、赋权安装包...");
            if (unzipPacket(ip, monitorDir)) {
                sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "解压安装包失败!");
                return false;
            }
            if (powerDir(ip, monitorDir)) {
                sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "赋权安装包失败!");
                return false;
            }
            //推送授权文件
            pushLicense(ip, account, monitorDir);
            // pushLicense's result is not checked, so a missing license does not block the start.
            sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "正在启动代理服务...");
            //启动代理服务
            if (!startRobot(ip, monitorDir)) {
                return null;
            }
            if(PlatformConfigHelper.isXC()){
                //等待代理7070端口启动
                String finalIp = ip;
                // On XC, XcUtils.startServerSuccess waits for port 7070 on the target. On failure,
                // cat of the remote monitor.log is run under the xc_robot log tag before returning
                // false.
                if(!XcUtils.startServerSuccess(()-> XcUtils.isPortUsing(finalIp, 7070), "xc_robot", "", 30, 10)){
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "启动失败!");
                    XcShellUtils.doLinuxShellRemote(ip, "cat "+ monitorDir + "/monitor.log", "xc_robot"+ip);
                    return false;
                }
            }
            // After registration, a non-root account also goes through the preinstall step unless
            // the preinstall setting is 0. Root accounts, and installs with preinstall disabled,
            // return true right after the success message.
            if(waitRobotConnect(targetPage, ip)){
                if (!StringUtils.equals(account.trim(), "root") && (!SystemSetting.getRealProperty("preinstall", "1").trim().equals("0"))) {
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "正在检查preinstall执行状态...");
                    Map<String, Object> checkPreInstall = checkPreInstall(targetPage, ip);
                    // checkPreInstall passes when docker ps works on the target; a pass falls
                    // through to the final return true.
                    if ((Boolean) checkPreInstall.get("status")) {
                        sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS, "代理注册成功！");
                    } else {
                        sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "preinstall未执行，正在传输和解压preinstall包...");
                        // When docker ps fails, the preinstall bundle is uploaded and configured
                        // and the user gets manual instructions. The method returns false whether
                        // or not that upload worked, leaving install.sh for the user to run.
                        Map<String, Object> unzipResult = unzipPreinstall(ip, path, targetPage, account);
                        if((Boolean) unzipResult.get("status")){
                            sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS, getPreInstallDesc(ip, path, account));
                        }
                        return false;
                    }
                }else {
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS, "代理注册成功！");
                    return true;
                }
            }else {
                sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "代理注册失败！");
                return false;
            }
        }
        // Reached only on the non-root preinstall path after checkPreInstall passed; every other
        // path returns earlier.
        return true;
    }

    /**
     * unzip preInstall
     * @param ip
     * @param path 安装路径(含weaver) 如： ~/weaver、/root/xc
     * @param targetPage 客户端显示日志界面
     * @param account
     */
    private Map<String, Object> unzipPreinstall(String ip, String path, String targetPage, String account){
        // Uploads preinstall.zip from the parent of the master's monitor path into path on the
        // target, unzips it there and rewrites preinstall/install.conf for the account. The result
        // map holds a Boolean status and a data text that carries the failure message. Each
        // failure is also sent to the websocket.
        Map<String, Object> rs = new HashMap<>();

        /**
         * account: 用户账号
         * path: weaver的安装路径
         */
        if (StringUtils.equalsIgnoreCase(account, "root")) {
            // A root account returns status true at once without touching the target.
            rs.put("status", true);
            rs.put("data", "");
            return rs;
        }
        try {
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
            // Example: if RuntimeUtil.getMonitorPath() is /opt/m/monitor, the source is
            // /opt/m/preinstall.zip, and the targets are <path>/preinstall.zip and
            // <path>/preinstall.
            Path preinstall = Paths.get(Paths.get(RuntimeUtil.getMonitorPath()).getParent().toString(), "preinstall.zip");
            Path robotPerInstall = Paths.get(path, "preinstall.zip");
            Path robotPerInstallDir = Paths.get(path, "preinstall");
            // Leftovers from an earlier run are deleted first. A failed delete stops the method
            // and asks for manual removal.
            if(RemoteFileUtil.existsForMachineId(robotPerInstall.toString(), machineInfo.getId())){
                if(!RemoteFileUtil.deleteFileForMachineId(robotPerInstall.toString(), machineInfo.getId())){
                    String msg = "删除服务器" + ip + "上已存在的" + robotPerInstall + "失败，请手动删除后重试！";
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, msg);
                    rs.put("status", false);
                    rs.put("data", msg);
                    return rs;
                }
            }
            if(RemoteFileUtil.existsForMachineId(robotPerInstallDir.toString(), machineInfo.getId())){
                if(!RemoteFileUtil.deleteFileForMachineId(robotPerInstallDir.toString(), machineInfo.getId())){
                    String msg = "删除服务器" + ip + "上已存在的" + robotPerInstallDir + "失败，请手动删除后重试！";
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, msg);
                    rs.put("status", false);
                    rs.put("data", msg);
                    return rs;
                }
            }
            // HttpClient.postUpdateSecurity sends the zip to the target IP. parseRs treats the
            // reply as success only when its JSON status is 1, and a null or unparseable reply as
            // failure.
            String response = HttpClient.postUpdateSecurity(ip, false, path, CollectionUtil.newArrayList(preinstall.toString()));
            if(!parseRs(response)){
                String msg = "传输preinstall失败";
                sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, msg);
                rs.put("status", false);
                rs.put("data", msg);
                return rs;
            }
            // The remote unzip is done by machine id; the next step expects
            // preinstall/install.conf under path afterwards.
            if(!RemoteFileUtil.unzip(machineInfo.getId(), robotPerInstall.toString())){
                String msg = "解压preinstall失败";
                sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, msg);
                rs.put("status", false);
                rs.put("data", msg);
                return rs;
            }
            Path robotPreInstallConfig = Paths.get(path, "preinstall/install.conf");
            List<String> configLines = RemoteFileUtil.getLineContendForMachineId(robotPreInstallConfig.toString(), machineInfo.getId());
            // An empty or unreadable config ends with status false, and nothing is written back.
            if(configLines.isEmpty()){
                String msg = "未读取到preinstall配置" + robotPreInstallConfig;
                sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, msg);
                rs.put("status", false);
                rs.put("data", msg);
                return rs;
            }
            // Lines are matched on the trimmed text, case-insensitively, and the key is written
            // back in upper case. "  user=root" becomes USER=<account>. Lines for install_dir,
            // e10_install_path, nfs_path and robot_path are emptied, e.g. robot_path=/x becomes
            // ROBOT_PATH=. Every other line passes through unchanged, and each rewrite also posts
            // a websocket note.
            configLines = configLines.stream().map(line -> {
                if(StringUtils.startsWithIgnoreCase(line.trim(), "user=")){
                    String msg = "写入preinstall配置：USER=" + account;
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS, msg);
                    return "USER=" + account;
                }else if(StringUtils.startsWithIgnoreCase(line.trim(), "install_dir=")){
                    String msg = "置空preinstall install_dir配置：install_dir=";
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS, msg);
                    return "INSTALL_DIR=";
                }else if(StringUtils.startsWithIgnoreCase(line.trim(), "e10_install_path=")){
                    String msg = "置空preinstall e10_install_path配置：e10_install_path=";
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS, msg);
                    return "E10_INSTALL_PATH=";
                }else if(StringUtils.startsWithIgnoreCase(line.trim(), "nfs_path=")){
                    String msg = "置空preinstall nfs_path配置：nfs_path=";
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS, msg);
                    return "NFS_PATH=";
                }else if(StringUtils.startsWithIgnoreCase(line.trim(), "robot_path=")){
                    String msg = "置空preinstall robot_path配置：robot_path=";
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.SUCCESS, msg);
                    return "ROBOT_PATH=";
                }
                return line;
            }).collect(Collectors.toList());
            // The whole file is written back from the mapped list, so the original line order is
            // kept.
            if(!RemoteFileUtil.writeLinesToFile(robotPreInstallConfig.toString(), configLines, machineInfo.getId())){
                String msg = "修改preinstall配置失败，" + robotPreInstallConfig;
                sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, msg);
                rs.put("status", false);
                rs.put("data", msg);
                return rs;
            }
            rs.put("status", true);
            rs.put("data", "");
            return rs;
        } catch (Exception e){
            // Any exception is logged and reported as status false with a fixed message instead of
            // propagating.
            rs.put("status", false);
            rs.put("data", "执行传输、解压preinstall异常，请联系技术人员排查");
            logger.error("", e);
            return rs;
        }
    }

    /**
     * Each message is logged at info level and sent with TimeUtil's current time and two spaces in
     * front of it.
     */
    private void sendWebsocket(String targetPage, String dataType, WebsocetRsStatus websocetRsStatus, Object data) {
        logger.info(data);
        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, websocetRsStatus, TimeUtil.getCurrentTimeString() + "  " + data);
    }

    public boolean setHost(String ip){
        if(!PlatformConfigHelper.isXC()){
            return true;
        }
        String result = XcShellUtils.doLinuxShellRemote(ip, "cat /etc/hosts");
        // This is a plain substring test on the whole output of cat /etc/hosts.
        if(!(result.contains(ip))){
            String hostname = XcShellUtils.doLinuxShellRemote(ip, "hostname").replace("\n", "").trim();
            if(StringUtils.equals("localhost", hostname) || StringUtils.isEmpty(hostname)){
                String[] split = ip.split("\\.");
                hostname="E10_"+ split[split.length-1];
                XcShellUtils.doLinuxShellRemote(ip, "hostname " + hostname);
            }
            XcShellUtils.doLinuxShellRemote(ip, "echo " + hostname + "> /etc/hostname");
            // sed 1i inserts the mapping before the current first line of /etc/hosts.
            XcShellUtils.doLinuxShellRemote(ip, "sed -i \"1i" +ip+ " " + hostname + "\" /etc/hosts");
        }
        return true;
    }

    /**
     * 停止代理
     * @param ip
     * @return
     */
    public boolean stopOldAgent(String ip, String oldMonitorDir){
        // Stops the agent in oldMonitorDir on ip and returns whether the stop command succeeded.
        // Before that, MonitorAgentService.cpShell(ip) must have returned true once for this IP.
        // The shared static map is created on first use, and the call is retried while the stored
        // value is absent or false.
        if(MonitorAgentService.cpShell==null){
            MonitorAgentService.cpShell= new HashMap<>();
        }
        if(MonitorAgentService.cpShell.get(ip)==null ||(!MonitorAgentService.cpShell.get(ip))){
            MonitorAgentService.cpShell.put(ip,new MonitorAgentService().cpShell(ip));
        }

        String chmodCommond = "";
        // Non-Tomcat: runs the middleware stop script inside the old folder, then force-kills
        // every process whose ps line contains the folder path. Only the stop script's result is
        // returned.
        if(!PlatformConfigHelper.isTomcat()){
            //停止代理服务
            chmodCommond = "cd " + oldMonitorDir + ";" + MiddlewareContext.getRobotStopSh()+"|tail -1";
            CreateServerService service = new CreateServerService();
            Map<String, Object> map = service.remoteExeShell2(ip, chmodCommond, "stopAgent");
            // '"'"' is the shell idiom for a literal single quote inside single-quoted text, so
            // awk receives '{print $2}' and prints the PID column; grep -v grep drops the grep
            // process itself.
            service.remoteExeShell2(ip,"ps -ef | grep " + oldMonitorDir + " |grep -v grep| awk '\"'\"'{print $2}'\"'\"' | xargs kill -9", "stopAgent");
            return (Boolean) map.get("success");
        }else {
            // Tomcat: runs stop.sh through remoteExeShell, which uses ansible's default command
            // module with --become-user root instead of the shell module.
            chmodCommond = "bash " + oldMonitorDir + "/stop.sh";
            //调用命令执行
            CreateServerService service = new CreateServerService();
            Map<String, Object> resultChmodMap = service.remoteExeShell(ip, chmodCommond, "stopAgent");
            return (Boolean) resultChmodMap.get("success");
        }
    }
    /**
     * 备份已存在的代理服务
     * @param ip
     * @return
     */
    private boolean backMonitor(String ip, String oldMonitorDir){
        // Trailing slashes are stripped so mv renames the folder itself; e.g.
        // /opt/a/e-monitor-robot/ becomes /opt/a/e-monitor-robot_bak_<epoch seconds>.
        while (oldMonitorDir.endsWith("/")) {
            oldMonitorDir = oldMonitorDir.substring(0, oldMonitorDir.length() - 1);
        }

        String unzipCommond = "mv " + oldMonitorDir + " " + oldMonitorDir + "_bak_" + System.currentTimeMillis() / 1000;
        //调用命令执行
        Map<String, Object> resultUnzipMap = remoteExeShell(ip, unzipCommond, "备份robot失败");
        // Returns true on failure, like the other step helpers; the callers in this class ignore
        // it.
        boolean success = (Boolean) resultUnzipMap.get("success");
        if (!success) {
            logger.info("远程备份robot失败！");
            return true;
        }
        return false;
    }

    /**
     * 启动远程代理服务
     * @param ip
     * @param monitorDir
     * @return
     */
    public boolean startRobot(String ip, String monitorDir) {
        //调用命令执行
        Map<String, Object> resultStartMap = null;
        // Starts the agent from monitorDir and returns true when the start call reports success.
        // There are three cases. Non-Tomcat fwcn runs E10Monitor.jar directly and returns true
        // without checking output. Other non-Tomcat middleware delegates to
        // MiddlewareContext.startRobot. Tomcat runs bin/startup.sh in the background.
        if(!PlatformConfigHelper.isTomcat()) {
            if(PlatformConfigHelper.isRobotFwcn()){
                String chmodCommond = "cd " + monitorDir + ";nohup java -jar E10Monitor.jar fwcn deployrobot|tail -1";
                // Without ansible the command is wrapped in bash -l -c, so it runs in a login
                // shell that reads the user's profile before java and nohup start.
                if(!PlatformConfigHelper.withAnsible){
                    chmodCommond = "bash -l -c '"+chmodCommond+"'";
                }
                XcShellUtils.doLinuxShellRemote(ip,chmodCommond);
                return true;
            }
            resultStartMap = MiddlewareContext.startRobot(ip, monitorDir);
        }else {
            // monitorDir must end with a slash here, since bin/startup.sh is appended without one.
            String chmodCommond = "nohup bash " + monitorDir + "bin/startup.sh &";
            if(!PlatformConfigHelper.withAnsible){
                chmodCommond = "bash -l -c '"+chmodCommond+"'";
            }
            resultStartMap = remoteExeShell2(ip, chmodCommond, "startRobot");
        }
        boolean success = (Boolean) resultStartMap.get("success");
        return success;
    }

    /**
     * 重启远程代理服务
     * @param ip
     * @param monitorDir
     * @return
     */
    public boolean restartRobot(String ip, String monitorDir) {
        // Tomcat returns true without doing anything. Otherwise the agent is stopped and its
        // processes killed, and after 3 s it is started again only on XC; other platforms return
        // true after the stop alone.
        if(PlatformConfigHelper.isTomcat()){
            return true;
        }
        String chmodCommond = "";
        chmodCommond = "cd " + monitorDir + ";" + MiddlewareContext.getRobotStopSh() + "|tail -1";
        CreateServerService service = new CreateServerService();
        service.remoteExeShell2(ip, chmodCommond, "stopAgent");
        service.remoteExeShell2(ip,"ps -ef | grep "+monitorDir+" |grep -v grep| awk '\"'\"'{print $2}'\"'\"' | xargs kill -9", "stopAgent");
        // Pause between the kill and the new start; an interrupt is printed and the restart
        // continues.
        try {
            TimeUnit.SECONDS.sleep(3);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Map<String, Object> resultStartMap = null;
        if(PlatformConfigHelper.isXC()){
            resultStartMap = service.remoteExeShell2(ip, "cd " + monitorDir + ";" + MiddlewareContext.getRobotStartSh() +"|tail -1", "startRobot");
        }else {
            resultStartMap = new HashMap<>();
            resultStartMap.put("success", true);
        }
        boolean success = (Boolean) resultStartMap.get("success");
        return success;
    }

    /**
     * 获取服务器信息
     * @param ip
     * @return
     */
    public static HashMap<String, String> getServerInfo(String ip) {
        // Reads the inventory on each call and returns user and pass for the first line whose
        // first token equals ip, or an empty map. The token layout follows buildHostsTxt: index 2
        // is ansible_user and index 4 is ansible_ssh_pass. Each value is the text after its first
        // =, so a password that contains = keeps the rest.
        HashMap<String, String> hashMap = new HashMap<>();
        String hostsFileName = String.format("%s%s%s", RuntimeUtil.getAnsibleConfPath(), File.separator, CONNECTION_HOSTS);
        List<String> contents = FileUtil.getLineContend(new File(hostsFileName), "UTF-8");
        for (String content : contents) {
            String[] s = splitHostsLine(content);
            if (StringUtils.equals(ip, s[0].trim())) {
                hashMap.put("user", StringUtils.substringAfter(s[2], "="));
                String str = StringUtils.substringAfter(s[4], "=");
                // Every character in this set gets a backslash in front, including space,
                // non-breaking space and full-width punctuation. Example: pa ss$1 becomes pa\
                // ss\$1.
                String regEx = "[\\u00A0\\s\"`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
                Pattern p = Pattern.compile(regEx);
                Matcher m = p.matcher(str);
                str = m.replaceAll("\\\\$0");
                hashMap.put("pass", str);
                return hashMap;
            }
        }
        return hashMap;
    }

    /**
     * Maps each host IP in the inventory to its ansible_user value. Lines starting with [ are
     * skipped, and so are lines with fewer than three tokens, such as blank ones.
     */
    public static HashMap<String, String> getServerAccountMap() {
        HashMap<String, String> hashMap = new HashMap<>();
        String hostsFileName = String.format("%s%s%s", RuntimeUtil.getAnsibleConfPath(), File.separator, CONNECTION_HOSTS);
        List<String> contents = FileUtil.getLineContend(new File(hostsFileName), "UTF-8");
        for (String content : contents) {
            String[] s = splitHostsLine(content);
            if (!content.trim().startsWith("[") && s.length >= 3) {
                hashMap.put(s[0].trim(), StringUtils.substringAfter(s[2], "="));
            }
        }
        return hashMap;
    }

    /**
     * 按 ansible 读清单的方式（shlex）切分一行：以空格分隔，单引号内原样，单引号外的反斜杠转义下一个字符；引号不留在结果里
     */
    public static String[] splitHostsLine(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean inToken = false;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '\'') {
                    quoted = false;
                } else {
                    token.append(c);
                }
            } else if (c == '\'') {
                quoted = true;
                inToken = true;
            } else if (c == '\\' && i + 1 < line.length()) {
                token.append(line.charAt(++i));
                inToken = true;
            } else if (c == ' ') {
                if (inToken) {
                    tokens.add(token.toString());
                    token.setLength(0);
                    inToken = false;
                }
            } else {
                token.append(c);
                inToken = true;
            }
        }
        // The last token is added when one was started, even an empty one written as ''. The
        // isEmpty test gives the single empty token for an empty or all-space line.
        if (inToken || tokens.isEmpty()) {
            tokens.add(token.toString());
        }
        return tokens.toArray(new String[0]);
    }

    /**
     * 远程赋权
     * @param ip
     * @return
     */
    public boolean powerDir(String ip, String monitorDir) {
        // Makes the whole install folder mode 775 through remoteExeShell; returns true on failure.
        String chmodCommond = "chmod 775 " + monitorDir + " -R";
        //调用命令执行
        Map<String, Object> resultChmodMap = remoteExeShell(ip, chmodCommond, "chmodRobot");
        boolean success = (Boolean) resultChmodMap.get("success");
        if (!success) {
            logger.info("远程赋权失败！");
            return true;
        }
        return false;
    }

    /**
     * 远程解压代理服务
     *
     * @param ip
     * @param monitorDir
     * @return
     */
    public boolean unzipPacket(String ip, String monitorDir) {
        // Extracts the middleware package, for non-Tomcat platforms when one is configured, and
        // then the agent zip into monitorDir on the target. Returns true on the first failure.
        // monitorDir must end with a slash, because file names are appended directly to it.
        String robotName = "e-monitor-robot.zip";
        if (PlatformConfigHelper.isXC()){
            robotName = MiddlewareContext.getRobotPkgName();
        }
        String unzipCommond = "unzip -o " + monitorDir + robotName + " -d " + monitorDir;
        //调用命令执行
        LogUtil.writeLog("xc", "", "开始解压,是否使用ansible" + PlatformConfigHelper.withAnsible + "解压命令:" + unzipCommond);
        Map<String, Object> resultUnzipMap;

        if(!PlatformConfigHelper.isTomcat()) {
            //解压中间件包
            String middlewarePackageName = MiddlewareContext.getMiddlewarePkgName();
            if(StringUtils.isNotEmpty(middlewarePackageName)) {
                // The archive type is chosen by name: a name ending in zip uses unzip -o, and any
                // other name is treated as a gzip tarball, e.g. x.tar.gz runs tar -zxvf into
                // monitorDir.
                if(middlewarePackageName.endsWith("zip")) {
                    resultUnzipMap = remoteExeShell(ip, "unzip -o " + monitorDir + middlewarePackageName + " -d " + monitorDir, "unzipRobot");
                }else {
                    resultUnzipMap = remoteExeShell(ip, "tar -zxvf " + monitorDir + middlewarePackageName + " -C " + monitorDir, "unzipRobot");
                }
                boolean success = (Boolean) resultUnzipMap.get("success");
                if (!success) {
                    logger.info("远程解压robot失败！");
                    return true;
                }
            }
        }
        //解压robot
        resultUnzipMap = remoteExeShell(ip, unzipCommond, "unzipRobot");

        // unzip -o overwrites files already present, so a second run into the same folder does not
        // stop at a prompt.
        boolean success = (Boolean) resultUnzipMap.get("success");
        if (!success) {
            logger.info("远程解压robot失败！");
            return true;
        }

        if (PlatformConfigHelper.isXC() && PlatformConfigHelper.isTomcat()){
            String export= "export JAVA_HOME="+PlatformConfigHelper.jdkPath;
            XcShellUtils.doLinuxShellRemote(ip,"sed -i \"2i " + export + "\" " + monitorDir +"/bin/setclasspath.sh");
        }
        return false;
    }

    /**
     * 远程传输e-monitor-robot.zip
     *
     * @param ip
     * @param monitorDir
     * @return
     */
    public boolean transFile(String ip, String account, String monitorDir) {
        // Copies the agent zip from the master to monitorDir, then the extra packages through
        // sendRobotPackage; returns true when either step fails.
        String robotName = "e-monitor-robot.zip";
        if (PlatformConfigHelper.isXC()){
            robotName = MiddlewareContext.getRobotPkgName();
        }
        // The source is <E_MONITOR_ROOT_PATH>/e-monitor-robot/<package>, the same zip that
        // prepareInstallPacket has just modified.
        String robotSrc = String.format("%s%se-monitor-robot%s" + robotName,
                AnsibleConfig.E_MONITOR_ROOT_PATH, File.separator,
                File.separator);

        // param is used only on the ansible path, and remoteTransFile replaces it for non-root
        // accounts.
        String param = String.format("src=%s dest=%s owner=root group=root mode=0755", robotSrc, monitorDir);

        Map<String, Object> resultTransMap = remoteTransFile(ip, account, robotSrc, param, monitorDir);
        boolean success = (Boolean) resultTransMap.get("success");
        if (!success) {
            logger.info("远程传输文件失败！");
            return true;
        }
        if (!sendRobotPackage(ip, monitorDir)) {
            logger.info("远程传输文件失败！");
            return true;
        }
        return false;
    }
    /**
     * 发送除e_monitor_robot.zip之外的包
     *
     * @param ip
     * @param monitorDir
     * @return
     */

    public boolean sendRobotPackage(String ip, String monitorDir) {
        // Unlike most helpers here, this returns true on success, and Tomcat skips it with true.
        // Each failed copy adds 1 to result. With a middleware package, app, sigar, arthas, tmp,
        // conf/version and the package itself are sent (six copies). The two tool jars follow,
        // plus the agent jar on fwcn. Example: eight copies with one failure leave result at 1, so
        // the method returns false.
        if(PlatformConfigHelper.isTomcat()){
            return true;
        }
        int result = 0;
        //传输中间件包、license
        String middlewarePackageName = MiddlewareContext.getRobotmiddlewarePkgName();
        if(StringUtils.isNotEmpty(middlewarePackageName)) {
            String robot = InstallConstant.ROBOT_PATH + "robot";
            // The agent zip is unpacked once on the master into ROBOT_PATH/robot and reused by
            // later calls; whether that folder exists is the only test.
            if(!XcUtils.fileExist(robot)){
                XcShellUtils.doLinuxShellLocal("unzip " + InstallConstant.ROBOT_PATH + "e-monitor-robot.zip -d " + robot);
            }
            for (String dir : Arrays.asList("app", "sigar","arthas","tmp")) {
                result += XcShellUtils.sendFileRemoteWithResult(ip, robot + File.separator + dir, monitorDir).isSuccess() ? 0 : 1;
            }
            result += XcShellUtils.sendFileRemoteWithResult(ip, robot + File.separator + "conf"+File.separator+"version", monitorDir + File.separator + "conf").isSuccess() ? 0 : 1;
            //中间件包传输
            result += XcShellUtils.sendFileRemoteWithResult(ip, InstallConstant.XC_TOOLS_MIDDLEWARE+ middlewarePackageName, monitorDir).isSuccess()? 0 : 1;
        }

        for (String toolJar : Arrays.asList(InstallConstant.E10MONITOR_JAR,InstallConstant.SERVER_JAR)) {
            result += XcShellUtils.sendFileRemoteWithResult(ip, toolJar, monitorDir).isSuccess()? 0 : 1;
        }

        if(PlatformConfigHelper.isRobotFwcn()){
            result += XcShellUtils.sendFileRemoteWithResult(ip, InstallConstant.E_MONITOR_ROBOT_JAR, monitorDir).isSuccess() ? 0 : 1;
        }

        if(result!=0){
            LogUtil.writeLog("xc_robot", "", "发送文件失败");
        }
        return result == 0;
    }

    /**
     * 远程推送授权文件
     *
     * @param ip
     * @param account
     * @param monitorDir
     * @return
     */

    public boolean pushLicense(String ip, String account, String monitorDir) {

        //自定义中间件路径、tomcat和fwcn平台不需要传授权文件
        if(StringUtils.isNotEmpty(PlatformConfigHelper.getCustomMidPath()) || PlatformConfigHelper.isRobotTomcat() || PlatformConfigHelper.isRobotFwcn()){
            // Returns false both when the license is skipped (custom middleware path, Tomcat or
            // fwcn agent) and when the copy succeeds. Returns true when no license file can be
            // found or the copy fails. The callers in this class ignore the result.
            return false;
        }
        String licensePath="";
        String targetPath = "";
        String midPath = "";
        //监控服务器环境
        midPath = monitorDir;
        // An empty configured path returns true at once.
        licensePath = MiddlewareContext.getrobotLicensePathByIp(ip);
        if(StringUtils.isEmpty(licensePath)){
            return true;
        }
        File license = new File(licensePath);
        // When the configured file is missing, the first entry listed in its folder is used
        // instead; File.listFiles promises no order, so with several files the choice is
        // unspecified.
        if(!license.exists()){
            File[] licenses = license.getParentFile().listFiles();
            if(licenses==null || licenses.length<=0){
                LogUtil.writeLog("xc_robot", "", "license文件发送失败");
                return true;
            }
            licensePath = licenses[0].getAbsolutePath();
        }
        //解决需要授权的文件前加了xxx_前缀
        String name = new File(licensePath).getName();
        // A name like abc_lic.dat is renamed on the master to lic.dat, the second
        // underscore-separated part, unless that file already exists. With more underscores only
        // that second part is kept, e.g. a_b_c gives b.
        if(name.contains("_")){
            String[] s = name.split("_");
            String oriLicensePath = Paths.get(licensePath).getParent().toString()+File.separator+s[1];
            if(!new File(oriLicensePath).exists()){
                new File(licensePath).renameTo(new File(oriLicensePath));
                licensePath = oriLicensePath;
            }
        }

        // The target folder is the parent of the path where the middleware expects its license
        // under the new install folder.
        targetPath = Paths.get(MiddlewareContext.getrobotLicensePathInMiddleware(midPath)).getParent().toString();
        String param = String.format("src=%s dest=%s owner=root group=root mode=0755",
                                    licensePath, targetPath);
        // The file goes through remoteTransFile, i.e. ansible copy or XcShellUtils depending on
        // withAnsible.
        Map<String, Object> resultTransMap = remoteTransFile(ip, account, licensePath, param, targetPath);
        boolean success = (Boolean) resultTransMap.get("success");
        if (!success) {
            logger.info("远程传输文件失败！");
            return true;
        }
        return false;
    }

    /**
     * 推送授权文件
     *
     * @param machineIp
     * @return
     */

    public boolean pushLicense(String machineIp) {
        // Pushes the middleware license to every enabled machine, or only to machineIp when that
        // is non-empty. The master node is skipped by its name, and so is any machine with no
        // license path. Always returns true; per-machine outcomes go only into the two local maps
        // and the pushLicense log.
        LogUtil.writeLog("pushLicense", "", "开始发放机器人授权");
        //fwcn、tomcat平台不需要传授权文件
        if(PlatformConfigHelper.isRobotFwcn() || PlatformConfigHelper.isRobotTomcat()){
            LogUtil.writeLog("pushLicense", "", "fwcn/tomcat无需授权");
            return true;
        }
        List<MachineInfo> enableMachineInfo = MachineInfoManager.getInstance().getEnableMachineInfo();
        //发放授权文件
        //获取成功地址列表
        HashMap<String, String> successMachineList = new HashMap<String, String>();
        HashMap<String, String> failMachineList = new HashMap<String, String>();
        for (MachineInfo machineInfo : enableMachineInfo) {
            String ip = machineInfo.getIp();
            if(StringUtils.isNotEmpty(machineIp)&& !StringUtils.equals(ip,machineIp)){
                continue;
            }
            String monitorDir = machineInfo.getMonitorDir();
            String licensePath="";
            String targetPath = "";
            String midPath = "";
            //监控服务器环境
            if("运维平台主节点".equals(machineInfo.getMachineName())){
                // The master node is recognised only by its stored machine name.
                continue;
            }
            midPath = monitorDir;
            licensePath = MiddlewareContext.getLicensePathByIp(ip);
            if(StringUtils.isEmpty(licensePath)){
                failMachineList.put(ip,"tomcat无需传输授权！");
                continue;
            }

            targetPath = MiddlewareContext.getLicensePathInMiddleware(midPath);
            targetPath = Paths.get(targetPath).getParent().toString();
            LogUtil.writeLog("pushLicense", "",ip+"开始发放代理授权"+licensePath+"---"+targetPath);
            // On the Bes variants the old version and license files are removed from the target
            // folder before the copy.
            if(PlatformConfigHelper.isRobotBes() || PlatformConfigHelper.isRobotBes955()){
                for (String version : Arrays.asList("version","bes.lic.txt","bes.lic")) {
                    XcShellUtils.doLinuxShellRemote(ip,"rm -f "+targetPath+File.separator+version);
                }
            }
            boolean success = XcShellUtils.sendFileRemoteWithResult(ip, licensePath, targetPath).isSuccess();
            // After the copy, the file is renamed in place to the file name of
            // MiddlewareContext.getLicensePath(); this runs even when the copy failed.
            XcShellUtils.doLinuxShellRemote(ip,"cd "+targetPath+";mv -f " + new File(licensePath).getName() + " " + new File(MiddlewareContext.getLicensePath()).getName());
            // PAS imports the file with asadmin license upload.
            if(PlatformConfigHelper.isRobotPAS()) {
                XcShellUtils.doLinuxShellRemote(ip, "cd " + midPath + "/bin;./asadmin -U admin -P primeton license upload -f " + targetPath + File.separator + new File(MiddlewareContext.getLicensePath()).getName());
            }
            // The Bes variants run lmadm import-lic from both bin and E10/bin, with JAVA_HOME and
            // PATH pointed at the platform JDK.
            if (PlatformConfigHelper.isRobotBes() || PlatformConfigHelper.isRobotBes955()) {
                String script = "cd " + midPath + "/bin;./lmadm import-lic  --sourcepath=" + midPath + "/license/bes.lic.txt";
                String script_node = "cd " + midPath + "/E10/bin;./lmadm import-lic  --sourcepath=" + midPath + "/license/bes.lic.txt";
                String source_script = "export JAVA_HOME="+PlatformConfigHelper.jdkPath+";export PATH=.:$JAVA_HOME/bin:$PATH;" + script;
                String source_node_script = "export JAVA_HOME="+PlatformConfigHelper.jdkPath+";export PATH=.:$JAVA_HOME/bin:$PATH;" + script_node;
                XcShellUtils.doLinuxShellRemote(ip, source_script, "pushLicense");
                XcShellUtils.doLinuxShellRemote(ip, source_node_script, "pushLicense");
            }
            // A failed copy is recorded only after the rename and import commands have already
            // been attempted.
            if (!success) {
                failMachineList.put(ip,"远程传输授权文件失败！");
                continue;
            }
            successMachineList.put(ip,midPath);
        }
        return true;
    }


    /**
     * 测试远程连接服务器
     *
     * @param ip
     * @return
     */
    public AnsibleRs testConnect(String ip) {
        // Checks SSH reachability and returns an AnsibleRs; on failure the IP's inventory line is
        // removed with rmServer. With the ansible CLI and no jar mode, it runs pwd and reads the
        // error from plays[0].tasks[0].hosts[ip].msg of the JSON output; msg stays null if that
        // path is absent. Otherwise XcShellUtils.checkConnConfigOnly decides.
        if (!PlatformConfigHelper.withJar && PlatformConfigHelper.withAnsible) {
            String testConnectCommond = "pwd";
            //调用命令执行
            Map<String, Object> resultTestMap = remoteExeShell(ip, testConnectCommond, "testConnect");
            boolean success = (Boolean) resultTestMap.get("success");
            if (!success) {
                rmServer(ip);
                logger.info("服务器远程连接失败！");
                String msg = null;
                try {
                    JSONObject jsonObject = JSONObject.parseObject(((String) resultTestMap.get("msg")));
                    msg = jsonObject.getJSONArray("plays").getJSONObject(0).getJSONArray("tasks").getJSONObject(0).getJSONObject("hosts").getJSONObject(ip).getString("msg");
                } catch (Exception e) {

                }
                return AnsibleRs.builder().failed(true).msg(msg).build();
            }
            return AnsibleRs.builder().failed(false).msg(null).build();
        }else{
            AnsibleRs sshCheckRs = XcShellUtils.checkConnConfigOnly(ip);
            if (sshCheckRs.isFailed()) {
                rmServer(ip);
                logger.info("服务器远程连接失败！");
            }
            return sshCheckRs;
        }
    }

    /**
     * Result of a connection test: a failed flag plus an optional message. success is a shared
     * ready-made instance, and failed(msg) is a shortcut for a failure.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class AnsibleRs {
        private boolean failed;
        private String msg;
        public static final AnsibleRs success = builder().failed(false).msg(null).build();

        public static AnsibleRs failed(String msg) {
            return builder().failed(true).msg(msg).build();
        }
    }

    /**
     * Static, so inventory edits in opServer are serialized across all instances.
     */
    public static ReentrantLock lock = new ReentrantLock();

    /**
     * 通过线程锁，更改服务器文件内容
     *
     * @param ip
     * @param hostsTxtList
     * @return
     */
    public boolean opServer(String ip, List<String> hostsTxtList) {
        // Same as the three-argument form with the cache refresh turned on.
        return opServer(ip, hostsTxtList, true);
    }

    /**
     * Returns true on failure and false on success. hostsTxtList must hold the host line at index
     * 1, as buildHostsTxt produces. A line matching the regex is rejected before any write. If the
     * write fails, the backup copy is copied back over the inventory. An exception is printed and
     * returns false.
     */
    public boolean opServer(String ip, List<String> hostsTxtList, Boolean refreshCache) {
        lock.lock();//尝试获取锁
        try {
            if (Pattern.compile("[\\v\\x1C-\\x1E]").matcher(hostsTxtList.get(1)).find()) {//换行无法写进清单的一行，会多出一行
                return true;
            }
            boolean success = addOrUpdateServer(ip, hostsTxtList);
            if (!success) {
                FileUtil.copyFileUsingFileChannels(hostsFileNameBak, hostsFileName);
                return true;
            }
            // XcShellUtils.clearCache(ip) runs only after a successful write and only when
            // refreshCache is true.
            if (refreshCache) {
                //刷新已有hosts的缓存
                XcShellUtils.clearCache(ip);
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Static lock that serializes backup() calls; it is a different lock from the one opServer
     * holds.
     */
    public static ReentrantLock lock_backup = new ReentrantLock();

    /**
     * 备份已存在的服务器信息文件
     *
     * @return
     */

    public boolean backup() {
        // Copies the inventory to connection_hosts_bak. Returns true only when an existing
        // inventory fails to copy; a missing inventory, a successful copy and an exception all
        // return false.
        lock_backup.lock();
        try {
            if (!new File(hostsFileName).exists()) {
                return false;
            }

            boolean copy = FileUtil.copyFileUsingFileChannels(hostsFileName, hostsFileNameBak);
            if (copy) {
                return false;
            }
            logger.info("备份失败！");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock_backup.unlock();
        }
        return false;
    }

    /**
     * Copies the agent zip with scp and runs ./start.bat through RemoteHandleUtil, passing Linux
     * as the type argument; both results are ignored and null is returned.
     */
    public Object opInWindows(String ip, Integer port, String account, String password, String monitorDir) {
        String robotSrc = String.format("%s%se-monitor-robot%se-monitor-robot.zip",
                AnsibleConfig.E_MONITOR_ROOT_PATH, File.separator,
                File.separator);
        RemoteHandleUtil.scpFile(ip, account, password, robotSrc, monitorDir,
                "Linux", port);

        RemoteHandleUtil.execScript(ip, account, password, port, "Linux", "./start.bat");

        return null;
    }

    /**
     * Static lock held by syncPackageAndSend while robot.properties is rewritten for one IP and
     * the zip is copied. Both files are shared, so without it a concurrent batch worker could ship
     * a zip carrying another host's settings.
     */
    private static ReentrantLock packetLock = new ReentrantLock();

    /**
     * Writes the target's IP, middleware type, deploy type and absolute JDK path (empty when none)
     * into the master's robot.properties, then adds that file to the agent zip under app/conf/.
     * Both files are shared by every install, which is why batch callers hold packetLock across
     * this call and the copy. Returns true on failure, after logging the exception.
     */
    public boolean prepareInstallPacket(String robotIp, String jdkHome) {
        try {
            PropUtil.writeProperties(robotProp, "weaver.monitor.robot.ip", robotIp);
            PropUtil.writeProperties(robotProp, "weaver.monitor.robot.midtype", PlatformConfigHelper.robotMidType());
            PropUtil.writeProperties(robotProp, "weaver.monitor.robot.newDeployType", PlatformConfigHelper.isNewDeployType()+"");
            PropUtil.writeProperties(robotProp, "weaver.monitor.robot.jdkpath", StringUtils.isEmpty(jdkHome) ? "" : new File(jdkHome).getAbsolutePath());
            String robotName = "e-monitor-robot.zip";
            // XC uses MiddlewareContext's package name and other platforms use
            // e-monitor-robot.zip; the no-argument overload chooses the name by isTomcat instead.
            if (PlatformConfigHelper.isXC()){
                robotName = MiddlewareContext.getRobotPkgName();
            }
            ZipFile zipFile = new ZipFile(AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator
                    + "e-monitor-robot" + File.separator
                    + robotName);
            ZipParameters parameters1 = new ZipParameters();
            parameters1.setRootFolderNameInZip("app" + File.separator + "conf" + File.separator);
            zipFile.addFile(new File(robotProp), parameters1);
            return false;
        } catch (Exception e) {
            LogUtil.writeLog("xc_robot", "", "整理代理安装包失败" + XcUtils.getExceptionString(e));
            logger.error("整理代理安装包失败", e);
            return true;
        }
    }

    /**
     * 整理代理安装包
     */

    public synchronized boolean prepareInstallPacket() {
        // Writes master-wide settings into the shared property files and adds both to the agent
        // zip: netty.properties under app/WEB-INF/classes/ and robot.properties under app/conf/.
        // Returns true on failure. The method is synchronized on the instance.
        try {
            // server.tpc.address is the master's configured intranet IP, passed through
            // IPUtil.formatIp.
            PropUtil.writeProperties(nettyProp, "server.tpc.address",
                    IPUtil.formatIp(AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE()));
            PropUtil.writeProperties(robotProp, "weaver.monitor.robot.machine.key",
                    SystemSetting.getProperty("machine.key"));
            List<String> realIps = IPUtil.getInnerIps();
            //不是多网卡
            if (realIps.size() <= 1 && !(AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE().equals("127.0.0.1"))) {
                if(PropUtil.getProperties(robotProp, "weaver.monitor.robot.master.ips")!=null){
                    PropUtil.remove(robotProp, "weaver.monitor.robot.master.ips");
                }
            } else {
                // Under IPv6 each inner IP is first passed through IPUtil.formatIp.
                if(IPUtil.useIpv6()){
                    realIps = realIps.stream().map(IPUtil::formatIp)
                            .collect(Collectors.toList());
                }
                PropUtil.writeProperties(robotProp, "weaver.monitor.robot.master.ips",
                        String.join(",", realIps));
            }

            String robotName = "e-monitor-robot.zip";
            // Non-Tomcat platforms take the package name from MiddlewareContext.
            if (!PlatformConfigHelper.isTomcat()) {
                robotName = MiddlewareContext.getRobotPkgName();
            }
            ZipFile zipFile = new ZipFile(AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator
                    + "e-monitor-robot" + File.separator
                    + robotName);
            ZipParameters parameters = new ZipParameters();
            parameters.setRootFolderNameInZip("app" + File.separator + "WEB-INF" + File.separator + "classes" +
                    File.separator);
            zipFile.addFile(new File(nettyProp), parameters);

            ZipParameters parameters1 = new ZipParameters();
            parameters1.setRootFolderNameInZip("app" + File.separator + "conf" + File.separator);
            zipFile.addFile(new File(robotProp), parameters1);
            return false;
        } catch (Exception e) {
            logger.error("整理代理安装包失败", e);
            return true;
        }
    }

    /**
     * 保存服务器信息
     *
     * @return
     */
    public boolean saveMachineInfo(String serverName, String ip, Integer port, String machineType, String path, String jdkHome) {
        // Inserts or updates MACHINE_INFO for ip, then deletes the system-info record under that
        // machine id. Returns true only when the insert or update changes no row. A blank
        // serverName falls back to the IP, and an update also sets enable to 1. Errors in the
        // delete step are printed and ignored.
        if (PlatformConfigHelper.isXC() && StringUtils.isNotEmpty(jdkHome)) {
            jdkHome = new File(jdkHome).getAbsolutePath();
        }
        String machineCountSql = "select count(*) from MACHINE_INFO where ip=?";
        // Existence is decided by a count of rows with this IP.
        int count = jdbcTemplate.queryForObject(machineCountSql, new Object[]{ip}, Integer.class);
        if (StringUtils.isEmpty(serverName)) {
            serverName = ip;
        }
        if (count <= 0) {
            boolean success = jdbcTemplate.update("insert into MACHINE_INFO(id,machine_name,machine_type,ip,connection_port,monitor_dir,jdk_home) values(?,?,?,?,?,?,?)", UUID.randomUUID().toString(), serverName, machineType, ip, port, path, jdkHome) > 0;//保存服务器信息
            if (!success) {
                logger.warn("保存服务器信息失败");
                return true;
            }
        } else {
            boolean success = jdbcTemplate.update("update MACHINE_INFO set enable=?,monitor_dir=?,machine_name=?,machine_type=?,connection_port=?,jdk_home=? where ip=?", 1, path, serverName, machineType, port, jdkHome, ip) > 0;//保存服务器信息
            if (!success) {
                logger.warn("保存服务器信息失败");
                return true;
            }
        }

        try {
            // The id is read back because a new row gets a random UUID; the delete then clears
            // system info stored under that id.
            String machineid = jdbcTemplate.queryForObject("select id from MACHINE_INFO where ip=?", new Object[]{ip}, String.class);
            if (machineid != null) {
                SystemInfoMapper systemInfoMapper = (SystemInfoMapper) SpringContextUtil.getBean(SystemInfoMapper.class);
                systemInfoMapper.deleteById(machineid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Runs one command on ip and returns a map of success and msg. With ansible it is an ad-hoc
     * call without -m, so ansible's default command module runs it, with no pipes or redirects. It
     * adds --become-user root, has a 360000 ms (6 min) limit, and its output goes through
     * parseResult. Without ansible XcShellUtils runs it: a BaseException gives success false, and
     * any other exception leaves msg empty and success true.
     */
    public static Map<String, Object> remoteExeShell(String ip, String script, String mark) {
        if (PlatformConfigHelper.withAnsible) {
            List<String> cmdParam = new ArrayList<>();
            cmdParam.add("ansible");
            cmdParam.add("-i");
            cmdParam.add(hostsFileName);
            cmdParam.add(ip);
            cmdParam.add("-a");
            cmdParam.add(script);
            cmdParam.add("--become-user");
            cmdParam.add("root");
            String result = UtilShell.getInstance().doLinuxShell(cmdParam, null, System.lineSeparator(), 360000L, mark);
            return parseResult(result, ip);
        }else{
            String rs = "";
            try {
                rs = XcShellUtils.doLinuxShellRemote(ip, script);
                logger.info("xc执行检查成功:" + rs);
            } catch (Exception e) {
                if (e instanceof BaseException) {
                    Map<String, Object> parseResultMap = new HashMap() {{
                        put("success", false);
                        put("msg", e.getMessage());
                    }};
                    logger.info("remoteExeShell日志 :" + JSONObject.toJSONString(parseResultMap));
                    return parseResultMap;
                }
            }
            final String finalRs = rs;
            Map<String, Object> parseResultMap = new HashMap() {{
                put("success", true);
                put("msg", finalRs);
            }};
            logger.info("remoteExeShell日志 :" + JSONObject.toJSONString(parseResultMap));
            return parseResultMap;
        }
    }

    /**
     * Same as remoteExeShell, except that the ansible call is limited to 2000 ms.
     */
    public static Map<String, Object> remoteExeShellForWarning(String ip, String script, String mark) {
        if (PlatformConfigHelper.withAnsible) {
            List<String> cmdParam = new ArrayList<>();
            cmdParam.add("ansible");
            cmdParam.add("-i");
            cmdParam.add(hostsFileName);
            cmdParam.add(ip);
            cmdParam.add("-a");
            cmdParam.add(script);
            cmdParam.add("--become-user");
            cmdParam.add("root");
            String result = UtilShell.getInstance().doLinuxShell(cmdParam, null, System.lineSeparator(), 2000L, mark);
            return parseResult(result, ip);
        }else{
            String rs = "";
            try {
                rs = XcShellUtils.doLinuxShellRemote(ip, script);
                logger.info("xc执行检查成功:" + rs);
            } catch (Exception e) {
                if (e instanceof BaseException) {
                    Map<String, Object> parseResultMap = new HashMap() {{
                        put("success", false);
                        put("msg", e.getMessage());
                    }};
                    logger.info("remoteExeShell日志 :" + JSONObject.toJSONString(parseResultMap));
                    return parseResultMap;
                }
            }
            final String finalRs = rs;
            Map<String, Object> parseResultMap = new HashMap() {{
                put("success", true);
                put("msg", finalRs);
            }};
            logger.info("remoteExeShell日志 :" + JSONObject.toJSONString(parseResultMap));
            return parseResultMap;
        }
    }

    /**
     * Uses ansible's shell module, so pipes, redirects and $? work, and leaves out --become-user.
     * Without ansible the output is discarded and the map returns success true with an empty msg.
     */
    public static Map<String, Object> remoteExeShellForShell(String ip, String script, String mark) {

        if (PlatformConfigHelper.withAnsible) {
            List<String> cmdParam = new ArrayList<>();
            cmdParam.add("ansible");
            cmdParam.add("-i");
            cmdParam.add(hostsFileName);
            cmdParam.add(ip);
            cmdParam.add("-m");
            cmdParam.add("shell");
            cmdParam.add("-a");
            cmdParam.add(script);
            String result = UtilShell.getInstance().doLinuxShell(cmdParam, null, System.lineSeparator(), 360000L, mark);
            return parseResult(result, ip);
        }else{
            XcShellUtils.doLinuxShellRemote(ip, script);
            Map<String, Object> parseResultMap = new HashMap() {{
                put("success", true);
                put("msg", "");
            }};
            logger.info("remoteExeShell日志 :" + JSONObject.toJSONString(parseResultMap));
            return parseResultMap;
        }
    }

    /**
     * 执行远程命令
     *
     * @param ip
     * @param script
     * @return
     */
    public static Map<String, Object> remoteExeShell2(String ip, String script, String mark) {

        // Shell-module variant like remoteExeShellForShell. Without ansible the XcShellUtils
        // output becomes msg, and success is set to true whatever the command did.
        if (PlatformConfigHelper.withAnsible) {
            List<String> cmdParam = new ArrayList<>();
            cmdParam.add("ansible");
            cmdParam.add("-i");
            cmdParam.add(hostsFileName);
            cmdParam.add(ip);
            cmdParam.add("-m");
            cmdParam.add("shell");
            cmdParam.add("-a");
            cmdParam.add(script);
            String result = UtilShell.getInstance().doLinuxShell(cmdParam, null, System.lineSeparator(), 360000L, mark);
            return parseResult(result, ip);
        }else{
            Map<String, Object> parseResultMap = new HashMap() {{
                put("success", true);
                put("msg", XcShellUtils.doLinuxShellRemote(ip, script));
            }};
            return parseResultMap;
        }
    }

    /**
     * 发送文件
     *
     * @param ip
     * @param robotSrc
     * @param param
     * @return
     */
    public Map<String, Object> remoteTransFile(String ip, String account, String robotSrc, String param, String monitorDir) {
        // Copies a local file or folder to monitorDir on ip and returns a map of success and msg,
        // or null if the ansible call throws. The ansible path uses the copy module with a 600000
        // ms (10 min) limit.
        if (PlatformConfigHelper.withAnsible) {
            try {
                List<String> cmdParam = new ArrayList<>();
                cmdParam.add("ansible");
                cmdParam.add("-i");
                cmdParam.add(hostsFileName);
                cmdParam.add(ip);
                cmdParam.add("-m");
                cmdParam.add("copy");
                cmdParam.add("-a");
                // For a non-root account, the owner and group arguments are dropped, so the copy
                // does not try to chown to root; param becomes src=<src> dest=<dir> mode=0755.
                if (!("root".equals(account))) {
                    param = String.format("src=%s dest=%s mode=0755", robotSrc, monitorDir);
                }
                cmdParam.add(param);
                cmdParam.add("--become-user");
                cmdParam.add("root");
                String result = UtilShell.getInstance().doLinuxShell(cmdParam, null, System.lineSeparator(), 600000L, "remoteLogin");
                return parseResult(result, ip);
            } catch (Exception exx) {
                logger.error("Unexpected error occur at remoteTransFile of CreateServerService, cause: ", exx);
                return null;
            }
        } else {
            // Without ansible, XcShellUtils sends the file and its result text becomes msg.
            XcShellResult xcShellResult = XcShellUtils.sendFileRemoteWithResult(ip, robotSrc, monitorDir);
            Map<String, Object> parseResultMap = new HashMap<>();
            parseResultMap.put("success", xcShellResult.isSuccess());
            parseResultMap.put("msg", xcShellResult.getResult());
            return parseResultMap;
        }
    }

    /**
     * Reads ansible's JSON output for one host. Success requires stats[ip].ok to equal 1, and then
     * msg is the first task's stdout for ip. Otherwise msg is the reason field of the JSON in that
     * stdout, after ScriptConstant.SCRIPT_RESULT_SEPARATOR is removed. Non-JSON input, or any
     * missing step along that path, returns success false with the raw output as msg.
     */
    private static Map<String, Object> parseResult(String result, String ip) {
        Map<String, Object> parseResultMap = new HashMap<>();
        boolean success = false;
        String msg = "";
        Map<String, Object> resultMap = null;
        try {
            resultMap = JsonUtil.toObjectMap(result);
        } catch (Exception exx) {
            parseResultMap.put("success", success);
            parseResultMap.put("msg", result);
            return parseResultMap;
        }
        try {
            Map<String, Object> statsMap = (Map<String, Object>) resultMap.get("stats");
            Map<String, Object> ipMap = (Map<String, Object>) statsMap.get(ip);//{"ok":1,"failures":0,"unreachable":0,"changed":1,"skipped":0,"rescued":0,"ignored":0}
            Integer ok = (Integer) ipMap.get("ok");
            // ok counts successful tasks, so one ad-hoc task that succeeded gives 1.
            if (ok == 1) {

                ArrayList playsList = (ArrayList) resultMap.get("plays");
                Map<String, Object> zeroMap = (Map<String, Object>) playsList.get(0);
                ArrayList tasksList = (ArrayList) zeroMap.get("tasks");
                Map<String, Object> zero2Map = (Map<String, Object>) tasksList.get(0);
                Map<String, Object> hostsMap = (Map<String, Object>) zero2Map.get("hosts");
                Map<String, Object> ipMapFailed = (Map<String, Object>) hostsMap.get(ip);
                msg = ipMapFailed.get("stdout") + "";
                success = true;
                parseResultMap.put("msg", msg);
            } else {
                ArrayList playsList = (ArrayList) resultMap.get("plays");
                Map<String, Object> zeroMap = (Map<String, Object>) playsList.get(0);
                ArrayList tasksList = (ArrayList) zeroMap.get("tasks");
                Map<String, Object> zero2Map = (Map<String, Object>) tasksList.get(0);
                Map<String, Object> hostsMap = (Map<String, Object>) zero2Map.get("hosts");
                Map<String, Object> ipMapFailed = (Map<String, Object>) hostsMap.get(ip);
                String temp = (String) ipMapFailed.get("stdout");
                msg = (String) JsonUtil.toObjectMap(temp.replace(ScriptConstant.SCRIPT_RESULT_SEPARATOR, "")).get("reason");
                parseResultMap.put("msg", msg);
            }

        } catch (Exception exx) {
            parseResultMap.put("msg", result);
            logger.error("Unexpected error occur at parseResult of CreateServerService, cause: ", exx);
        }
        parseResultMap.put("success", success);

        return parseResultMap;
    }

    /**
     * 构建hosts文件内容（ansible 按 shlex 切分一行：值放在单引号内，值里的单引号写作 '\''）
     *
     * @return
     */
    public List<String> buildHostsTxt(String ip, String port, String account, String password) {
        List<String> hostsTxtList = new ArrayList<>();
        hostsTxtList.add(HOSTS_MASTER_TITLE);
        StringBuffer hostsTxt = new StringBuffer();
        hostsTxt.append(ip).append(" ");
        hostsTxt.append("ansible_host=").append("'").append(ip).append("' ");
        hostsTxt.append("ansible_user=").append("'").append(String.valueOf(account).replace("'", "'\\''")).append("' ");
        hostsTxt.append("ansible_port=").append("'").append(port).append("' ");
        hostsTxt.append("ansible_ssh_pass=").append("'").append(String.valueOf(password).replace("'", "'\\''")).append("' ");
        hostsTxt.append("ansible_sudo_pass=").append("'").append(String.valueOf(password).replace("'", "'\\''")).append("' ");
        // Host key checking is turned off, and files move by scp.
        hostsTxt.append("ansible_ssh_common_args='-o StrictHostKeyChecking=no' ansible_ssh_transfer_method=scp");
        hostsTxtList.add(hostsTxt.toString());
        return hostsTxtList;
    }

    /**
     * 修改文件内容
     *
     * @param ip
     * @param hostsTxtList
     * @return
     */
    public boolean addOrUpdateServer(String ip, List<String> hostsTxtList) {
        // Writes the host line into the inventory; returns true when written and false when an
        // exception occurred. A missing file is created with the header and the line. A file that
        // is empty, or does not start with the header, is overwritten with both lines, losing its
        // old content. Otherwise the first line starting with "ip " is replaced, or the line is
        // appended.
        boolean success = false;
        try {
            File hostsFile = new File(hostsFileName);
            List<String> contents;
            if (!hostsFile.exists()) {//文件不存在
                logger.info("addOrUpdateServer:不存在，写入：{}", hostsTxtList);
                FileUtil.writeToFile(hostsFileName, hostsTxtList);//写入文件
                logger.info("addOrUpdateServer:不存在,写入后：{}", FileUtil.getLineContend(hostsFile, "UTF-8"));
                success = true;
            } else {//文件已存在
                contents = FileUtil.getLineContend(hostsFile, "UTF-8");
                if (contents.isEmpty() || !HOSTS_MASTER_TITLE.equals(contents.get(0))) {
                    logger.info("addOrUpdateServer:文件内容为空或格式不正确，覆盖写入!原内容：{},覆盖为{}", contents.toString(), hostsTxtList);
                    FileUtil.writeToFile(hostsFileName, hostsTxtList);//写入文件
                    logger.info("addOrUpdateServer:文件内容为空或格式不正确,写入后：{}", FileUtil.getLineContend(hostsFile, "UTF-8"));
                    success = true;
                } else {
                    boolean hasServer = false;
                    int len = contents.size();
                    for (int i = 0; i < len; i++) {
                        if (contents.get(i).trim().startsWith(ip + " ")) {//如果服务器已存在，修改原有内容
                            contents.set(i, hostsTxtList.get(1));
                            hasServer = true;
                            break;
                        }
                    }
                    if (!hasServer) {
                        contents.add(hostsTxtList.get(1));
                        logger.info("addOrUpdateServer:!hasServer{},{},{}", contents.toString(), hostsTxtList);
                        FileUtil.writeToFile(hostsFileName, contents);//写入文件
                        logger.info("addOrUpdateServer:!hasServer,写入后：{}", FileUtil.getLineContend(hostsFile, "UTF-8"));
                    } else {
                        logger.info("addOrUpdateServer:hasServer{},{}", contents.toString(), contents);
                        FileUtil.writeToFile(hostsFileName, contents);//写入文件
                        logger.info("addOrUpdateServer:hasServer,写入后：{}", FileUtil.getLineContend(hostsFile, "UTF-8"));
                    }
                    success = true;
                }
            }
        } catch (Exception e) {
            logger.error("Unexpected error occur at addOrUpdateServer of CreateServerService, cause: ", e);
        }
        return success;
    }

    /**
     * Deletes the first inventory line for ip and rewrites the file. Returns true when a line was
     * removed, when there is no inventory, or when the file lacks the header. Returns false when
     * no line matches or an exception occurs.
     */
    private boolean rmServer(String ip) {
        try {
            File hostsFile = new File(hostsFileName);
            List<String> contents;
            if (!hostsFile.exists()) {//文件不存在
                return true;
            } else {//文件已存在
                contents = FileUtil.getLineContend(hostsFile, "UTF-8");
                if (contents.isEmpty() || !HOSTS_MASTER_TITLE.equals(contents.get(0))) {
                    return true;
                } else {
                    int len = contents.size();
                    for (int i = 0; i < len; i++) {
                        if (contents.get(i).trim().startsWith(ip + " ")) {//如果服务器已存在，移除该行
                            contents.remove(i);
                            logger.info("rmServer:{}", contents.toString());
                            FileUtil.writeToFile(hostsFileName, contents);//写入文件
                            return true;
                        }
                    }
                    return false;
                }
            }
        } catch (Exception e) {
            logger.error("Unexpected error occur at rmServer of CreateServerService, cause: ", e);
        }
        return false;
    }

    /**
     * 服务器是否存在
     *
     * @param ip
     * @return
     */
    private boolean hasServer(String ip) {
        // Checks /connection_hosts at the file-system root, not hostsFileName, for a line starting
        // with "ip ".
        boolean hasServer = false;
        List<String> contents = FileUtil.getLineContend(new File("/connection_hosts"), "UTF-8");
        int len = contents.size();
        for (int i = 0; i < len; i++) {
            if (contents.get(i).trim().startsWith(ip + " ")) {//服务器已存在
                hasServer = true;
                break;
            }
        }
        return hasServer;
    }

    @Transactional
    public Object rcLogoutServer(Map<String, Object> requestBody) {
        // Removes a machine from monitoring and pushes the refreshed machine list to
        // resourceCenterSocket. Returns 0 for the master node without changing anything, and 1
        // otherwise.
        String machineId = (String) requestBody.get("machineId");
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        //只关闭netty,然后再服务器关闭代理服务
        if(MachineInfoManager.getInstance().isMasterMonitor(machineId)){
            return 0;
        }
        // The agent's netty server is asked over HTTP to shut down first; a failure there is only
        // logged, and the local cleanup still runs.
        try {
            HttpClient.doPostSecurity("NettyShutdown", "e-monitor-robot-server", machineInfo.getIp(), new HashMap<>());
        } catch (Exception e) {
            logger.error("关闭netty error,{}", e.getMessage());
        }
        // Cleanup order: unregister the agent, delete system info, drop cached server infos,
        // soft-delete the server_machine and around_server rows, then mark the machine disabled
        // through MachineInfoManager.
        MonitorAgentManager.getInstance().unRegister(machineId);
        SystemInfoMapper systemInfoMapper = (SystemInfoMapper) SpringContextUtil.getBean(SystemInfoMapper.class);
        systemInfoMapper.deleteById(machineId);

        ServerInfoManager.getInstance(ActionType.OTHER).removeServerInfosByIp(machineInfo.getIp());
        jdbcTemplate.update("update server_machine set deleted=1 where machine_id=?", machineId);
        jdbcTemplate.update("update around_server set deleted=1 where ip=?", machineInfo.getIp());

        machineInfo.setEnable("0");
        MachineInfoManager.getInstance().updateMachine(machineInfo);

        // Rebuilds the list the UI shows: enabled machines in sort_order, with the master node
        // moved to the front when its ansible info exists and dropped otherwise. Example: [A,
        // master, B] becomes [master, A, B], or [A, B] when there is no ansible info.
        List<Map<String, Object>> resultTmp = jdbcTemplate.queryForList("select * from MACHINE_INFO where enable='1' order by sort_order ");

        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        for (int i = 0, len = resultTmp.size(); i < len; i++) {
            String machineName = (String) resultTmp.get(i).get("machine_name");

            if ("运维平台主节点".equals(machineName)) {
                String ansibleInfo = AnsibleUtil.getAnsibleInfoByIp((String) resultTmp.get(i).get("ip"));
                //只有在完成机器码收集后，才显示主服务器节点
                if (!StringUtil.isEmpty(ansibleInfo)) {
                    result.add(resultTmp.get(i));
                }
                // The remove inside the loop is followed by break, so the shifted indexes are
                // never used.
                resultTmp.remove(i);
                break;
            }
        }

        result.addAll(resultTmp);

        SendWsProcessor.getInstance().sendWebsocket("resourceCenterSocket", "machineInfo", result);
        return 1;
    }

    /**
     * Stores an uploaded CSV in packagePath under its original name and returns a message text.
     * The checks run in order: the name must end with .csv (case-sensitive), the size must be at
     * most 2 MiB (2097152 bytes), the file must not be empty, and the resolved path must stay
     * inside packagePath.
     */
    public Object uploadBatchServer(HttpServletRequest request) {

        MultipartFile multipartFile = (MultipartFile) request.getAttribute("file");
        String fileName = multipartFile.getOriginalFilename();

        if (!fileName.endsWith(".csv")) {
            return "文件格式有误，只能上传CSV格式的文件";
        }
        if (multipartFile.getSize() > 1024 * 1024 * 2) {
            return "文件大小不得超过2M";
        }
        if (!multipartFile.isEmpty()) {
            File dest = new File(packagePath + fileName);
            // Example: a name of ../x.csv resolves outside the folder and is refused.
            if (!isInsideDir(new File(packagePath), dest)) {
                return "上传失败,文件名有误.";
            }
            if (!dest.getParentFile().exists()) {
                //如果目标文件所在的目录不存在，则创建父目录
                dest.getParentFile().mkdirs();
            }
            try {
                // Spring's transferTo replaces an earlier upload that has the same name.
                multipartFile.transferTo(dest);
                return "上传成功";
            } catch (Exception e) {
                return "上传失败 => " + e.getMessage();
            }
        }
        return "上传失败,文件为空.";
    }

    /**
     * Deletes one uploaded file by name when it lies inside packagePath; the reply is the same
     * success text whether or not anything was deleted.
     */
    public Object deleteBatchServer(Map<String, Object> requestBody) {
        File packagePathFile = new File(packagePath);
        if (!packagePathFile.exists()) {
            packagePathFile.mkdirs();
        }
        File deleteFile = new File(packagePath, (String) requestBody.get("fileName"));
        if (isInsideDir(packagePathFile, deleteFile)) {
            deleteFile.delete();
        }
        return "删除成功";
    }

    private static boolean isInsideDir(File dir, File file) {
        Path base = dir.toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Lists the uploaded files as a JSON array of name and url, both set to the bare file name.
     * The folder is created first when missing.
     */
    public Object createBatchServer(Map<String, Object> requestBody) {
        File batchServer = new File(packagePath);
        if (!batchServer.exists()) {
            batchServer.mkdirs();
        }
        List<Map<String, String>> files = new ArrayList<>();
        Map<String, String> m;
        for (File file : batchServer.listFiles()) {
            m = new HashMap<>();
            m.put("name", file.getName());
            m.put("url", file.getName());
            files.add(m);
        }
        return JsonUtil.toJson(files);
    }


    /**
     * Column names used to read an uploaded CSV. The file's own first row is still returned as a
     * record, and batchReportServer skips it.
     */
    private static final String[] readHeaders = {"serverName", "ip", "port", "account", "password", "os", "path", "jdkHome"};
    /**
     * Columns of the result CSV: the first six input columns, then the status and message of each
     * host's install.
     */
    private static final String[] headers = {"serverName", "ip", "port", "account", "password", "os", "createServerStatus", "createServerMessage"};
    /**
     * Upload folder for batch CSV files under the web app root. It ends with a separator because
     * file names are appended to it.
     */
    private String packagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "batchServer" + File.separator;

    /**
     * Runs a batch install from the uploaded CSV named in fileName and returns a map with status 0
     * or 1 and a data text. Rows become MachineCheckInfo objects and go to linuxBatchReportServer
     * with isE10Install false. When that returns status 1, the per-host results are written to a
     * CSV of the same name in the download folder.
     */
    public Object batchReportServer(Map<String, Object> requestBody, String token) {
        String targetPage = (String) requestBody.get("targetPage");
        File batchServer = new File(packagePath);
        if (!batchServer.exists()) {
            batchServer.mkdirs();
        }

        // An empty upload folder is reported as nothing uploaded.
        if (batchServer.listFiles().length < 1) {
            Map<String, String> map = new HashMap<>();
            map.put("status", "0");
            map.put("data", "未上传文件");
            return map;
        }

        // Because the headers are supplied explicitly, commons-csv reads no header row itself, so
        // the loop below starts at index 1 to skip the file's own header.
        CSVFormat formator = CSVFormat.DEFAULT.withHeader(readHeaders);
        InputStreamReader isr = null;
        CSVParser parser = null;
        List<CSVRecord> records = null;

        // The requested file must resolve inside the upload folder; otherwise the reply is the
        // same as for no upload.
        File csvFile = new File(packagePath, (String) requestBody.get("fileName"));
        if (!isInsideDir(batchServer, csvFile)) {
            Map<String, String> map = new HashMap<>();
            map.put("status", "0");
            map.put("data", "未上传文件");
            return map;
        }
        try {
            // The charset comes from UtilFile.getFileCharset for this file, not from a fixed
            // encoding.
            isr = new InputStreamReader(new FileInputStream(csvFile), UtilFile.getFileCharset(csvFile));
            parser = new CSVParser(isr, formator);
            records = parser.getRecords();
        } catch (IOException e) {
            e.printStackTrace();
            Map<String, String> map = new HashMap<>();
            map.put("status", "0");
            map.put("data", "上传的表格内容有误，无法读取到服务器内容，请检查！");
            return map;
        } finally {
            try {
                if (parser != null) parser.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (isr != null) isr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        List<MachineCheckInfo> machineCheckInfos = new ArrayList<>();

        for (int i = 1; i < records.size(); i++) {
            CSVRecord csvRecord = records.get(i);
            try {
                MachineCheckInfo machineCheckInfo = new MachineCheckInfo();
                String serverName = csvRecord.get(readHeaders[0]);
                machineCheckInfo.setServerName(serverName);
                String ip = csvRecord.get(readHeaders[1]);
                machineCheckInfo.setIp(ip);
                String port = csvRecord.get(readHeaders[2]);
                // commons-csv returns an empty string for an empty cell, so a blank port makes
                // parseInt throw and the catch below drops that row. A row with fewer than seven
                // columns also throws in get and is dropped.
                machineCheckInfo.setPort(port == null ? null : Integer.parseInt(port));
                String account = csvRecord.get(readHeaders[3]);
                machineCheckInfo.setAccount(account);
                String password = csvRecord.get(readHeaders[4]);
                machineCheckInfo.setPassword(password);
                String machineType = csvRecord.get(readHeaders[5]);
                machineCheckInfo.setMachineType(machineType);
                String path = csvRecord.get(readHeaders[6]);
                machineCheckInfo.setPath(path);
                String jdkHome = null;
                // jdkHome is optional: toMap holds only the columns the row actually has, so a
                // seven-column row gives null here instead of an exception from get.
                if(csvRecord.toMap().get(readHeaders[7])!= null){
                    jdkHome = csvRecord.get(readHeaders[7]);
                }
                machineCheckInfo.setJdkHome(jdkHome);
                machineCheckInfo.setTargetPage(targetPage);
                machineCheckInfos.add(machineCheckInfo);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        if (machineCheckInfos.isEmpty()) {
            Map<String, String> map = new HashMap<>();
            map.put("status", "0");
            map.put("data", "上传的表格内容有误，无法读取到服务器内容，请检查！");
            return map;
        }
        Map<String, Object> rs = linuxBatchReportServer(targetPage, machineCheckInfos, false, token);
        // datas is removed from the reply after writing, so only status, data and successed reach
        // the caller.
        if (rs.get("status").equals("1") && rs.get("datas") != null) {
            writeCSV((CopyOnWriteArrayList) rs.get("datas"), (String) requestBody.get("fileName"));
            rs.remove("datas");
        }
        return rs;
    }

    /**
     * Splits the list by machine type, linux or windows in any case; other types are ignored.
     * Linux hosts run first with isE10Install true, and a Linux status 0 returns at once.
     * Otherwise the Windows result, when there are Windows hosts, replaces the Linux one. With
     * neither type the map is empty.
     */
    public Object batchCreateServer(String targetPage, List<MachineCheckInfo> machineCheckInfos, String token) {
        Map<String, Object> rs = new HashMap<>();

        List<MachineCheckInfo> linuxMachineCheckInfos = machineCheckInfos.stream()
                .filter(machineCheckInfo -> machineCheckInfo.getMachineType().equalsIgnoreCase("linux")).collect(Collectors.toList());
        List<MachineCheckInfo> windowsMachineCheckInfos = machineCheckInfos.stream()
                .filter(machineCheckInfo -> machineCheckInfo.getMachineType().equalsIgnoreCase("windows")).collect(Collectors.toList());

        //调用Linux导入方法
        if (linuxMachineCheckInfos.size() > 0) {
            rs = linuxBatchReportServer(targetPage, linuxMachineCheckInfos, true, token);
            if (rs.get("status").equals("0")) {
                return rs;
            }
        }

        if (windowsMachineCheckInfos.size() > 0) {
            rs = new CreateServerWindowsService().windowsBatchReportServer(targetPage, windowsMachineCheckInfos, token);
        }
        return rs;
    }

    /**
     * Runs a Linux batch in stages: filter, validate, write inventory lines, check target folders,
     * run preCheck, build the shared package, then install every host through batchReportServer.
     * Returns status 0 with data at the first failing stage (the unzip check uses reason instead).
     * Otherwise returns status 1 with the per-host rows in datas. successed lists IPs skipped
     * because their agent was already healthy.
     */
    private Map<String, Object> linuxBatchReportServer(String targetPage, List<MachineCheckInfo> machineCheckInfos, boolean isE10Install, String token) {
        Map<String, Object> map = new HashMap<>();

        List<String> successed = new ArrayList<>();
        // checkRobotLose returns false, dropping the host, only when its agent already answers the
        // health check, and it adds that IP to successed.
        machineCheckInfos = machineCheckInfos.stream().filter(machineCheckInfo1 -> {
            String ip1 = machineCheckInfo1.getIp();
            return checkRobotLose(targetPage, successed, ip1);
        }).collect(Collectors.toList());

        // Local IPs are dropped without any message.
        machineCheckInfos.removeIf(machineCheckInfo -> {
            return IPUtil.decideIp(machineCheckInfo.getIp());
        });
        map.put("successed", successed);
        // When every host was filtered out, the batch counts as a success with nothing to install.
        if (machineCheckInfos.size() == 0) {
            map.put("status", "1");
            map.put("data", "导入成功");
            return map;
        }

        for (MachineCheckInfo machineCheckInfo : machineCheckInfos) {
            if (machineCheckInfo.getServerName() == null) {
                machineCheckInfo.setServerName(machineCheckInfo.getIp());
            }
            // Validation stops at the first bad row and rejects the whole batch before anything is
            // written; e.g. a 101-character server name fails it.
            if (machineCheckInfo.getServerName().length() > 100) {
                map.put("status", "0");
                map.put("data", "服务器名称不得超过100个字符,请检查导入数据");
                return map;
            }
            if (StringUtils.isEmpty(machineCheckInfo.getIp())) {
                map.put("status", "0");
                map.put("data", "ip不得为空,请检查导入数据");
                return map;
            }
            // String.valueOf turns a null port into the text null, which is why that text is
            // tested along with empty.
            String port = String.valueOf(machineCheckInfo.getPort());
            if (StringUtils.isEmpty(port) || "null".equals(port)) {
                map.put("status", "0");
                map.put("data", "端口不得为空,请检查导入数据");
                return map;
            } else if (!IPUtil.isPort(port)) {
                map.put("status", "0");
                map.put("data", port + ":端口不合法(1-65535),请检查导入数据");
                return map;
            }
            if (StringUtils.isEmpty(machineCheckInfo.getAccount())) {
                map.put("status", "0");
                map.put("data", "用户名不得为空,请检查导入数据");
                return map;
            }

            if (StringUtils.isEmpty(machineCheckInfo.getPassword())) {
                map.put("status", "0");
                map.put("data", "密码不得为空,请检查导入数据");
                return map;
            }

            if (StringUtils.isEmpty(machineCheckInfo.getMachineType())) {
                map.put("status", "0");
                map.put("data", "服务器类型不得为空(Linux/Windows),请检查导入数据");
                return map;
            }

            if (StringUtils.isEmpty(machineCheckInfo.getPath())) {
                map.put("status", "0");
                map.put("data", "代理安装路径不得为空,请检查导入数据");
                return map;
            }
        }
        //Linux 检测 远端用户与密码是否正确
        if ((PlatformConfigHelper.isXC() || !PlatformConfigHelper.withAnsible) && !CollectionUtils.isEmpty(machineCheckInfos)) {
            //获取失败的节点
            List<String> failIpList = machineCheckInfos.stream().filter(mi -> XcShellUtils.checkAccountInfo(mi.getIp(), mi.getAccount(), mi.getPort(), mi.getPassword()).isFailed()).map(mi -> mi.getIp()).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(failIpList)) {
                map.put("status", "0");
                map.put("data", failIpList + "无法连接，请注意是否密码端口ip等填写有误");
                return map;
            }
        }

        // Each host gets an inventory backup and its inventory line. A failure only sets status 0
        // in map and the traversal carries on, so the check right after it ends the batch.
        new TraverseService<>().traverseSync(machineCheckInfos, machineCheckInfo -> {
            String ip = machineCheckInfo.getIp();
            String account = machineCheckInfo.getAccount();
            int port = machineCheckInfo.getPort();
            String password = machineCheckInfo.getPassword();
            sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, "正在组装脚本...");
            List<String> hostsTxtList = buildHostsTxt(ip, port + "", account, password);//组建需要填入节点文件内容
            sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, "正在备份脚本...");
            if (backup()) {
                sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.FAILURE, "备份脚本失败!");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                map.put("status", "0");
                map.put("data", "备份失败");
            }
            sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, "正在写入connection_hosts...");
            if (opServer(ip, hostsTxtList)) {
                sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.FAILURE, "服务器信息修改失败!");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                map.put("status", "0");
                map.put("data", "服务器信息修改失败");
            }
        });

        if (map.get("status") != null && map.get("status").equals("0")) {
            return map;
        }

        //Linux 检查远端目录创建
        sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, "正在检查目标服务器...");
        // Without ansible, the install folder is checked for each non-root account, and every host
        // must have unzip.
        if (!PlatformConfigHelper.withAnsible) {
            for (MachineCheckInfo machineCheckInfo : machineCheckInfos) {
                String  account = machineCheckInfo.getAccount();
                String ip = machineCheckInfo.getIp();
                String path = machineCheckInfo.getPath();
                if (!StringUtils.equalsIgnoreCase(account, "root")) {
                    //原目录不可写且不是weaver目录时,使用新目录
                    if (!XcShellUtils.withPermission(ip, path) && !new File(path).getName().equals("weaver")) {
                        // A non-root account that cannot write to path, where path is not already
                        // named weaver, switches to a weaver subfolder. The flag
                        // notRootCreateNewDir_<ip>_<targetPage>=1 records this, and rcCreateServer
                        // reads it to pick the same folder. Example: /data becomes /data/weaver.
                        path = Paths.get(path, "weaver").toString();
                        InstallConfigConstant.putVaue("notRootCreateNewDir_" + ip + "_" + targetPage, "1");
                        machineCheckInfo.setPath(path);
                    }
                    //ux和hp Unix需要root用户创建weaver目录
                    XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "mkdir " + path, "mkdir weaver");
                    // mkdir also fails when the folder already exists. A failure is therefore
                    // fatal, with root mkdir instructions, only when the path is not named weaver
                    // or does not exist. An existing weaver folder without write permission gets
                    // chmod and chown instructions instead.
                    if (!result.isSuccess()) {
                        if (!new File(path).getName().equals("weaver") || !XcShellUtils.isRemoteFileExist(ip, path)){
                            sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, "检查到" + machineCheckInfo.getAccount() + "用户在服务器(" + machineCheckInfo.getIp() + ")" + machineCheckInfo.getPath() + "目录没有权限！");
                            StringBuilder sb = new StringBuilder("请先在" + ip + "服务器上，用root用户，创建" + path + "目录并赋权。\n");
                            sb.append("具体操作步骤：\n");
                            sb.append("1.先切换root用户，或使用sudo执行以下命令。执行完成后，点击重试！\n");
                            sb.append("2.sudo mkdir -p ").append(path).append("\n");
                            sb.append("3.sudo chmod -R 755 ").append(path).append("\n");
                            sb.append("4.sudo chown -R ").append(account).append(":").append(account).append(" ").append(path).append("\n");
                            sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, sb.toString());
                            map.put("status", "0");
                            map.put("data", "环境检测失败！");
                        return map;
                        } else if(!XcShellUtils.withPermission(ip, path)){
                            StringBuilder sb = new StringBuilder(path + "没有权限，请先在" + ip + "服务器上，用root用户，给weaver目录赋权。<br>");
                            sb.append("具体操作步骤：<br>");
                            sb.append("1.先切换root用户，或使用sudo执行以下命令。执行完成后，点击重试！<br>");
                            sb.append("2.sudo chmod -R 755 ").append(path).append("<br>");
                            sb.append("3.sudo chown -R ").append(account).append(":").append(account).append(" ").append(path).append("<br>");
                            sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, sb.toString());
                            map.put("status", "0");
                            map.put("data", "环境检测失败！");
                            return map;
                        }
                    }
                }
                if(!XcShellUtils.doLinuxShellRemote2(ip, "unzip -v", "xc_robot").isSuccess()){
                    String rs = "环境检测失败！请先在" + ip + "服务器上安装unzip命令!";
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, rs);
                    map.put("status", "0");
                    // This failure sets reason, not data, unlike the other failures here.
                    map.put("reason", rs);
                    return map;
                }
            }
        }

        //Linux 启动环境检查
        Map<String, Object> resultMap = preCheck(machineCheckInfos, targetPage, isE10Install,token);
        // When preCheck fails, each recorded MachineCheckInfo is reported as ip:desc before the
        // batch returns status 0.
        boolean success = (Boolean) resultMap.get("allPass");
        if (!success) {
            for (Object list : (CopyOnWriteArrayList) resultMap.get("checkList")) {
                if (list instanceof MachineCheckInfo) {
                    MachineCheckInfo machineCheckInfo = (MachineCheckInfo) list;
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, machineCheckInfo.getIp() + ":" + machineCheckInfo.getDesc());
                }
            }
            sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, "环境检测失败！");
            map.put("status", "0");
            map.put("data", "环境检测失败！");
            return map;
        }

        // Copy-on-write list, because the per-host callbacks below add to it; each host adds one
        // row in headers order.
        CopyOnWriteArrayList<String[]> datas = new CopyOnWriteArrayList<>();
        sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, "正在整理代理安装包...");
        // The master-wide settings are packed once for the whole batch; the per-host
        // robot.properties fields are written later inside syncPackageAndSend.
        if (prepareInstallPacket()) {
            sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.FAILURE, "整理代理安装包失败!");
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            map.put("status", "0");
            map.put("data", "整理代理安装包失败");
            return map;
        }

        // Each host is installed by its own new CreateServerService instance, with the IP and a
        // colon as its message prefix.
        new TraverseService<>().traverseAsynSyncEnd("batchReportServer"+ RandomUtil.randomNumbers(4), 1800000L, machineCheckInfos, machineCheckInfo -> {
            Map<String, Object> rs = new HashMap<>();
            String ip = machineCheckInfo.getIp();
            String account = machineCheckInfo.getAccount();
            int port = machineCheckInfo.getPort();
            String password = machineCheckInfo.getPassword();
            String path = machineCheckInfo.getPath();
            String serverName = machineCheckInfo.getServerName();
            String machineType = machineCheckInfo.getMachineType();
            String jdkHome = machineCheckInfo.getJdkHome();
            rs = new CreateServerService().batchReportServer(serverName, ip, port, machineType, path, account, password, targetPage, ip + ":", jdkHome, token);
            // status here is batchReportServer's Boolean turned into text, so the result CSV shows
            // true or false, not 0 or 1.
            String[] data = {machineCheckInfo.getServerName(), machineCheckInfo.getIp(), machineCheckInfo.getPort() + "", machineCheckInfo.getAccount(), machineCheckInfo.getPassword(), machineCheckInfo.getMachineType(), rs.get("status") + "", rs.get("data") + ""};
            datas.add(data);
        });

        // Status 1 means the batch ran, not that every host succeeded; individual outcomes are
        // only in datas.
        map.put("status", "1");
        map.put("data", "导入成功");
        map.put("datas", datas);
        return map;
    }

    /**
     * Returns true to keep a host in the install list and false to skip it. A host is skipped only
     * when its MACHINE_INFO row is enabled, its agent's monitorstatus is 1, and robotHttpHealth
     * answers with a non-zero status and data yes. The IP then goes into successed and a SUCCESS
     * message carrying the IP is sent.
     */
    private boolean checkRobotLose(String targetPage, List<String> successed, String ip) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (machineInfo == null || !machineInfo.getEnable().equals("1")) {
            return true;
        }
        Map<String, Object> agent = MonitorAgentManager.getInstance().getAgentByIp(machineInfo.getIp());
        if (!String.valueOf(agent.get("monitorstatus")).equals("1")) {
            return true;
        }
        Map<String, Object> rq = new HashMap<String, Object>();
        rq.put("test", "yes");
        // An empty reply, a zero or missing status, or data other than yes keeps the host for
        // reinstall.
        String response = HttpClient.doPostSecurity("robotHttpHealth", "e-monitor-robot-e10", machineInfo.getIp(), rq,
                30 * 60 * 1000, 15 * 1000);
        if (response == null || response.length() == 0) {
            return true;
        }
        JSONObject jsonObject = JSON.parseObject(response);
        Integer status = jsonObject.getInteger("status");
        String data = jsonObject.getString("data");

        if (status == null || status == 0) {
            return true;
        }
        if (!(data != null && data.equals("yes"))) {
            return true;
        }
        String msg = "ip(" + ip + ")已添加过此服务器，无需再次添加。";
        sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, ip + msg);
        SendWsProcessor.getInstance().sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.SUCCESS, ip);
        successed.add(ip);
        return false;
    }


    /**
     * 重启并检查代理
     * @param targetPage
     * @param ip
     */
    public static Map<String, Object> restartAndCheckPreInstall(String targetPage, String ip){
        // Restarts the agent recorded for ip (stop, start, wait for registration) and then runs
        // checkPreInstall. XcShellUtils.close(ip) is called first. Returns status false with msg
        // when registration times out, and checkPreInstall's map otherwise.
        CreateServerService service = new CreateServerService();
        Map<String, Object> rs = new HashMap<>();
        //启动代理服务
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);

        XcShellUtils.close(ip);
        service.stopOldAgent(ip, machineInfo.getMonitorDir());
        service.startRobot(ip, machineInfo.getMonitorDir());
        if(!service.waitRobotConnect(targetPage, ip)){
            rs.put("status", false);
            rs.put("msg", "重启代理失败，等待代理注册超时!请联系技术处理");
            service.sendWebsocket(targetPage, service.dataType, WebsocetRsStatus.FAILURE, "重启代理失败，等待代理注册超时!请联系技术处理");
            return rs;
        }
        rs = checkPreInstall(targetPage, ip);
        return rs;
    }

    /**
     * 检查pre_install步骤
     * @param targetPage
     * @param ip
     * @return
     */
    public static Map<String, Object> checkPreInstall(String targetPage, String ip){
        // Passes when the remote docker ps output contains the word container in any case. docker
        // ps prints a header starting with CONTAINER ID, so zero running containers still pass. An
        // exception is logged and leaves the output null, which fails. Returns a Boolean status
        // and a msg.
        CreateServerService service = new CreateServerService();
        Map<String, Object> rs = new HashMap<>();
        String dockerRs = null;
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        try {
            dockerRs = RemoteShellUtils.executeCommand("docker ps", "docker ps", 60*1000, machineInfo.getId());
        } catch (Exception e) {
            logger.error("",e);
        }
        if(StringUtils.containsIgnoreCase(dockerRs, "container")){
            rs.put("status", true);
            rs.put("msg", "检测通过！");
            service.sendWebsocket(targetPage, service.dataType, WebsocetRsStatus.FAILURE, "docker ps检测通过！");
        }else {
            rs.put("status", false);
            rs.put("msg", "检测不通过，请重新执行！");
        }
        return rs;
    }

    /**
     * 生成preinstall的执行说明（按安装路径和用户分组）
     */
    public static String getPreInstallDesc(CheckModelReq checkModelReq){
        // Builds HTML instructions, joined with <br>, for running preinstall by hand. Hosts are
        // grouped by normalized path: one group gives a single cd line, several give one line per
        // group. Whether weaver is added is decided from the first machine's user only. Root keeps
        // <path>/preinstall. Other users get <path>/preinstall when the folder is named weaver,
        // and <path>/weaver/preinstall otherwise.
        StringBuilder sb = new StringBuilder();
        sb.append("请在要添加的服务器中，使用root用户依次执行以下命令：<br>");

        Map<String, List<String>> group = checkModelReq.getMachineInfos().stream().collect(Collectors.groupingBy(machineInfoDTO -> Paths.get(machineInfoDTO.getPath()).toString(), Collectors.mapping(MachineInfoDTO::getIp, Collectors.toList())));
        if(group.size()>1){
            sb.append("1、 对应服务器下执行<br>");
            for (String path : group.keySet()) {
                String pathAppend = "/preinstall";
                // Paths.get joins and normalizes its parts, so /home/app with weaver/preinstall
                // gives /home/app/weaver/preinstall, and the leading slash of /preinstall does not
                // double up.
                if(!checkModelReq.getMachineInfos().get(0).getUser().equals("root")){
                    pathAppend = new File(path).getName().equals("weaver") ? "/preinstall" : "weaver/preinstall";
                }
                sb.append(String.join(",", group.get(path))).append("服务器上执行: cd ").append(Paths.get(path, pathAppend)).append("<br>");
            }
        }else {
            String pathAppend = "/preinstall";
            if(!checkModelReq.getMachineInfos().get(0).getUser().equals("root")){
                pathAppend = new File(checkModelReq.getMachineInfos().get(0).getPath()).getName().equals("weaver") ? "/preinstall" : "weaver/preinstall";
            }
            sb.append("1、 cd ").append(Paths.get(checkModelReq.getMachineInfos().get(0).getPath(), pathAppend)).append("<br>");
        }

        sb.append("2、 ./install.sh<br>");
        // Users are grouped the same way for step 3, with one docker ps line per user when there
        // are several; HashMap grouping gives the lines no fixed order.
        Map<String, List<String>> groupAcount = checkModelReq.getMachineInfos().stream().collect(Collectors.groupingBy(machineInfoDTO -> Paths.get(machineInfoDTO.getUser()).toString(), Collectors.mapping(MachineInfoDTO::getIp, Collectors.toList())));
        if(groupAcount.size()>1){
            sb.append("3、 验证，请在对应服务器下执行<br>");
            for (String user : groupAcount.keySet()) {
                sb.append(String.join(",", groupAcount.get(user))).append("服务器上使用")
                        .append(user).append("用户执行：docker ps >/dev/null 2>&1 && echo \"正常\" || echo \"异常\"<br>");
            }
            sb.append("返回\"正常\"即完成<br>");
        }else {
            sb.append("3、 验证，请使用")
                    .append(checkModelReq.getMachineInfos().get(0).getUser())
                    .append("用户执行：docker ps >/dev/null 2>&1 && echo \"正常\" || echo \"异常\"<br>");
            sb.append("返回\"正常\"即完成<br>");
        }
        sb.append("--注意：以上命令请尽量直接复制执行，避免输入错误。<br>");
        sb.append("--操作完成后，点击对应节点“我已操作完成”按钮，进行检测。全部检测通过后，请点击下一步继续");
        return sb.toString();
    }

    /**
     * Single-host instructions: cd into <weaverPath>/preinstall, run install.sh, then run the
     * docker ps check as user. weaverPath is used as given, without the weaver-folder logic of the
     * other overload.
     */
    public static String getPreInstallDesc(String ip, String weaverPath, String user){
        StringBuilder sb = new StringBuilder();
        sb.append("请确认，添加此服务器目的是否是要在此服务器上安装周边服务？<br>");
        sb.append("如果不是，服务器已添加完成，请点击右下角【忽略】即可。<br>");
        sb.append("如果是，请按以下步骤操作：<br>");
        sb.append("请在要添加的"+ip+"服务器中，使用root用户依次执行以下命令/操作：<br>");
        sb.append("1. cd ").append(Paths.get(weaverPath, "preinstall")).append("<br>");
        sb.append("2. ./install.sh<br>");
        sb.append("3. 验证，请使用").append(user).append("用户执行：docker ps >/dev/null 2>&1 && echo \"正常\" || echo \"异常\"<br>");
        sb.append("返回\"正常\"即完成<br>");
        sb.append("--注意：请尽量直接复制命令执行，避免输入错误。<br>");
        sb.append("--操作完成后，请点重试。");
        return sb.toString();
    }

    /**
     * Deletes the entries of the upload folder one by one; File.delete removes a subfolder only
     * when it is empty.
     */
    public void clearBatchFile() {
        File batchServer = new File(packagePath);
        for (File file : batchServer.listFiles()) {
            file.delete();
        }
    }

    /**
     * Writes the header row and one record per result into fileName in the app download folder,
     * refusing names that resolve outside it. FileWriter uses the platform default charset, and a
     * record that fails to print is logged while the rest are still written.
     */
    private void writeCSV(List<String[]> data, String fileName) {
        CSVFormat formator = CSVFormat.DEFAULT;
        FileWriter fileWriter = null;
        CSVPrinter printer = null;
        try {
            File downloadDir = new File(RuntimeUtil.getAppDownLoadPath());
            File csvFile = new File(downloadDir, fileName);
            if (!isInsideDir(downloadDir, csvFile)) {
                return;
            }
            fileWriter = new FileWriter(csvFile);
            printer = new CSVPrinter(fileWriter, formator);
            printer.printRecord(headers);

            if (null != data) {
                for (String[] lineData : data) {
                    try {
                        printer.printRecord(lineData);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (printer != null) printer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fileWriter != null) fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Failed checks of the current preCheck run. It is a copy-on-write list because the traversal
     * callbacks add to it. It is cleared when preCheck starts, so one instance cannot keep the
     * results of two pre-checks apart.
     */
    CopyOnWriteArrayList checkList = new CopyOnWriteArrayList<>();

    /**
     * Runs environment checks for all hosts and returns allPass and checkList. The master's
     * CheckFirewall.sh must exist and is run locally first. Unless disableShell is set, phases run
     * in order, and the first phase with a failure ends the run. The phases are: ansible installed
     * (non-XC ansible), SSH connection, yum repo mapping, memory when isE10Install (both ansible
     * only), firewall script, and yum script (non-XC ansible).
     */
    public Map<String, Object> preCheck(List<MachineCheckInfo> machineCheckInfos, String targetPage, boolean isE10Install,String token) {
        //清空上次的检查结果
        checkList.clear();

        Map<String, Object> preCheckMap = new HashMap<>();

        //校验本机防火墙
        Map<String, Object> preCheckMap1 = checkLocalMachine(preCheckMap);
        // checkLocalMachine returns null to continue, or the finished failure map.
        if (preCheckMap1 != null) return preCheckMap1;

        // disableShell passes every host without contacting any of them.
        if(PlatformConfigHelper.disableShell){
            preCheckMap.put("checkList", checkList);
            preCheckMap.put("allPass", true);
            return preCheckMap;
        }

        if (!PlatformConfigHelper.isXC() && PlatformConfigHelper.withAnsible) {
            List<String> cmdParam = new ArrayList<>();
            cmdParam.add("ansible");
            cmdParam.add("--version");
            String result = UtilShell.getInstance().doLinuxShell(cmdParam, null, System.lineSeparator(), 60000, "ansible--version");
            if (result == null || result.toLowerCase().contains("command not found")
                    || result.toLowerCase().contains("command 'ansible' not found")) {
                // When ansible is missing, every host gets the same failure entry.
                for (MachineCheckInfo machineCheckInfo : machineCheckInfos) {
                    machineCheckInfo.setName("测试连接工具");
                    machineCheckInfo.setDesc("ansible未安装成功，请检查！如有疑问请咨询系统部署开发组-张三");
                    machineCheckInfo.setPass(false);
                    checkList.add(machineCheckInfo);
                }
                preCheckMap.put("checkList", checkList);
                preCheckMap.put("allPass", false);
                return preCheckMap;
            }
        }
        // Shared by the callbacks: any one of them setting false fails the phase once the
        // traversal returns.
        AtomicBoolean allPass = new AtomicBoolean(true);

        //Linux 连接检测
        try {
            int size = machineCheckInfos.size();
            new TraverseService<>().traverseAsynSyncEnd("machineCheckConn", 50L, machineCheckInfos, machineCheckInfo ->
                    machineCheckConn(machineCheckInfo, allPass, checkList, token));
            if (!allPass.get()) {
                preCheckMap.put("checkList", checkList);
                preCheckMap.put("allPass", allPass.get());
                return preCheckMap;
            }
            // Both ansible-only phases reach the target through remoteExeShellForShell.
            // machineCheckMasterConn also replaces the target's yum repo folder.
            if(PlatformConfigHelper.withAnsible){
                //yum源预检
                new TraverseService<>().traverseAsynSyncEnd("machineCheckConn", 50L, machineCheckInfos, machineCheckInfo -> {
                    machineCheckMasterConn(targetPage, allPass, machineCheckInfo);
                });
                if (!allPass.get()) {
                    preCheckMap.put("checkList", checkList);
                    preCheckMap.put("allPass", allPass.get());
                    return preCheckMap;
                }
                if (isE10Install) {
                    //内存检查
                    new TraverseService<>().traverseAsynSyncEnd("machineCheckConn", 50L, machineCheckInfos, machineCheckInfo -> {
                        machineCheckMem(targetPage, allPass, machineCheckInfo);
                    });
                    if (!allPass.get()) {
                        preCheckMap.put("checkList", checkList);
                        preCheckMap.put("allPass", allPass.get());
                        return preCheckMap;
                    }
                }
            }

            //CheckFirewall.sh 防火墙预检
            new TraverseService<>().traverseAsynSyncEnd("machineCheck", 300L, machineCheckInfos, machineCheckInfo -> {
                // The same MachineCheckInfo is relabelled for each script phase, so a failure
                // entry carries the name and description of the phase that failed.
                machineCheckInfo.setName("防火墙预检");
                machineCheckInfo.setShellName("CheckFirewall.sh");
                machineCheckInfo.setDesc("防火墙预检失败，请检查服务器防火墙！如有疑问请咨询系统部署开发组-张三");
                machineCheck(machineCheckInfo, allPass, checkList);
            });
            if (!allPass.get()) {
                preCheckMap.put("checkList", checkList);
                preCheckMap.put("allPass", allPass.get());
                return preCheckMap;
            }
            if(!PlatformConfigHelper.isXC() && PlatformConfigHelper.withAnsible){
                //CheckYum.sh yum源预检
                new TraverseService<>().traverseAsynSyncEnd("machineCheckUnzip", 300L, machineCheckInfos, machineCheckInfo -> {
                    machineCheckInfo.setName("yum源预检");
                    machineCheckInfo.setShellName("CheckYum.sh");
                    machineCheckInfo.setDesc("yum源预检失败，检测yum源、检测和安装必须的命令(unzip,net-tools等),请重试。如有疑问请咨询系统部署开发组-张三");
                    machineCheck(machineCheckInfo, allPass, checkList);
                });
                if (!allPass.get()) {
                    preCheckMap.put("checkList", checkList);
                    preCheckMap.put("allPass", allPass.get());
                    return preCheckMap;
                }
            }

            preCheckMap.put("allPass", allPass.get());
            preCheckMap.put("checkList", checkList);
        } catch (Exception e) {
            e.printStackTrace();
            allPass.set(false);
            preCheckMap.put("checkList", checkList);
            preCheckMap.put("allPass", allPass.get());
        }
        return preCheckMap;
    }

    /**
     * 检查防火墙
     *
     * @param preCheckMap
     * @return
     */
    private Map<String, Object> checkLocalMachine(Map<String, Object> preCheckMap) {
        // Fails the whole pre-check when cmd/installCheck/CheckFirewall.sh is missing on the
        // master; otherwise runs it locally with a 120000 ms limit and ignores its output.
        String shellPath = RuntimeUtil.getCmdPath() + File.separator + "installCheck" + File.separator + "CheckFirewall.sh";
        if (!new File(shellPath).exists()) {
            MachineCheckInfo localMachineCheckInfo = new MachineCheckInfo();
            localMachineCheckInfo.setName("检查运维平台主程序服务器");
            localMachineCheckInfo.setDesc(String.format("预检脚本不存在（%s）", shellPath));
            localMachineCheckInfo.setPass(false);
            checkList.add(localMachineCheckInfo);

            preCheckMap.put("checkList", checkList);
            preCheckMap.put("allPass", false);
            return preCheckMap;
        }

        UtilShell.getInstance().doLinuxShell(shellPath, null, System.lineSeparator(), 120000, "CheckFirewall");
        return null;
    }

    /**
     * linux 检查 到所有的机器的内存都在15G以上
     *
     * @param machineCheckInfo
     */
    private void machineCheckMem(String targetPage, AtomicBoolean allPass, MachineCheckInfo machineCheckInfo) {
        // Fails a host whose MemTotal in /proc/meminfo is below 15728640 kB (15 × 1024 × 1024 kB,
        // i.e. 15 GiB). Skipped when the master is not Linux or on XC. A null or failed remote
        // call is recorded as a connection failure with code 001 or 002.
        String ip = machineCheckInfo.getIp();

        if (!SystemUtils.IS_OS_LINUX || PlatformConfigHelper.isXC()) {
            return;
        }

        CreateServerService service = new CreateServerService();
        Map<String, Object> resultChmodMap = service.remoteExeShellForShell(ip, "cat /proc/meminfo", "checkMeminfo");
        if (resultChmodMap == null) {
            allPass.set(false);
            String msg = "代理节点" + ip + "连接异常(001)，请联系运维平台-李四";
            sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, msg);
            machineCheckInfo.setName("检测内存失败");
            machineCheckInfo.setDesc(msg);
            machineCheckInfo.setPass(false);
            checkList.add(machineCheckInfo);
            return;
        }
        boolean success = (Boolean) resultChmodMap.get("success");
        if (!success) {
            allPass.set(false);
            String msg = "代理节点" + ip + "连接异常(002)，请联系运维平台-李四";
            sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, msg);
            machineCheckInfo.setName("检测内存失败");
            machineCheckInfo.setDesc(msg);
            machineCheckInfo.setPass(false);
            checkList.add(machineCheckInfo);
            return;
        }

        String msg = String.valueOf(resultChmodMap.get("msg"));
        Map<String, Object> map = new HashMap<>();
        // Each "Key: value kB" line becomes key to value without kB; e.g. "MemTotal:
        // 16318412 kB" gives MemTotal to 16318412. Lines without a colon are ignored.
        List<String> lines = new ArrayList<>(Arrays.asList(msg.split("\\n")));
        for (String line : lines) {
            if(line == null){
                break;
            }
            int beginIndex = 0;
            int endIndex = line.indexOf(":");
            if(endIndex != -1){
                String key = line.substring(beginIndex, endIndex);
                beginIndex = endIndex+1;
                endIndex = line.length();
                String memory = line.substring(beginIndex, endIndex);
                String value = memory.replace("kB", "").trim();
                map.put(key, value);
            }
        }
        long memTotal = Long.parseLong(map.get("MemTotal").toString());
        // The check compares kB values, and the reported size rounds down: 8000000 kB gives
        // 8000000/1024/1024 = 7, shown as 7G.
        if (memTotal < 15728640) {
            allPass.set(false);
            String rsmsg = "代理节点(" + ip + ")服务器总内存:" + (memTotal / 1024) / 1024 + "G,不足15G，请增加内存资源！";
            sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, rsmsg);
            machineCheckInfo.setName("内存不足15G");
            machineCheckInfo.setDesc(rsmsg);
            machineCheckInfo.setPass(false);
            checkList.add(machineCheckInfo);
            return;
        }
    }

    /**
     * linux 代理到主节点的通信测试
     *
     * @param machineCheckInfo
     */
    private void machineCheckMasterConn(String targetPage, AtomicBoolean allPass, MachineCheckInfo machineCheckInfo) {
        // Points the target's yum at the master's file proxy. It runs only when the master is
        // Linux, not XC, and has a non-empty ISO folder (setting fileProxy.centos7, default
        // /os/iso). The master's own /etc/os-release must also mention centos. A host fails only
        // when no master IP is reachable; failed repo changes are just logged.
        String ip = machineCheckInfo.getIp();

        File iosDir = new File(SystemSetting.getProperty("fileProxy.centos7", "/os/iso"));

        //只有centos才进行yum源预检
        if(!SystemUtils.IS_OS_LINUX || PlatformConfigHelper.isXC() || !iosDir.exists() || iosDir.listFiles() == null || iosDir.listFiles().length <= 0){
            return;
        }
        boolean isCentOS = cn.hutool.core.io.FileUtil.readString(new File("/etc/os-release"), "utf-8").toLowerCase().contains("centos");
        if (!isCentOS) {
            return;
        }

        //主机是多网卡时，判断代理到所有主节点ip的连通性，选出代理可以直接访问的ip
        List<String> localIps = IPUtil.getInnerIps();
        String opIp = null;
        // On a master with several inner IPs, the target probes each of them with bash /dev/tcp on
        // port 9081 under a 5 s timeout. The first IP whose echoed exit status is 0 becomes the
        // repo host.
        if (localIps.size() > 1) {
            sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, "主程序所在服务器为多网卡主机，正在检查主程序ip");

            for (String localIp : localIps) {
                CreateServerService service = new CreateServerService();
                Map<String, Object> resultChmodMap = service.remoteExeShellForShell(ip, "timeout 5 bash -c \"echo > /dev/tcp/" + localIp + "/9081\";echo $?", "checkLocalIp");
                if (resultChmodMap == null) {
                    allPass.set(false);
                    String msg = "代理节点" + ip + "检查主程序ip异常(001)，请联系运维平台-李四";
                    sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, msg);
                    machineCheckInfo.setName("检查主程序ip异常");
                    machineCheckInfo.setDesc(msg);
                    machineCheckInfo.setPass(false);
                    checkList.add(machineCheckInfo);
                    return;
                }
                boolean success = (Boolean) resultChmodMap.get("success");
                if (!success) {
                    allPass.set(false);
                    String msg = "代理节点" + ip + "检查主程序ip异常(002)，请联系运维平台-李四";
                    sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, msg);
                    machineCheckInfo.setName("多网卡检查主节点ip异常");
                    machineCheckInfo.setDesc(msg);
                    machineCheckInfo.setPass(false);
                    checkList.add(machineCheckInfo);
                    return;
                }
                String msg = String.valueOf(resultChmodMap.get("msg"));
                if ("0".equalsIgnoreCase(msg.trim())) {
                    opIp = localIp;
                    break;
                }
            }
            if (opIp == null) {
                allPass.set(false);
                String msg = "代理节点" + ip + "未能连接到主节点9081端口，请检查服务器间网络连通性！如有疑问请咨询运维平台-李四！";
                sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, msg);
                machineCheckInfo.setName("多网卡检查主节点ip异常");
                machineCheckInfo.setDesc(msg);
                machineCheckInfo.setPass(false);
                checkList.add(machineCheckInfo);
                return;
            } else {
                sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, "代理节点" + ip + "到主程序9081端口可通信ip(" + opIp + ")");
            }
        }else {
            // With one inner IP, the configured intranet address is used without probing.
            opIp = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        }

        //将主程序镜像到yum源配置中
        sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, "正在创建代理节点服务器到主节点服务器的yum源映射");
        String reposPath = SystemSetting.getProperty("yum.repo.path", "/etc/yum.repos.d");
        // The old repo folder is moved to a backup name with MMddHHmmss appended, then a new empty
        // folder and one repo file are created.
        String reposBakPath = SystemSetting.getProperty("yum.repo.path.bak", "/etc/yum.repos.d_bak") + TimeUtil.getFormartString(new Date(), "MMddHHmmss");
        // These UtilShell helpers are read as returning true on failure, which is only logged.
        if (UtilShell.getInstance().remoteMvDir(ip, reposPath, reposBakPath)) {
            logger.error(ip + "备份代理/etc/yum.repos.d目录失败!");
        }
        if (UtilShell.getInstance().remoteMkdir(ip, reposPath)) {
            logger.error(ip + "创建代理/etc/yum.repos.d目录失败!");
        }
        String repoFileName = SystemSetting.getProperty("yum.repo.file", "local.repo");
        String repoFilePath = new File(reposPath, repoFileName).getAbsolutePath();
        if (UtilShell.getInstance().remoteEchoToFile(ip, "[base]\nname=CentOS-$releasever - Base\nbaseurl=http://" + opIp + ":9081/fileProxy/centos7\ngpgcheck=1\ngpgkey=file:///etc/pki/rpm-gpg/RPM-GPG-KEY-CentOS-7", repoFilePath)) {
            logger.error(ip + "创建新的repo文件失败!");
        }
    }

    /**
     * linux 测试连接
     *
     * @param machineCheckInfo
     * @param allPass
     * @param checkList
     */
    public Boolean machineCheckConn(MachineCheckInfo machineCheckInfo, AtomicBoolean allPass, CopyOnWriteArrayList checkList, String token) {
        // Runs preAndTestConnect; on failure sets allPass false and adds the host with a fixed
        // connection-test description. Returns whether the test passed.
        String ip = machineCheckInfo.getIp();
        Map<String, Object> rs = preAndTestConnect(machineCheckInfo, token);
        boolean testConnect = (Boolean) rs.get("status");
        if (!testConnect) {
            allPass.set(false);
            machineCheckInfo.setIp(ip);
            machineCheckInfo.setName("连接测试");
            machineCheckInfo.setDesc("连接测试失败，无法连接服务器，请检查网络！如有疑问请咨询运维平台-李四");
            machineCheckInfo.setPass(false);
            checkList.add(machineCheckInfo);
            return false;
        }
        return true;
    }

    /**
     * linux 检测是否被占用,比如服务器端口和目录是否被占用、防火墙检查、yum源检查和必备命令安装
     *
     * @param machineCheckInfo
     * @param allPass
     * @param checkList
     */
    public Boolean machineCheck(MachineCheckInfo machineCheckInfo, AtomicBoolean allPass, CopyOnWriteArrayList checkList) {
        // Copies the named script from cmd/installCheck on the master to
        // /tmp/createServerEnvCheck/ on the host, then runs it through asyncCheck. A missing local
        // script sets allPass false without a checkList entry. A failed copy is recorded as a
        // failure unless the host is the master monitor node, and in that case the script is not
        // run at all.
        try {
            //传输预检检测文件
            String ip = machineCheckInfo.getIp();
            String shellName = machineCheckInfo.getShellName();

            String shellPath = RuntimeUtil.getCmdPath() + File.separator + "installCheck" + File.separator + shellName;
            if (!new File(shellPath).exists()) {
                allPass.set(false);
                logger.error(shellPath + "文件不存在");
                return false;
            }
            String param = String.format("src=%s dest=%s owner=root group=root mode=0755", shellPath, "/tmp/createServerEnvCheck/");
            Map<String, Object> transFileResult = remoteTransFile(ip, machineCheckInfo.getAccount(), shellPath, param, "/tmp/createServerEnvCheck/");
            if ((Boolean) transFileResult.get("success")) {
                //异步执行检测脚本
                if (asyncCheck(shellName, machineCheckInfo, allPass, checkList)) {
                    return false;
                }
            } else {
                String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
                if (!(MachineInfoManager.getInstance().isMasterMonitor(machineId))) {
                    logger.error(shellPath + "文件传输至" + ip + "失败");
                    allPass.set(false);
                    machineCheckInfo.setPass(false);
                    machineCheckInfo.setCheckFailReason(shellPath + "文件传输至" + ip + "失败");
                    checkList.add(machineCheckInfo);
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * linux 异步检测,最多等待10分钟
     *
     * @param shellName
     * @param machineCheckInfo
     * @param allPass
     * @param checkList
     * @return
     * @throws InterruptedException
     */
    public static boolean asyncCheck(String shellName, MachineCheckInfo machineCheckInfo, AtomicBoolean allPass, CopyOnWriteArrayList checkList) throws InterruptedException {
        //实现异步检测，10分钟后超时，自动抛弃此节点，不添加，让用户重试
        Map<String, Object>[] remoteShellResult = new Map[]{new HashMap<String, Object>()};
        // Runs the script on a one-thread pool and waits at most 10 minutes at a two-party
        // CyclicBarrier. The worker waits after it finishes and the caller waits here, and
        // whichever side times out breaks the barrier for the other. Returns true only when the
        // remote call itself reported failure. Timeouts and a script status of false are recorded
        // in checkList but return false.
        ExecutorService executor = ExecutorFactory.getFixedThreadPool(UUID.randomUUID().toString(), 1);
        //创建一个CyclicBarrier实例,2表示有两个线程则刷新
        int threadCount = 2;
        // CyclicBarrier可以重复使用
        CyclicBarrier barrier = new CyclicBarrier(threadCount);
        // remoteShellResult is a one-element array so the lambda can replace the map; the starting
        // empty map is what shows that no result arrived.
        executor.execute(() -> {
            try {
                asyncShell(shellName, machineCheckInfo, remoteShellResult);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            try {
                // 最多等待10分钟
                barrier.await(10, TimeUnit.MINUTES);
            } catch (Exception e) {
            }
        });
        // Timeouts and broken-barrier exceptions are swallowed, and the state of remoteShellResult
        // decides the outcome.
        try {
            //等待检测线程执行完毕
            barrier.await(10, TimeUnit.MINUTES);
        } catch (Exception e) {
        }
        // shutdownNow interrupts the worker if it is still running after a timeout.
        executor.shutdownNow();
        if (remoteShellResult[0].isEmpty()) {
            allPass.set(false);
            machineCheckInfo.setPass(false);
            machineCheckInfo.setCheckFailReason("执行检测脚本超时或失败,请重试!");
            checkList.add(machineCheckInfo);
        } else {
            if (!(boolean) remoteShellResult[0].get("success")) {
                logger.error("bash /tmp/createServerEnvCheck/" + shellName + "远程执行脚本失败或超时");
                allPass.set(false);
                machineCheckInfo.setPass(false);
                machineCheckInfo.setCheckFailReason((String) remoteShellResult[0].get("msg"));
                checkList.add(machineCheckInfo);
                return true;
            }
            String msg = (String) remoteShellResult[0].get("msg");
            // The script's JSON is cut from the first { to the first }, so only a flat object
            // works. Example: stdout ok{"status":"false","reason":"port busy"} gives the reason
            // port busy. status is compared with the text false.
            Map resultMap = (Map) JSON.parse(msg.substring(msg.indexOf("{"), msg.indexOf("}") + 1));
            if (resultMap.get("status").equals("false")) {
                allPass.set(false);
                machineCheckInfo.setPass(false);
                machineCheckInfo.setCheckFailReason((String) resultMap.get("reason"));
                checkList.add(machineCheckInfo);
            }
        }
        return false;
    }

    /**
     * 异步检测shell线程
     *
     * @param shellName
     * @param machineCheckInfo
     * @param remoteShellResult
     */
    public static void asyncShell(String shellName, MachineCheckInfo machineCheckInfo, Map<String, Object>[] remoteShellResult) {
        logger.info("asyncShell:" + machineCheckInfo.getIp() + "start");
        Long starttime = System.currentTimeMillis();
        // Runs the copied script with sudo bash through remoteExeShell and logs the elapsed time.
        remoteShellResult[0] = remoteExeShell(machineCheckInfo.getIp(), "sudo bash /tmp/createServerEnvCheck/" + shellName, "createMachineCheck");
        logger.info("asyncShell:" + machineCheckInfo.getIp() + "end,time:" + (System.currentTimeMillis() - starttime));
    }

    /**
     * Returns a map of status and data. Loopback fails, a local IP passes without a test, and any
     * other IP passes only if testConnect succeeds. On failure each SSH reason part is sent and
     * the thread sleeps 2 s before returning.
     */
    private Map<String, Object> preAndTestConnect(MachineCheckInfo machineCheckInfo, String token) {
        boolean success = false;
        Map<String, Object> rs = new HashMap<>();
        String ip = machineCheckInfo.getIp();
        String serverName = machineCheckInfo.getServerName();
        int port = machineCheckInfo.getPort();
        String machineType = machineCheckInfo.getMachineType();
        String password = machineCheckInfo.getPassword();
        String account = machineCheckInfo.getAccount();
        String targetPage = machineCheckInfo.getTargetPage();
        machineCheckInfo.getCount();

        if ("127.0.0.1".equals(ip.trim())) {
            sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, ip + "127.0.0.1无法创建，请使用内网ip");
            rs.put("status", false);
            rs.put("data", "127.0.0.1无法创建，请使用内网ip");
            return rs;
        }

        //检测本机监控地址，如果是本机，则直接提取
        if (IPUtil.decideIp(ip)) {
            rs.put("status", true);
            rs.put("data", "创建服务器成功！");
            return rs;
        } else {
            sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, ip + "正在发起连接测试...");
            //连接测试
            AnsibleRs ansibleRs = testConnect(ip);
            if (success = ansibleRs.isFailed()) {
                String reason = CreateMachineCheck.parseSSHFailedReason(ip, ansibleRs,token);
                for (String line : reason.split("</br>")) {
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, line);
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                rs.put("status", false);
                rs.put("data", ip + "连接测试失败");
                return rs;
            }
        }
        rs.put("status", true);
        rs.put("data", "创建服务器成功");
        return rs;
    }

    public Map<String, Object> batchReportServer(String serverName, String ip, Integer port, String machineType,
                                                 String path, String account, String password, String targetPage, String count, String jdkHome, String token) {
        Map<String, Object> rs = new HashMap<>();
        boolean success = false;

        if ("127.0.0.1".equals(ip.trim())) {
            sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, count + "127.0.0.1无法创建，请使用内网ip");
            rs.put("status", false);
            rs.put("data", "127.0.0.1无法创建，请使用内网ip");
            return rs;
        }
        //检测本机监控地址，如果是本机，则直接提取
        if (IPUtil.decideIp(ip)) {
            //这里只考虑本机
            List<String> allIps = IPUtil.getInnerIps();
            // Local IP: same handling as in rcCreateServer, except that no JDK is sent.
            for (String localIp : allIps) {
                String ansibleInfo = AnsibleUtil.getAnsibleInfoByIp(localIp);
                if (StringUtils.isNotEmpty(ansibleInfo)) {
                    rs.put("status", true);
                    rs.put("data", "本机服务器已创建");
                    return rs;
                }
            }
            //组建需要填入节点文件内容
            List<String> hostsTxtList = buildHostsTxt(ip, port + "", account, password);
            if (success = opServer(ip, hostsTxtList)) {
                rs.put("status", false);
                rs.put("data", "服务器信息修改失败");
                return rs;
            }
            //连接测试
            sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, count + "测试网络连接中...");
            AnsibleRs ansibleRs = testConnect(ip);
            if (success = ansibleRs.isFailed()) {
                String reason = CreateMachineCheck.parseSSHFailedReason(ip, ansibleRs,token);
                for (String line : reason.split("</br>")) {
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, line);
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                rs.put("status", false);
                rs.put("data", ip + "连接测试失败");
                return rs;
            }
            sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, count + "本机服务器已创建");
            rs.put("status", true);
            rs.put("data", "本机服务器已创建");
            return rs;
        } else {
            String monitorDir = path + "/e-monitor-robot/";
            String oldMonitorDir = MachineInfoManager.getInstance().getOldMonitorDir(ip);
            //保存服务器信息
            sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, count + "正在保存服务器信息...");
            // XC fills an empty JDK with the platform path before saving, so MACHINE_INFO records
            // it.
            if (PlatformConfigHelper.isXC() && StringUtils.isEmpty(jdkHome)) {
                jdkHome = Paths.get(PlatformConfigHelper.jdkPath).toString();
            }

            createServerMark.put(ip, System.currentTimeMillis());
            if (success = saveMachineInfo(serverName, ip, port, machineType, monitorDir, jdkHome)) {
                sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.FAILURE, count + "保存服务器信息失败!");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                rs.put("status", false);
                rs.put("data", "保存服务器信息失败");
                return rs;
            }
            if (PlatformConfigHelper.isXC()) {
                setHost(ip);
                // On XC the sendJdk result is not checked here, unlike in rcCreateServer.
                new JdkInstallHelper().sendJdk(ip, jdkHome);
                MiddlewareContext.sendServiceFile(ip);
            }
            //停止旧代理服务
            stopOldAgent(ip, oldMonitorDir);
            sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, count + "正在远程备份robot...");

            // Old agent handling matches rcCreateServer: stop, rename the folder, drop the
            // monitoragent row and cached server infos.
            backMonitor(ip, oldMonitorDir);

            jdbcTemplate.update("delete from monitoragent where ip=?", ip);

            ServerInfoManager.getInstance(ActionType.OTHER).removeServerInfosByIp(ip);
            //刷新缓存
            jdbcTemplate.update("update server_machine set enable=1 where enable=1");
            //刷新缓存
            jdbcTemplate.update("update server_machine set enable=0 where enable=0");

            //传输安装包
            Map<String, Object> rs1 = syncPackageAndSend(ip, account, targetPage, count, rs, monitorDir, jdkHome);
            // null from syncPackageAndSend means packaging and copy succeeded; a map is the
            // failure result to return as is.
            if (rs1 != null) {
                return rs1;
            }
            //解压安装包
            sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, count + "正在远程解压robot...");
            if (success = unzipPacket(ip, monitorDir)) {
                sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.FAILURE, count + "远程解压robot失败!");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                rs.put("status", false);
                rs.put("data", "远程解压robot失败");
                return rs;
            }
            sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, count + "正在远程赋权...");
            if (success = powerDir(ip, monitorDir)) {
                sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.FAILURE, count + "远程赋权失败!");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                rs.put("status", false);
                rs.put("data", "远程赋权失败");
                return rs;
            }
            //推送授权文件
            pushLicense(ip, account, monitorDir);

            // The start time is recorded again just before the agent is launched.
            createServerMark.put(ip, System.currentTimeMillis());

            sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, count + "正在远程启动代理程序...");
            //启动代理服务
            if (!(success = startRobot(ip, monitorDir))) {
                sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.FAILURE, count + "远程启动代理程序失败!");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                rs.put("status", false);
                rs.put("data", "远程启动代理程序失败");
                return rs;
            }
            sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, count + "创建服务器成功");
            if (!waitRobotConnect(targetPage, ip)) {
                sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.FAILURE, count + "等待代理注册超时");
                // A registration timeout is reported as status true with a timeout message, so it
                // is not counted as a failed install.
                rs.put("status", true);
                rs.put("data", "等待代理注册超时");
                return rs;
            }
            // Non-root hosts get the preinstall bundle uploaded and configured, and root returns
            // at once; a failure here becomes this host's result.
            Map<String, Object> unzipPreInstallRs = unzipPreinstall(ip, path, targetPage, account);
            if(!(Boolean) unzipPreInstallRs.get("status")){
                return unzipPreInstallRs;
            }
            SendWsProcessor.getInstance().sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.SUCCESS, ip);

            // The resource center is refreshed through ResourceCenterServiceBase once the host
            // succeeds.
            ResourceCenterServiceBase.getInstance().flushResourceCenter();

            rs.put("status", true);
            rs.put("data", "创建服务器成功");
            return rs;
        }
    }

    /**
     * 等待代理注册成功
     * @param targetPage
     * @param ip
     * @return
     */
    public boolean waitRobotConnect(String targetPage, String ip){
        // Waits in two phases and returns true once the master can reach the agent. Phase one
        // polls the database up to 60 times, 5 s apart, for a registered agent. Phase two runs
        // only if that succeeded: it posts robotHttpHealth up to 60 times and needs a reply with a
        // non-zero status and data yes. The worst case is about 10 minutes of sleeps plus request
        // time.
        sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, ip + ":启动代理服务成功!即将建立首次连接，请稍等...");

        String checkSql;
        boolean success = false;
        for (int i = 0; i < 60; i++) {
            //相应代理服务器
            checkSql = "select count(*)\n" +
                    "from MACHINE_INFO mi\n" +
                    "         left join monitoragent ma on mi.ip = ma.ip\n" +
                    "where mi.enable = 1\n" +
                    "  and mi.ip=?\n" +
                    "  and (ma.code != '' or mi.machine_name = '运维平台主节点')";
            // count must be exactly 1: an enabled MACHINE_INFO row for ip, joined to a
            // monitoragent row with a non-empty code, or the master node's own row.
            int count = jdbcTemplate.queryForObject(checkSql, new Object[]{ip}, Integer.class);
            if (count == 1) {
                sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, ip + ":代理已成功注册到主程序。");
                success = true;
                break;
            }
            sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, ip + ":启动代理服务成功!正在等待代理注册到主程序，请稍等...");
            ThreadUtil.sleep(5000);
        }
        // This message is sent even when phase one timed out.
        sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, ip + ":代理已注册到主程序！正在等待主程序与代理建立连接，请稍等...");

        if(success){
            for (int i = 0; i < 60; i++) {
                Map<String, Object> rq = new HashMap<String, Object>();
                rq.put("test", "yes");
                String response = HttpClient.doPostSecurity("robotHttpHealth", "e-monitor-robot-e10", ip, rq, 30 * 60 * 1000, 15 * 1000);
                if (response == null || response.length() == 0) {
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, ip + ":代理已注册到主程序！正在等待主程序与代理建立连接，请稍等...");
                    ThreadUtil.sleep(5000);
                    continue;
                }
                JSONObject jsonObject = JSON.parseObject(response);
                Integer status = jsonObject.getInteger("status");
                String data = jsonObject.getString("data");

                if (status == null || status == 0) {
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, ip + ":代理已注册到主程序！正在等待主程序与代理建立连接，请稍等...");
                    ThreadUtil.sleep(5000);
                    continue;
                }
                // Any non-empty reply with a non-zero status but data other than yes waits 5 s and
                // retries, like an empty reply.
                if (data != null && data.equals("yes")) {
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, ip + ":主节点访问代理正常，已成功建立连接!");
                    return true;
                } else {
                    sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, ip + ":代理已注册到主程序！正在等待主程序与代理建立连接，请稍等...");
                    ThreadUtil.sleep(5000);
                }
            }
        }
        return false;
    }

    /**
     * 传输安装包并远程发送
     * @param ip
     * @param account
     * @param targetPage
     * @param count
     * @param rs
     * @param monitorDir
     * @param jdkHome
     * @return
     */
    public Map<String, Object> syncPackageAndSend(String ip, String account, String targetPage, String count, Map<String, Object> rs, String monitorDir, String jdkHome) {
        // Packages and copies the agent for one host under packetLock. Returns null to let the
        // caller continue, or rs filled with status false and a message. An exception also ends in
        // rs, carrying the copy-failure message.
        try {
            // The finally sleeps 1 s before releasing the lock, so the next host's package rewrite
            // starts at least a second after this copy ended.
            packetLock.lock();
            if (prepareInstallPacket(ip, jdkHome)) {
                sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.FAILURE, "整理代理安装包失败!");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                rs.put("status", false);
                rs.put("data", "整理代理安装包失败");
                return rs;
            }
            sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.LOADING, count + "正在远程传输文件...");
            boolean success;
            if (success = transFile(ip, account, monitorDir)) {
                sendWebsocket(targetPage, batchDataType, WebsocetRsStatus.FAILURE, count + "远程传输文件失败!");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                rs.put("status", false);
                rs.put("data", "远程传输文件失败");
                return rs;
            }
            return null;//包传输完毕，前面的继续
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            packetLock.unlock();
        }
        rs.put("status", false);
        rs.put("data", "远程传输文件失败");
        return rs;
    }

    /**
     * True only when resp parses as JSON with status 1. null, unparseable text or a missing status
     * (unboxing throws) give false.
     */
    private boolean parseRs(String resp) {
        try {
            if(resp == null){
                return false;
            }
            JSONObject obj = JSON.parseObject(resp);
            if (obj.getInteger("status") == 1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
