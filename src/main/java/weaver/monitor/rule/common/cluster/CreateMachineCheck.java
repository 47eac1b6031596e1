/*
 * Checks one candidate server before it is added to the monitoring platform and returns a result
 * map with `checkStatus` and either `reason` or `checkList`. `CreateSingleMachineCheck` validates
 * the request fields and then works through the server. On Linux it rewrites the connection hosts
 * through `CreateServerService` and tests SSH. When Ansible is not used, it also prepares the
 * install directory and checks for unzip. It then calls `checkRobot2MasterConn`, which on CentOS
 * masters points the target's yum repository at this node. The method stops at the first failure,
 * and `parseSSHFailedReason` turns SSH errors into HTML advice.
 */
package weaver.monitor.rule.common.cluster;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.config.ThreadPoolTaskConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.entity.MachineCheckInfo;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.UtilShell;

public class CreateMachineCheck {
    private static final Logger logger = Logger.getLogger(CreateMachineCheck.class);
    /**
     * Shared executor, filled by the static block or lazily by `initThreadPollTaskExecutor`; it
     * stays null if the Spring lookup fails and the lazy method is never called.
     */
    private static ThreadPoolTaskExecutor threadPoolTaskExecutor = null;
    private static String HOSTS_MASTER_TITLE = "[emonitormaster]";
    /**
     * Builds a fallback pool with 20 core threads, 200 max threads and a 100000-task queue, only
     * while no executor exists; `synchronized` on the class keeps two callers from each creating
     * one.
     */
    static synchronized void initThreadPollTaskExecutor() {
        if(threadPoolTaskExecutor == null){
            ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
            taskExecutor.setCorePoolSize(20);
            taskExecutor.setMaxPoolSize(200);
            taskExecutor.setQueueCapacity(100000);
            taskExecutor.initialize();
            threadPoolTaskExecutor = taskExecutor;
        }

    }
    static{
        // Starts a Spring context from `ThreadPoolTaskConfig` and takes the executor bean named
        // "normal"; any exception is only printed, so class loading still succeeds.
        try {
            AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ThreadPoolTaskConfig.class);
            threadPoolTaskExecutor = (ThreadPoolTaskExecutor) context.getBean("normal");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    static CountDownLatch latch = null;
    /**
     * Reads `serverName`, `ip`, `port`, `account`, `pass`, `type`, `path` and `targetPage` from
     * the request body, runs the checks in a fixed order and returns the same map, with
     * `checkStatus` false and a `reason` at the first failed step.
     */
    public Object CreateSingleMachineCheck(Map<String, Object> requestBody, String token) {
        String serverName = (String) requestBody.get("serverName");
        String ip = (String) requestBody.get("ip");
        // Converting through `+ ""` accepts a port sent as a number or a string, so 22 and "22"
        // both give 22; a non-numeric value such as "ssh" makes `parseInt` throw.
        Integer port = requestBody.get("port") == null ? null : Integer.valueOf(Integer.parseInt(requestBody.get("port") + ""));
        String account = (String) requestBody.get("account");
        String password = (String) requestBody.get("pass");
        String machineType = (String) requestBody.get("type");
        String path = (String) requestBody.get("path");
        String targetPage = (String) requestBody.get("targetPage");
        CreateServerService createServerService = new CreateServerService();
        Map<String, Object> map = new HashMap<>();
        //判断是否是127.0.0.1的ip
        if (MachineInfoManager.getInstance().getLocalMachine().getIp().equals("127.0.0.1")){
            map.put("checkStatus", false);
            map.put("reason", "运维平台主节点ip为127.0.0.1，原部署环境可能是单体单机，如果需要添加服务器，请先按以下步骤操作后再添加：</br>" +
                    "1. 请先点击右上角【系统】>【服务器IP地址变更】。" +
                    "2. 将ip地址为127.0.0.1改为真实的服务器内网ip。" +
                    "3. 将\"服务器连接用户或密码是否变更\"选为【否】，确定后再移至此处添加服务器。");
            return map;
        }
        //验证信息合法性
        if(StringUtils.isBlank(machineType)) {
            // A blank type falls back to the OS this platform runs on, so a Linux master treats
            // untyped entries as Linux.
            machineType = SystemUtils.IS_OS_WINDOWS ? "Windows" : "Linux";
        }
        // Only non-Windows entries get the path, name-length and port checks; Windows entries go
        // straight to the IP checks.
        if(!machineType.equalsIgnoreCase("windows")) { //如果类型不等于windows，则走linux流程
            // 定义正则表达式
            String regex = "^[a-zA-Z0-9/]+$";
            // 编译正则表达式
            Pattern pattern = Pattern.compile(regex);
            // 判断路径是否只由字母、数字和/组成
            boolean containsSpecialCharacters = pattern.matcher(path).matches();

            // The whole path must match letters, digits and '/', so "/opt/weaver" passes while
            // "/opt/my app" (space) or "/opt/weaver_1" (underscore) are rejected.
            if (!containsSpecialCharacters) {
                map.put("checkStatus", false);
                map.put("reason", "安装路径不得包含中文特殊字符或空格");
                return map;
            }
            if (serverName != null && serverName.length() > 100) {
                map.put("checkStatus", false);
                map.put("reason", "服务器名称不得超过100个字符,请检查导入数据");
                return map;
            }
            // `port` may be null here, in which case the string "null" is handed to
            // `IPUtil.isPort`.
            if(!IPUtil.isPort(String.valueOf(port))){
                map.put("checkStatus", false);
                map.put("reason", port+":端口不合法(1-65535)");
                return map;
            }
        }
        if(!IPUtil.isIp(ip, false)){
            map.put("checkStatus", false);
            map.put("reason", ip+":ip不合法");
            return map;
        }
        if("127.0.0.1".equals(ip.trim())){
            map.put("checkStatus", false);
            map.put("reason", "127.0.0.1无法创建，请使用内网ip");
            return map;
        }
        // Wraps only when neither bracket is present, e.g. fe80::1 becomes [fe80::1]; the
        // bracketed form is what every later remote call receives.
        if(IPUtil.useIpv6() && !ip.startsWith("[") && !ip.endsWith("]")){
            ip = "[" + ip + "]";//ipv6情况下，格式化为ssh支持的格式，如果已经带上了[ ]，则不处理
        }
        boolean success = false;
        if(machineType.equalsIgnoreCase("windows")) {
            // 由于类型为Windows,以下检测仅检测连通性
            CreateServerWindowsService createServerWindowsService = new CreateServerWindowsService();
            // For Windows this connectivity test is the whole check; a true result from
            // `testConnect` returns the failure reason, otherwise success with a null `checkList`.
            if (createServerWindowsService.testConnect(ip)) {
                map.put("checkStatus", false);
                map.put("reason", "服务器网络链接检测失败!请检查网络!如有疑问请咨询运维平台-王磊");
                return map;
            }else {
                map.put("checkStatus", true);
                map.put("checkList", null);
                return map;
            }
        }
        // A true result from `IPUtil.decideIp` rejects the IP as already created, before any file
        // or remote work happens.
        if (IPUtil.decideIp(ip)) {//判断当前创建节点的ip是否正在使用
            map.put("checkStatus", false);
            map.put("reason", ip + "本机服务器已创建，无需再次导入");
            return map;
        }
        // The hosts text is built from the credentials first. The backup then runs before
        // `opServer` writes it, so the connection hosts file is saved before it changes.
        List<String> hostsTxtList = createServerService.buildHostsTxt(ip, port + "", account, password);
        if (createServerService.backup()) {
            map.put("checkStatus", false);
            map.put("reason", "备份文件失败");
            return map;
        }
        if (createServerService.opServer(ip, hostsTxtList)) {
            map.put("checkStatus", false);
            map.put("reason", "服务器信息写入connection_hosts失败");
            return map;
        }
        // Closes whatever `XcShellUtils` holds for this IP before the SSH test, so the test runs
        // against the hosts entry just written.
        XcShellUtils.close(ip);
        //检测前先测试ssh连接
        CreateServerService.AnsibleRs ansibleRs = createServerService.testConnect(ip);
        // A failed SSH test ends the check; the reason text comes from `parseSSHFailedReason`,
        // keyed on the SSH error message.
        if (ansibleRs.isFailed()) {
            map.put("checkStatus", false);
            String reason = parseSSHFailedReason(ip, ansibleRs, token);
            map.put("reason", reason);
            return map;
        }
        //检测离线部署所需条件
        if (!PlatformConfigHelper.withAnsible) {
            // Root can create any directory, so directory preparation is checked only for other
            // accounts.
            if(!StringUtils.equalsIgnoreCase(account, "root")) {
                // `new File(path).getName()` takes the last path element, so "/opt" becomes
                // "/opt/weaver" while "/data/weaver" is kept as is.
                if (!XcShellUtils.withPermission(ip, path) && !new File(path).getName().equals("weaver")) {
                    // 非root账号创建子目录而不是直接创建path目录
                    path = Paths.get(path, "weaver").toString();
                    InstallConfigConstant.putVaue("notRootCreateNewDir_" + ip + "_" + targetPage, 1 + "");
                }
                //重点检测，要安装的服务器，如果解压zip的话，需要以root建好目录
                XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "mkdir " + path, "mkdir weaver");
                // mkdir fails both when the directory exists and when the account lacks rights.
                // This branch tells the two apart by checking existence, then permission.
                if (!result.isSuccess()) {
                    if (new File(path).getName().equals("weaver") && XcShellUtils.isRemoteFileExist(ip, path)) {
                        // An existing weaver directory the account can already use counts as
                        // prepared, and the check continues.
                        if (XcShellUtils.withPermission(ip, path)) {//原路径已经有weaver目录，且有权限，则跳过
                            //目录已创建则略过
                        } else {
                            //没权限
                            StringBuilder sb = new StringBuilder(path + "没有权限，请先在" + ip + "服务器上，用root用户，给weaver目录赋权。<br>");
                            sb.append("具体操作步骤：<br>");
                            sb.append("1.先切换root用户，或使用sudo执行以下命令。执行完成后，点击重试！<br>");
                            sb.append("2.sudo chmod -R 755 ").append(path).append("<br>");
                            sb.append("3.sudo chown -R ").append(account).append(":").append(account).append(" ").append(path).append("<br>");
                            map.put("checkStatus", false);
                            map.put("reason", sb.toString());
                            return map;
                        }
                    } else {
                        // Covers a path not ending in weaver, or a weaver directory that does not
                        // exist remotely; the reason gives the mkdir, chmod and chown commands to
                        // run as root.
                        StringBuilder sb = new StringBuilder("请先在" + ip + "服务器上，用root用户，创建" + path + "目录并赋权。<br>");
                        sb.append("具体操作步骤：<br>");
                        sb.append("1.先切换root用户，或使用sudo执行以下命令。执行完成后，点击重试！<br>");
                        sb.append("2.sudo mkdir -p ").append(path).append("<br>");
                        sb.append("3.sudo chmod -R 755 ").append(path).append("<br>");
                        sb.append("4.sudo chown -R ").append(account).append(":").append(account).append(" ").append(path).append("<br>");
                        map.put("checkStatus", false);
                        map.put("reason", sb.toString());
                        return map;
                    }
                }
            }
            //解压zip检查
            XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "unzip -v", "xc_robot");
            // Runs `unzip -v` remotely for every account, root included, because offline
            // deployment unpacks zip files on the target.
            if (!result.isSuccess()) {
                map.put("checkStatus", false);
                map.put("reason", "请先在" + ip + "服务器上安装unzip命令!");
                return map;
            }
        }
        //检测代理节点到主节点9081端口的连通性并配置yum源
        Map<String, Object> map1 = checkRobot2MasterConn(ip, map);
        // A non-null result is the same map already set to failure by `checkRobot2MasterConn`;
        // null means continue.
        if (map1 != null) {
            return map1;
        }

