/*
 * Builds a per-server Windows agent install package and then waits for the agent to register, for
 * one address or for a batch. windowsCreateServer validates the address, rejects loopback, local
 * and already-enabled machines, and checks reachability. It then copies the middleware-specific
 * robot zip into a per-ip folder and has prepareInstallPacket write the shared netty/robot
 * property files and pack them in. Next it zips that package together with the manual into the
 * download directory and pushes a download link with install steps over websocket.
 * checkRobotRegistered polls the database and then the agent's health endpoint until the installed
 * agent answers, and windowsBatchReportServer runs these steps for many machines and merges the
 * results into one HTML message.
 */
package weaver.monitor.rule.common.cluster;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.ZipUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.FileUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.MachineCheckInfo;
import weaver.monitor.rule.common.function.TraverseService;
import weaver.monitor.rule.common.util.NumberUtil;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * windows平台-创建服务器
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class CreateServerWindowsService extends RcBaseService{
    // Static logger shared by all instances of this service.
    private static final Logger logger = Logger.getLogger(CreateServerWindowsService.class);
    /**
     * local hosts
     */
    public static String CONNECTION_HOSTS = "connection_hosts";
    // Backup hosts file name, resolved beside the main hosts file in the Ansible configuration
    // directory.
    private static String CONNECTION_HOSTS_BAK = "connection_hosts_bak";
    private static String HOSTS_MASTER_TITLE = "[emonitormaster]";
    private static String DEFAULT_SERVER_NAME = "服务器";
    // Computed once at class load as the Ansible config directory, the platform separator and
    // "connection_hosts".
    private static String hostsFileName = String.format("%s%s%s", RuntimeUtil.getAnsibleConfPath(), File.separator, CONNECTION_HOSTS);
    private static String hostsFileNameBak = String.format("%s%s%s", RuntimeUtil.getAnsibleConfPath(), File.separator, CONNECTION_HOSTS_BAK);
    // Looked up from the Spring context when the object is constructed, so an instance can only be
    // created once the context is available; the batch path builds throwaway instances for
    // testConnect as well.
    private JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
    // Tag attached to every websocket message this class sends, including those sent during batch
    // runs.
    private String dataType = "createServer";
    private String batchDataType = "batchServer";

    /**
     * jdk目录
     */
    private static final String WEAVER_MONITOR_ROBOT_JDKPATH = "weaver.monitor.robot.jdkpath";
    /**
     * 中间件类型
     */
    private static final String WEAVER_MONITOR_ROBOT_MIDTYPE = "weaver.monitor.robot.midtype";
    // Shared template property files under the robot directory; prepareInstallPacket rewrites them
    // for each target ip before copying them into that ip's zip.
    private static final String nettyProp = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "e-monitor-robot" + File.separator + "netty.properties";
    private static final String robotProp = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "e-monitor-robot" + File.separator + "robot.properties";

    // Reads "ip" and "targetPage" from the request body; targetPage chooses which page receives
    // the websocket progress messages.
    public Object rcCreateServer(Map<String, Object> requestBody, String token) {
        String ip = (String) requestBody.get("ip");
        String targetPage = (String) requestBody.get("targetPage");

        return windowsCreateServer(ip,targetPage,token);
    }

    // Returns a result object instead of throwing for every rejected case, so batch callers can
    // collect failures; each early exit also pushes its message to targetPage.
    private WindowsCreateServerRs windowsCreateServer(String ip, String targetPage,String token) {
        // isPlainName runs first because the ip later becomes part of directory and zip file
        // names; an input like "../x" is rejected before any path is built.
        if (!isPlainName(ip) || !IPUtil.isIp(ip, false)) {
            String msg = ip + ":ip不合法";
            SendWsProcessor.getInstance().sendWebsocket(targetPage,dataType,WebsocetRsStatus.FAILURE,msg);
            return WindowsCreateServerRs.builder()
                    .success(false)
                    .ip(ip)
                    .msg(msg)
                    .build();
        }
        if ("127.0.0.1".equals(ip.trim())) {
            String msg = "127.0.0.1无法创建，请使用内网ip。";
            SendWsProcessor.getInstance().sendWebsocket(targetPage,dataType,WebsocetRsStatus.LOADING,msg);
            return WindowsCreateServerRs.builder()
                    .success(false)
                    .ip(ip)
                    .msg(msg)
                    .build();
        }
        boolean success = false;
        // 本机无需创建
        if (IPUtil.decideIp(ip)) {
            String msg = ip + "无需创建本机服务器。";
            SendWsProcessor.getInstance().sendWebsocket(targetPage,dataType,WebsocetRsStatus.LOADING,msg);
            return WindowsCreateServerRs.builder()
                    .success(false)
                    .ip(ip)
                    .msg(msg)
                    .build();
        }
        // A machine record with enable other than "1" does not block creation, so a disabled
        // server can be added again.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        // 是否已经加过此服务器
        if (machineInfo != null && machineInfo.getEnable().equals("1")) {
            String msg = "ip("+ip+")已添加过此服务器，无需再次添加。";
            SendWsProcessor.getInstance().sendWebsocket(targetPage,dataType,WebsocetRsStatus.FAILURE,msg);
            return WindowsCreateServerRs.builder()
                    .success(false)
                    .ip(ip)
                    .msg(msg)
                    .build();
        }
        // 检测网络是否能连接到此服务器
        SendWsProcessor.getInstance().sendWebsocket(targetPage,dataType,WebsocetRsStatus.LOADING,"测试网络连接中...");
        // testConnect returns true when the host is unreachable, so a true result here means the
        // reachability check failed.
        if (success = testConnect(ip)) {
            String msg = "ip("+ip+")服务器网络链接检测失败!请检查网络!";
            SendWsProcessor.getInstance().sendWebsocket(targetPage,dataType,WebsocetRsStatus.FAILURE,msg);
            return WindowsCreateServerRs.builder()
                    .success(false)
                    .ip(ip)
                    .msg(msg)
                    .build();
        }
        // 复制代理安装包
        File zipFile = copyPacket(ip);
        // 整理代理安装包
        if (success = prepareInstallPacket(ip,zipFile)) {
            String msg = ip + "整理代理安装包失败。";
            SendWsProcessor.getInstance().sendWebsocket(targetPage,dataType,WebsocetRsStatus.FAILURE,msg);
            return WindowsCreateServerRs.builder()
                    .success(false)
                    .ip(ip)
                    .msg(msg)
                    .build();
        }
        jdbcTemplate.update("update server_machine set enable=1 where enable=1");
        jdbcTemplate.update("update server_machine set enable=0 where enable=0");
        // 放到e-monitor-robot目录下的文档
        String doc = "运维平台代理服务安装手册-windows.docx";
        // The Windows install manual is taken from the robot directory and shipped inside the
        // per-ip install folder next to the agent zip.
        File docFile = new File(AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator  + "e-monitor-robot", doc);
        // 创建新目录名：{ip}-robot-install
        String installFileName = ip + "-robot-install";
        File robotInstallDir = new File(AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "e-monitor-robot", installFileName);
        try {
            if (!robotInstallDir.exists()) {
                // Only one level is created; the parent robot directory already holds the source
                // packages read by copyPacket.
                robotInstallDir.mkdir();
            }
            // 复制到新目录
            FileUtils.copyFile(zipFile,new File(robotInstallDir.getAbsolutePath(),zipFile.getName()));
            FileUtils.copyFile(docFile,new File(robotInstallDir.getAbsolutePath(),doc));
        } catch (IOException e) {
            // Copy errors escape as unchecked exceptions, so no failure message is pushed and the
            // caller receives the exception.
            throw new RuntimeException(e);
        }
        // 新目录压缩成ZIP，放入下载目录
        File downLoadFile = new File(RuntimeUtil.getAppDownLoadPath(), installFileName + ".zip");
        // With withSrcDir true the archive keeps the install folder as its root entry; GBK
        // encoding is used for the entry names, which include the Chinese manual name.
        ZipUtil.zip(robotInstallDir.getAbsolutePath(), downLoadFile.getAbsolutePath(),Charset.forName("GBK"),true);
        // Relative link to the download endpoint; the caller's token is appended so the link can
        // be opened with the same credentials.
        String url = "/cd/downloadFile?fileName=" + installFileName + ".zip&token=" + token;

        // HTML instructions shown to the user; the same text is pushed over websocket and returned
        // in msg.
        String msg =
                "<br><strong style='color:red;font-size:16px;'>请务必严格按照以下步骤操作！</strong><br>" +

                "<br><strong>1.</strong> <a href=\"" + url + "\" style='color:#0066cc;'>点击下载目标服务器(" + ip + ")安装包</a>。<br>" +
                "<br><strong>2.</strong> 在目标服务器上<strong style='color:red;'>新建名为 e-monitor-robot 的空目录</strong>，将安装包放入此目录下。<br>" +
                "&nbsp;&nbsp;&nbsp;&nbsp;<strong style='color:red;'>⚠️要求：</strong>必须在<strong style='color:red;'>新建的e-monitor-robot</strong>空目录下，路径<strong style='color:red;'>不能包含中文及空格</strong>，所在盘符<strong style='color:red;'>剩余空间必须大于10G</strong>。<br>" +
                "<br><strong>3.</strong> 右键安装包 → 解压到当前目录；<br>" +
                "&nbsp;&nbsp;&nbsp;&nbsp;对解压后的 <strong>install.bat</strong>，<strong style='color:red;'>必须使用管理员身份运行</strong>。<br>" +
                "<br><strong>4.</strong> 以上操作全部完成后，请点击 <strong>「我已完成操作」</strong> 按钮，等待系统处理即可。<br>" +
                "<br><strong style='color:blue;'>附：</strong>详细操作步骤请查看压缩包内附带的操作手册。<br>";

        SendWsProcessor.getInstance().sendWebsocket(targetPage,dataType,WebsocetRsStatus.SUCCESS,msg);

        // Stores the current time under this ip in CreateServerService.createServerMark, replacing
        // any earlier mark for the same ip.
        CreateServerService.createServerMark.put(ip,System.currentTimeMillis());
        return WindowsCreateServerRs.builder()
                .msg(msg)
                .success(true)
                .url(url)
                .packetName(installFileName)
                .ip(ip)
                .build();
    }

    // Checks by substring only, so any name containing a slash, a backslash or ".." anywhere
    // fails.
    private static boolean isPlainName(String name) {
        return !name.contains("/") && !name.contains("\\") && !name.contains("..");
    }

    // The variant is chosen by the first matching platform check in order TongWeb, BES, AAS v9,
    // AAS v10; otherwise the default e-monitor-robot.zip is used.
    private static File copyPacket(String ip) {
        String robotName = "e-monitor-robot.zip";
        if (PlatformConfigHelper.isRobotTongWeb()) {
            robotName = "e-monitor-robot-tong.zip";
        } else if (PlatformConfigHelper.isRobotBes()) {
            robotName = "e-monitor-robot-bes.zip";
        } else if (PlatformConfigHelper.isRobotAasV9()) {
            robotName = "e-monitor-robot-aas.zip";
        } else if (PlatformConfigHelper.isRobotAasV10()) {
            robotName = "e-monitor-robot-apusic.zip";
        }
        File srcFile = new File(AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "e-monitor-robot",robotName);
        // Target is "{robot dir}/{ip}/{package name}", so each ip gets its own copy to modify.
        File zipFile = new File(AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "e-monitor-robot" + File.separator + ip,robotName);
        // Removing an old copy makes each run start from the untouched source package, since
        // prepareInstallPacket adds files into this zip.
        if (zipFile.exists()) {
            zipFile.delete();
        }
        FileUtil.copyFile(srcFile,zipFile, new StandardCopyOption[0]);
        return zipFile;
    }

    /**
     * windows批量主机部署
     */
    public Map<String, Object> windowsBatchReportServer(String targetPage, List<MachineCheckInfo> machineCheckInfos,String token) {
        // Result map: "status" is "0" for a validation failure and "1" otherwise, "data" holds the
        // text or HTML to show, and "successed" lists ips found already registered.
        Map<String, Object> map = new HashMap<>();
        List<String> successed = new ArrayList<>();
        map.put("successed",successed);
        // 统一检测ip
        for (MachineCheckInfo machineCheckInfo:machineCheckInfos) {
            String ip = machineCheckInfo.getIp();
            // 检测参数合法性
            if (!IPUtil.isIp(ip, false)) {
                map.put("status","0");
                map.put("data",ip+":ip不合法");
                return map;
            }
            if ("127.0.0.1".equals(ip.trim())) {
                map.put("status","0");
                map.put("data","127.0.0.1无法创建，请使用内网ip");
                return map;
            }
            // 检测网络是否能连接到此服务器
            if (new CreateServerWindowsService().testConnect(ip)) {
                map.put("status","0");
                map.put("data",ip+"服务器网络链接检测失败！请检查网络！如有疑问请咨询运维平台-李明");
                return map;
            }
        }
        // A copy-on-write list lets the per-machine callbacks append results concurrently.
        List<WindowsCreateServerRs> rs = new CopyOnWriteArrayList<>();
        // 异步遍历，全部结束后继续
        new TraverseService<MachineCheckInfo>()
                .traverseAsynSyncEnd("windowsBatchReportServer"+ RandomUtil.randomNumbers(4)
                        ,1800*1000L
                        ,machineCheckInfos
                        ,machineCheckInfo -> {
                    String ip = machineCheckInfo.getIp();
                    WindowsCreateServerRs windowsCreateServerRs = windowsCreateServer(ip, targetPage,token);
                    rs.add(windowsCreateServerRs);
        });
        List<WindowsCreateServerRs> successRs = rs.stream().filter(windowsCreateServerRs -> windowsCreateServerRs.success).collect(Collectors.toList());
        List<WindowsCreateServerRs> failedRs = rs.stream().filter(windowsCreateServerRs -> !windowsCreateServerRs.success).collect(Collectors.toList());
        // Stays null when nothing failed; with two failures it becomes
        // "请注意：<br>1.msgA<br>2.msgB<br>".
        StringBuilder failureText = null;
        for (int i = 0; i < failedRs.size(); i++) {
            if (i == 0) {
                failureText = new StringBuilder("请注意：").append("<br>");
            }
            int showI = i + 1;
            failureText.append(showI).append(".").append(failedRs.get(i).msg).append("<br>");
        }
        StringBuilder data = new StringBuilder();
        if (successRs.size() > 0) {
            data = new StringBuilder("<section>1.请分别点击下载如下安装包(注意:所有机器都要安装，需要分别进行如下第2~4步操作)。<section>");
            String instructions = "2.在目标服务器上新建的名为e-monitor-robot的空目录，将安装包放到此目录下，路径中不能包含中文及空格，并且所在盘符需至少大于10G。<br>"
                    + "3.右键解压到当前目录，右键解压后的install.bat使用管理员身份运行。<br>"
                    + "4.以上操作完成以后，请点击\"我已操作\"按钮，等待即可(一般在5分钟以内，若长时间无法连接，请联系运维平台-李明)。<br>"
                    + "附：详细步骤请查看压缩包中附带的操作手册。";

            // Successful results are ordered by the display number of their MachineCheckInfo,
            // ascending; for duplicate ips the first matching entry supplies the number.
            successRs.sort((first,second)->{
                int d1 = machineCheckInfos.stream().filter(machineCheckInfo -> machineCheckInfo.getIp().equals(first.getIp())).collect(Collectors.toList()).get(0).getDisplay();
                int d2 = machineCheckInfos.stream().filter(machineCheckInfo -> machineCheckInfo.getIp().equals(second.getIp())).collect(Collectors.toList()).get(0).getDisplay();
                return d1-d2;
            });

            for (WindowsCreateServerRs win:successRs) {
                // The display number is rendered through NumberUtil.numberToChinese to label each
                // download link.
                String display = NumberUtil.numberToChinese(machineCheckInfos.stream().filter(machineCheckInfo -> machineCheckInfo.getIp().equals(win.getIp())).collect(Collectors.toList()).get(0).getDisplay());
                data.append("<a class=\"noline\" href=\"")
                        .append(win.getUrl()).append("\">").append("机器").append(display).append("安装包（")
                        .append(win.getIp()).append("）").append("</a>")
                        .append("&nbsp; ").append("&nbsp; ").append("&nbsp; ").append("&nbsp;");
            }
            // Shared steps 2 to 4 are appended once after all links, since every machine follows
            // the same steps.
            data.append("<br>").append(instructions);
        }
        if (failureText != null) {
            data.append("<br>").append(failureText);
        }
        map.put("status","1");
        map.put("data",data.toString());

        // 校验已添加过的服务器是否已注册
        for (WindowsCreateServerRs wr:failedRs) {
            Map<String, Object> rq = new HashMap<>();
            rq.put("ip",wr.ip);
            if (wr.msg.contains("已添加过此服务器，无需再次添加")) {
                Object b = checkRobotRegistered(rq);
                if ((boolean)b){
                    successed.add(wr.ip);
                }
            }
        }
        map.put("successed",successed);
        return map;
    }

    // Has two phases of up to 60 polls, one every 5 seconds (at most about 5 minutes each); the
    // first waits for a database registration, the second for an HTTP health reply. Returns a
    // Boolean.
    public Object checkRobotRegistered(Map<String, Object> requestBody) {
        String ip = (String) requestBody.get("ip");
        // 标识这次的创建服务器工作
        CreateServerService.createServerMark.put(ip,System.currentTimeMillis());
        String targetPage = (String) requestBody.get("targetPage");
        boolean success = false;
        // 轮询查看是否注册到主程序，满足条件立马退出循环
        for (int i = 0; i < 60; i++) {
            // Sleeping before each query means the first check comes 5 seconds after the call.
            ThreadUtil.sleep(5000L);
            // Counts enabled machines with this ip that either have a non-empty agent code or
            // carry the main-node machine name; exactly one row counts as registered.
            String checkSql = "select count(*)\n" +
                    "from MACHINE_INFO mi\n" +
                    "         left join monitoragent ma on mi.ip = ma.ip\n" +
                    "where mi.enable = 1\n" +
                    "  and mi.ip=?\n" +
                    "  and (ma.code != '' or mi.machine_name = '运维平台主节点')";
            // Bound ip parameter; the Integer result is unboxed for the comparison below.
            int count = (int) jdbcTemplate.queryForObject(checkSql, new Object[]{ip}, Integer.class);
            if (count == 1) {
                success = true;
                SendWsProcessor.getInstance().sendWebsocket(targetPage,dataType,WebsocetRsStatus.SUCCESS,"代理已成功注册到主程序。");
                break;
            } else {
                SendWsProcessor.getInstance().sendWebsocket(targetPage,dataType,WebsocetRsStatus.SUCCESS,"启动代理服务成功!正在等待代理注册到主程序，请稍等...");
            }
        }
        SendWsProcessor.getInstance().sendWebsocket(targetPage,dataType,WebsocetRsStatus.SUCCESS,"代理已注册到主程序！正在等待主程序与代理建立连接，请稍等...");

        if (success) {
            // Entered only after the database showed registration; otherwise the method falls
            // through to the failure result.
            for (int i = 0; i < 60; i++) {
                ThreadUtil.sleep(5000L);
                Map<String, Object> rq = new HashMap<>();
                rq.put("test","yes");
                // Posts {"test":"yes"} to the agent's robotHttpHealth interface at the target ip;
                // a null or empty response simply leads to the next poll.
                String response = HttpClient.doPostSecurity("robotHttpHealth", "e-monitor-robot-e10", ip, rq, 30*60*1000, 5000*3);
                if (response != null && response.length() > 0) {
                    JSONObject jsonObject = JSON.parseObject(response);
                    Integer status = jsonObject.getInteger("status");
                    String data = jsonObject.getString("data");
                    if (status != null) {
                        // Connection counts as established only when status is present and
                        // non-zero and data is exactly "yes".
                        if (status != 0 && data != null && data.equals("yes")) {
                            success = true;
                            SendWsProcessor.getInstance().sendWebsocket(targetPage,dataType,WebsocetRsStatus.SUCCESS,"主节点访问代理正常，已成功建立连接!");
                            return success;
                        }
                    }
                }
                SendWsProcessor.getInstance().sendWebsocket(targetPage,dataType,WebsocetRsStatus.SUCCESS,"代理已注册到主程序！正在等待主程序与代理建立连接，请稍等...");
            }
        }
        // Reached when either phase uses up its 60 polls without success.
        success = false;
        SendWsProcessor.getInstance().sendWebsocket(targetPage,dataType,WebsocetRsStatus.SUCCESS,"代理注册失败！");
        return success;
    }

    // Lombok generates the builder, both constructors, getters and setters; windowsCreateServer
    // fills it through the builder.
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    private static class WindowsCreateServerRs{
        private boolean success;
        private String msg;
        /**
         * Install folder name "{ip}-robot-install", also the base name of the download zip.
         */
        private String packetName;
        private String ip;
        private String url;
    }

    /**
     * 当创建多个服务器时，需要串行进行
     */
    public synchronized boolean prepareInstallPacket(String robotIp,File file) {
        // All steps share the netty and robot property files, so concurrent calls for different
        // ips would mix each other's values; the synchronized method keeps them in sequence.
        try {
            // 写入主节点地址
            PropUtil.writeProperties(nettyProp,"server.tpc.address", IPUtil.formatIp(AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE()));
            // netty.machineKey
            PropUtil.writeProperties(robotProp,"weaver.monitor.robot.machine.key", SystemSetting.getProperty("machine.key"));
            // Each call overwrites the target ip, which is why the packing below must follow in
            // the same locked call.
            PropUtil.writeProperties(robotProp,"weaver.monitor.robot.ip", robotIp);
            List<String> realIps = IPUtil.getInnerIps();
            // With more than one inner ip all of them are written joined by commas (formatted
            // first under IPv6); with one or none the key is removed, so a list left by an earlier
            // call does not carry over.
            if (realIps.size() > 1) {
                if (IPUtil.useIpv6()) {
                    realIps = realIps.stream().map(IPUtil::formatIp).collect(Collectors.toList());
                }
                PropUtil.writeProperties(robotProp,"weaver.monitor.robot.master.ips", String.join(",",realIps));
            } else {
                // master.ips
                if (PropUtil.getProperties(robotProp,"weaver.monitor.robot.master.ips") != null) {
                    PropUtil.remove(robotProp,"weaver.monitor.robot.master.ips");
                }
            }
            // 写入压缩包
            ZipFile zipFile = new ZipFile(file);
            ZipParameters parameters = new ZipParameters();
            parameters.setRootFolderNameInZip("app" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator);
            zipFile.addFile(new File(nettyProp), parameters);
            ZipParameters parameters1 = new ZipParameters();
            parameters1.setRootFolderNameInZip("app" + File.separator + "conf" + File.separator);
            zipFile.addFile(new File(robotProp), parameters1);
            return false;
        } catch (Exception e) {
            // Any exception, from the property writes or from zipping, is reported only as true
            // (failure); the cause is not kept.
            return true;
        }
    }

    // Returns true when the host cannot be reached within 1500 ms or when resolution or probing
    // throws, and false when it is reachable.
    public boolean testConnect(String ip) {
        try {
            boolean isonline = false;
            InetAddress ia = InetAddress.getByName(ip);
            // InetAddress.isReachable tries ICMP echo or a TCP echo-port connection, depending on
            // privileges, within the given timeout.
            isonline = ia.isReachable(1500);
            return !isonline;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }
}