        List<MachineCheckInfo> machineCheckInfos = new ArrayList<>();
        MachineCheckInfo machineCheckInfo = new MachineCheckInfo();
        machineCheckInfo.setIp(ip);
        machineCheckInfo.setPort(port);
        machineCheckInfo.setPassword(password);
        machineCheckInfo.setAccount(account);
        machineCheckInfos.add(machineCheckInfo);
        // Reuses the generic pre-check with a one-element list built from this request, and passes
        // its `checkList` back with `checkStatus` true.
        Map<String, Object> resultMap = new CreateServerService().preCheck(machineCheckInfos, targetPage, false, token);
        map.put("checkStatus", true);
        map.put("checkList", resultMap.get("checkList"));
        return map;
    }

    /**
     * Builds an HTML reason from the SSH test result. Without a message, only a short network hint
     * is returned.
     */
    public static String parseSSHFailedReason(String ip, CreateServerService.AnsibleRs ansibleRs, String token) {
        String reason ;
        if (ansibleRs.getMsg() != null) {
            String solution ;
            // Matching is case-insensitive and the first hit wins, in the order "connection
            // refused", "auth fail", "algorithm negotiation fail"; any other message gets generic
            // network advice.
            if (StringUtils.containsIgnoreCase(ansibleRs.getMsg(),"connection refused")) {
                solution= "</br>错误原因：这个错误发生在使用JSch库（Java Secure Channel）尝试建立SSH连接时被目标服务器拒绝。一般由以下原因导致" +
                        "</br>1. 错误的ip或端口号：前面步骤中填写的目标服务器ip或ssh端口号不正确" +
                        "</br>2. 防火墙阻止：服务器或网络防火墙阻止了SSH连接" +
                        "</br>3. 服务器不可达：网络问题导致无法访问目标服务器" +
                        "</br>4. SSH服务未运行：目标服务器上的SSH服务(sshd)没有启动" +
                        "</br>建议：" +
                        "</br>1. 在运维平台服务器上尝试ping要添加的服务器ip测试网络连通性。" +
                        "</br>2. 在运维平台服务器上尝试使用ssh连接要添加的服务器测试联通性。" +
                        "</br>测试如果无法连接，请咨询服务器运维人员介入排查。";
            } else if (StringUtils.containsIgnoreCase(ansibleRs.getMsg(),"auth fail")) {
                solution= "</br>错误原因：这个错误表示JSch库尝试SSH连接时认证失败。一般由以下原因导致" +
                        "</br>1. 前面步骤中填写的SSH用户名或密码不正确" +
                        "</br>2. 服务器ssh设置问题，如：ssh密钥不匹配；服务器SSH服务配置禁止密码认证；服务器上.ssh目录或authorized_keys文件权限设置不当等" +
                        "</br>3. 服务器防火墙或SELinux阻止了认证过程" +
                        "</br>4. 尝试登录的账户被锁定或禁用" +
                        "</br>建议：" +
                        "</br>检查填写的用户名密码是否正确，可在运维平台服务器上使用ssh命令测试。";

            } else if (StringUtils.containsIgnoreCase(ansibleRs.getMsg(),"algorithm negotiation fail")) {
                solution= "</br>错误原因：这个错误表示JSch库尝试SSH连接时加密算法不一致。一般由以下原因导致" +
                        "</br>1. 客户端和服务器的加密算法不匹配\n" +
                        "</br>2. JSch版本过旧不支持服务器要求的算法\n" +
                        "</br>3. 服务器SSH配置限制了可用的加密算法\n" +
                        "</br>4. 安全策略导致某些算法被禁用";

            } else {
                solution= "</br>建议：" +
                        "</br>1. 检查服务器防火墙是否关闭并禁用" +
                        "</br>2. 在运维平台服务器上尝试ping要添加的服务器ip测试网络连通性。" +
                        "</br>3. 在运维平台服务器上尝试使用ssh连接要添加的服务器测试连通性。" +
                        "</br>测试如果无法连接，请咨询服务器运维人员介入排查。";
            }
            // The raw SSH message is kept in the text ahead of the advice, so an unrecognised
            // error still shows what failed.
            reason = ip + "服务器网络链接检测失败!</br>错误信息：" + ansibleRs.getMsg()
                    + solution
                    + "</br>如有疑问请咨询运维平台-王磊";
        } else {
            reason = ip + "服务器网络链接检测失败!请检查网络!如有疑问请咨询运维平台-王磊";
        }
        return  reason;
    }

    /**
     * Returns null when the check passes or does not apply. Otherwise it writes the failure into
     * the caller's map and returns it.
     */
    private static Map<String,Object> checkRobot2MasterConn(String ip, Map<String, Object> map) {
        //xc环境不会使用
        File iosDir = new File(SystemSetting.getProperty("fileProxy.centos7","/os/iso"));
        // Applies only when this master runs on Linux outside XC mode and the ISO directory
        // (default /os/iso) has at least one entry.
        if (SystemUtils.IS_OS_LINUX && !PlatformConfigHelper.isXC() && iosDir.exists() && iosDir.listFiles()!=null && iosDir.listFiles().length>0) {
            // Reads the master's own /etc/os-release; the repo switch happens only when it
            // mentions centos.
            boolean isCentOS = FileUtil.readString(new File("/etc/os-release"),"utf-8").toLowerCase().contains("centos");
            if (isCentOS) {
                String opIp = null;
                // The choice of master IP depends on how many inner IPs this node has: several are
                // probed from the target, while one uses the configured intranet IP.
                List<String> localIps = IPUtil.getInnerIps();
                boolean success;
                //目标节点能否正常访问对应主控节点的9081端口（用于robot下载/fileProxy/centos7）
                if (localIps.size()>1) {
                    //多网卡按网络联通性来选ip
                    for (String localIp : localIps) {
                        // A new `CreateServerService` is made for each candidate IP; the remote
                        // shell runs on the target and probes this node's port 9081.
                        CreateServerService createServerService = new CreateServerService();
                        // Opens a TCP connection to `localIp:9081` from the target with a 5-second
                        // limit and prints the exit status, so "0" means the port was reached.
                        String shell = "timeout 5 bash -c \"echo > /dev/tcp/" + localIp + "/9081\";echo $?";
                        Map<String, Object> resultChmodMap = createServerService.remoteExeShellForShell(ip, shell, "checkLocalIp");
                        // A null or unsuccessful shell result aborts the whole check at once,
                        // without trying the remaining IPs.
                        if(resultChmodMap == null){
                            map.put("checkStatus", false);
                            map.put("reason", "多网卡检查主节点ip异常！");
                            return map;
                        }
                        boolean reuslt = (boolean)resultChmodMap.get("success");
                        if(!reuslt){
                            map.put("checkStatus", false);
                            map.put("reason", "多网卡检查主节点ip异常！");
                            return map;
                        }
                        // `msg` is the printed exit status; the first IP giving "0" is chosen and
                        // the loop stops, so IP order decides among reachable ones.
                        String msgCode = String.valueOf(resultChmodMap.get("msg"));
                        if ("0".equalsIgnoreCase(msgCode)){//目标节点能正常访问对应主控节点的9081端口（用于robot下载/fileProxy/centos7）
                            opIp = localIp;
                            break;
                        }
                    }
                    // No IP answered with 0, so the target cannot reach this node on 9081 and
                    // setup stops.
                    if (opIp==null) {
                        map.put("checkStatus", false);
                        map.put("reason", "代理节点" + ip + "未能连接到主节点9081端口，请检查服务器间网络连通性！如有疑问请咨询运维平台-王磊！");
                        return map;
                    }
                } else {
                    //单网卡使用ip_use配置的ip
                    opIp = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
                }
                String reposPath = SystemSetting.getProperty("yum.repo.path","/etc/yum.repos.d");
                // The backup name gets a `MMddHHmmss` suffix, e.g. /etc/yum.repos.d_bak0314093005,
                // so repeated runs do not reuse one backup directory.
                String reposBakPath = SystemSetting.getProperty("yum.repo.path.bak","/etc/yum.repos.d_bak") + TimeUtil.getFormartString(new Date(),"MMddHHmmss");
                // The move, mkdir and file write below only feed log lines; none of their results
                // stops the check or reaches the returned map.
                if(success = UtilShell.getInstance().remoteMvDir(ip,reposPath,reposBakPath)) {
                    logger.error(ip + "备份代理/etc/yum.repos.d目录失败!");
                }
                if(success = UtilShell.getInstance().remoteMkdir(ip,reposPath)) {
                    logger.error(ip + "创建代理/etc/yum.repos.d目录失败!");
                }
                String repoFileName = SystemSetting.getProperty("yum.repo.file","local.repo");
                // The repo file sits inside the recreated repo directory, by default
                // /etc/yum.repos.d/local.repo.
                String repoFilePath = new File(reposPath,repoFileName).getAbsolutePath();
                //写入指向主节点fileProxy的repo文件
                if(success = UtilShell.getInstance().remoteEchoToFile(ip,"[base]\n" +
                        "name=CentOS-$releasever - Base\n" +
                        "baseurl=http://"+opIp+":9081/fileProxy/centos7\n" +
                        "gpgcheck=1\n" +
                        "gpgkey=file:///etc/pki/rpm-gpg/RPM-GPG-KEY-CentOS-7",repoFilePath)) {
                    logger.error(ip + "创建新的repo文件失败!");
                }
            }
        }
        // Null means either the CentOS repo setup ran or the conditions did not apply.
        return null;
    }

    CopyOnWriteArrayList checkList = new CopyOnWriteArrayList();
}
