/*
 * Abstract base for middleware handlers in a monitoring platform that manages a master node and
 * robot nodes. It validates uploaded license data, installs and drives a systemd unit for the
 * monitor process, and builds shell command lines that call server.jar or E10Monitor.jar
 * subcommands locally or on remote hosts. It also resolves docker template files per server name
 * and collects license information. Subclasses supply middleware-specific paths and the license
 * parser (buildLicenseInfo), which the shared methods here call. Most branches first ask
 * MachineInfoManager whether an IP is the master, and read global switches from
 * PlatformConfigHelper, such as OnetoMany, the custom mid path and the Fwcn modes.
 */
package weaver.monitor.rule.common.middleware;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.middleware.pojo.LicenseDetail;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.ServerNameUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

public abstract class Middleware {
    private static final Logger log = LoggerFactory.getLogger(Middleware.class);

    /**
     * Root of the docker template tree; it already ends with a separator, so child folder names
     * can be appended directly.
     */
    public static final String XC_DOCKER = InstallConstant.PACKAGE_PATH + "xc_docker" + File.separator;

    /**
     * 校验授权，默认不做校验
     *
     * @param ip   启动中间件的ip
     * @param path
     * @return
     */
    public String checkLicense(String ip, String path) {
        // An empty string is this class's "no problem" result, the same convention
        // checkLicenseExpiryDate and checkLicenseDetail use; the default skips validation and
        // subclasses return a message when a license is rejected.
        return "";
    }

    /**
     * 对过期时间进行校验
     *
     * @param expiryDate
     * @return
     */

    public String checkLicenseExpiryDate(String expiryDate) {
        // A blank value or the literal "err" means the expiry could not be read, so the license is
        // rejected before any date parsing.
        if (StringUtils.isBlank(expiryDate) || StringUtils.equals("err", expiryDate)) {
            return "无法获取当前授权过期时间，请查看授权是否合法!";
        }

        // The three sentinels "-1", "never" and "永久" mean the license has no expiry, so the date
        // comparison is skipped and the license passes.
        if (!StringUtils.equals("-1", expiryDate) && !StringUtils.equals("never", expiryDate) && !StringUtils.equals("永久", expiryDate)) {
            // isAfter is strict, so an expiry equal to today's date is already rejected; only a
            // date from tomorrow onward passes.
            if (!XcUtils.formatLocalDate(expiryDate).isAfter(LocalDate.now())) {
                return "当前上传的授权已过期（到期时间" + expiryDate + "），请换一个授权提交!";
            }
        }
        return "";
    }

    public String checkLicenseDetail(String ip, LicenseDetail licenseDetail) {
        String expiryDate = licenseDetail.getExpiryDate();
        String bindIp = licenseDetail.getBindIp();
        if (StringUtils.isBlank(ip) && StringUtils.isNotBlank(bindIp)) {
            return "当前上传的授权为绑定ip:" + bindIp + " 的授权，请按单个服务器单个上传!";
        }
        if (StringUtils.isNotBlank(bindIp) && StringUtils.isNotBlank(ip) && !StringUtils.equals(bindIp, ip)) {
            return "当前上传的授权绑定节点ip:" + bindIp + ",请换为绑定" + ip + "的授权上传!";
        }

        return checkLicenseExpiryDate(expiryDate);
    }

    /**
     * Fills the unit template for this node and hands it to the content overload of
     * SaveServiceFile under the name emonitor.service, which start/stop/restartByService use. It
     * returns false only when the template is empty; later failures in writing, sending or
     * enabling are not reflected in the result. The machine info for ip must be registered,
     * because its monitor dir is read without a null check.
     */
    public boolean sendServiceFile(String ip) {
        String serviceFileTemplate = getServiceFileTemplate();
        if (StringUtils.isEmpty(serviceFileTemplate)) {
            LogUtil.writeLog("emonitorService", "", ip + "读取自启动模板文件失败");
            return false;
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        // The master points the unit at the platform's start/restart/stop scripts under
        // monitorMidPath. A robot points it at robotstart.sh and robotstop.sh in its own monitor
        // dir and gets an empty ExecReload, because no restart script is used for robots.
        boolean master = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);

        String masterStartSh = Paths.get(PlatformConfigHelper.monitorMidPath + "/startMonitor.sh").toString();
        String masterReStartSh = Paths.get(PlatformConfigHelper.monitorMidPath + "/restartMonitor.sh").toString();
        String masterStopSh = Paths.get(PlatformConfigHelper.monitorMidPath + "/stopMonitor.sh").toString();
        String robotStartSh = Paths.get(machineInfo.getMonitorDir() + "/robotstart.sh").toString();
        String robotStopSh = Paths.get(machineInfo.getMonitorDir() + "/robotstop.sh").toString();
        // A null pid path is turned into an empty string so that String.replace does not receive a
        // null replacement.
        String monitorPidPath = getMonitorPidPath(ip);
        String user = XcShellUtils.whoAmI(ip);
        // The same whoAmI result fills both User and Group, so the service runs under the remote
        // login user and a group of the same name.
        serviceFileTemplate = serviceFileTemplate.replace("{jdkPath}", PlatformConfigHelper.jdkPath)
                .replace("{startShPath}", master ? masterStartSh : robotStartSh)
                .replace("{reStartShPath}", master ? masterReStartSh : "")
                .replace("{stopShPath}", master ? masterStopSh : robotStopSh)
                .replace("{pidPath}", monitorPidPath == null ? "" : monitorPidPath)
                .replace("{user}", user)
                .replace("{Group}", user);

        SaveServiceFile(machineInfo, serviceFileTemplate, "emonitor.service");
        return true;
    }

    /**
     * Variant that takes an existing unit file at path instead of generated content. It copies
     * that file into the per-IP staging dir with a local cp, sends the file at path itself to
     * /etc/systemd/system, reloads systemd and enables the service as root. It then records both
     * commands in the staging dir's E10.properties. Failures are only printed or logged, and the
     * method carries on.
     */
    public void SaveServiceFile(String path, MachineInfo machineInfo, String servicename) {
        String ip = machineInfo.getIp();
        String tmpFileDir = InstallConstant.PACKAGE_PATH + "self_start_script/" + ip;
        String E10path = tmpFileDir + "/E10.properties";
        Properties props = new Properties();
        // The staging dir is per IP, so several nodes can be prepared side by side without
        // overwriting each other's unit files or E10.properties.
        if (!new File(tmpFileDir).exists()) {
            new File(tmpFileDir).mkdirs();
        }
        try {
            XcShellUtils.doLinuxShell("cp " + path + "  " + tmpFileDir);
            File e10pathfile = new File(E10path);
            // E10.properties must exist before the load below; on first use an empty file is
            // created, so the load starts from no entries.
            if (!e10pathfile.exists()) {
                e10pathfile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.writeLog("SelfService", "", ip + "生成服务自启动模板文件失败" + XcUtils.getExceptionString(e));
        }
        // 发送到 /etc/systemd/system 目录下
        XcShellUtils.sendFileToRemoteRootDir(ip, path, "/etc/systemd/system");
        // 刷新服务
        XcShellUtils.doLinuxShellRemote_Root(ip, "systemctl daemon-reload", "self_start");
        // 设置服务自启动
        XcShellUtils.doLinuxShellRemote_Root(ip, " systemctl enable " + servicename, "self_start");

        // Runs after the remote reload and enable, and records the commands that were issued. The
        // whole Properties file is read and then rewritten. The key equal to the service name
        // holds its enable command, and the single "daemon" key holds the reload command. Calling
        // again for the same service overwrites the same keys, so entries never duplicate.
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(E10path))) {
            props.load(bis);
            props.put(servicename, "systemctl enable " + servicename);
            props.put("daemon", "systemctl daemon-reload");
            // The writer is opened only after load has consumed the file; opening it truncates
            // E10.properties, and store writes back every entry, including ones from other
            // services.
            FileWriter fWriter = new FileWriter(E10path);
            props.store(fWriter, "");
            fWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On the master the staging dir stays local. A robot gets the whole staging dir copied
        // into package/self_start_script under its monitor dir, so it holds the unit file and
        // E10.properties as well.
        boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
        if (!isMaster) {
            String dest = machineInfo.getMonitorDir() + "/package/self_start_script";
            XcShellUtils.sendFileRemoteWithResult(ip, tmpFileDir, dest, "self_start");
        }
    }

    /**
     * Overload used by sendServiceFile: it writes Content to a file named servicename inside the
     * per-IP staging dir and sends that staged file to /etc/systemd/system. After that it follows
     * the same reload, enable, E10.properties and robot-copy steps as the path overload.
     */
    public void SaveServiceFile(MachineInfo machineInfo, String Content, String servicename) {
        String ip = machineInfo.getIp();
        String tmpFileDir = InstallConstant.PACKAGE_PATH + "self_start_script/" + ip;
        String E10path = tmpFileDir + "/E10.properties";
        String tmpFilePath = tmpFileDir + File.separator + servicename;
        Properties props = new Properties();

        if (!new File(tmpFileDir).exists()) {
            new File(tmpFileDir).mkdirs();
        }
        try {
            // The unit file is written before E10.properties is created. If writing fails, the
            // catch below only logs it, and the send step still runs with whatever file exists at
            // tmpFilePath.
            XcUtils.writeContent2File(tmpFilePath, Content);
            //修改E10文件 操作自启动

            File e10pathfile = new File(E10path);
            if (!e10pathfile.exists()) {
                e10pathfile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.writeLog("SelfService", "", ip + "生成服务自启动模板文件失败" + XcUtils.getExceptionString(e));
        }
        // 发送到 /etc/systemd/system 目录下
        XcShellUtils.sendFileToRemoteRootDir(ip, tmpFilePath, "/etc/systemd/system");
        // 刷新服务
        XcShellUtils.doLinuxShellRemote_Root(ip, "systemctl daemon-reload", "self_start");
        // 设置服务自启动
        XcShellUtils.doLinuxShellRemote_Root(ip, " systemctl enable " + servicename, "self_start");

        // Same bookkeeping as the path overload: after load, the service-name key and the "daemon"
        // key are overwritten and the whole file is stored again.
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(E10path))) {
            props.load(bis);
            props.put(servicename, "systemctl enable " + servicename);
            props.put("daemon", "systemctl daemon-reload");
            FileWriter fWriter = new FileWriter(E10path);
            props.store(fWriter, "");
            fWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
        if (!isMaster) {
            String dest = machineInfo.getMonitorDir() + "/package/self_start_script";
            XcShellUtils.sendFileRemoteWithResult(ip, tmpFileDir, dest, "self_start");
        }
    }


    /**
     * Unit template whose brace placeholders are replaced by sendServiceFile. Type=forking tells
     * systemd the start script launches the JVM in the background and exits. The Limit* and Tasks*
     * lines lift systemd's resource caps, so the monitor is not limited by the unit's defaults.
     */
    public String getServiceFileTemplate() {
        return "[Unit]\n" +
                "Description=emonitor\n" +
                "After=network.target\n" +
                "\n" +
                "[Service]\n" +
                "Type=forking\n" +
                "Environment=\"JAVA_HOME={jdkPath}\"\n" +
                "User={user}\n" +
                "Group={Group}\n" +
                "\n" +
                "# file size\n" +
                "LimitFSIZE=infinity\n" +
                "# cpu time\n" +
                "LimitCPU=infinity\n" +
                "# virtual memory size\n" +
                "LimitAS=infinity\n" +
                "# open files\n" +
                "LimitNOFILE=65535\n" +
                "# processes/threads\n" +
                "LimitNPROC=65535\n" +
                "# locked memory\n" +
                "LimitMEMLOCK=infinity\n" +
                "# total threads (user+kernel)\n" +
                "TasksMax=infinity\n" +
                "TasksAccounting=false\n" +
                "\n" +
                "ExecStart={startShPath}\n" +
                "ExecReload={reStartShPath}\n" +
                "ExecStop={stopShPath}\n" +
                "PrivateTmp=true\n" +
                "\n" +
                "[Install]\n" +
                "WantedBy=multi-user.target";
    }

    /**
     * Runs as root on the target host and returns the command output; the unit name must match the
     * emonitor.service file written by sendServiceFile.
     */
    public String startByService(String ip) {
        return XcShellUtils.doLinuxShellRemote_Root(ip, "systemctl start emonitor.service");
    }

    public String stopByService(String ip) {
        return XcShellUtils.doLinuxShellRemote_Root(ip, "systemctl stop emonitor.service");
    }

    public String restartByService(String ip) {
        return XcShellUtils.doLinuxShellRemote_Root(ip, "systemctl restart emonitor.service");
    }

    /**
     * monitor的pid
     *
     * @param ip
     * @return 对应启动或者服务配置文件路径
     */
    public String getMonitorPidPath(String ip) {
        // Default returns an empty pid path; sendServiceFile substitutes whatever a subclass
        // returns here.
        return "";
    }

    public String getRobotPkgName() {
        return "";
    }

    /**
     * First argument placed after "server.jar" in the service commands built below. It comes from
     * the services middleware type, while getrobotCmdSignal uses the robot middleware type and
     * feeds startRobot.
     */
    protected static String getCmdSignal() {
        return PlatformConfigHelper.ServicesMidTypeEnum.getCmdSignal();
    }

    protected static String getrobotCmdSignal() {
        return PlatformConfigHelper.robotmidTypeEnum.getCmdSignal();
    }

    /**
     * These commands are relative to the monitor dir, so callers prefix them with "cd
     * <monitorDir>;".
     */
    protected static String getRobotStartSh() {
        return "java -jar server.jar robot start";
    }

    protected static String getRobotStopSh() {
        return "java -jar server.jar robot stop";
    }

    protected static String getServerStartSh() {
        return "java -jar server.jar services start";
    }

    /**
     * monitorDir已包含片段时直接返回，否则拼接片段
     *
     * @param fragment 目录片段
     * @return
     */
    public String getRobotDomainPath(String monitorDir, String fragment) {
        // contains matches the fragment anywhere in the path. For example, monitorDir
        // "/opt/mon/domain1" with fragment "/domain1" is returned unchanged, while "/opt/mon" with
        // "/domain1" becomes the absolute "/opt/mon/domain1". The fragment is appended without a
        // separator, so it must carry its own leading one.
        if (monitorDir.contains(fragment)) {
            return monitorDir;
        } else {
            return new File(monitorDir + fragment).getAbsolutePath();
        }
    }

    /**
     * Stops the robot, waits three seconds, then starts it. Only the start command's success
     * decides the result, and the stop output is ignored. "|tail -1" keeps only the last output
     * line of each command. An interrupt during the wait is printed, and the start still runs.
     */
    public boolean restartRobot(String ip) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        String monitorDir = machineInfo.getMonitorDir();

        String chmodCommond = "";
        chmodCommond = "cd " + monitorDir + ";" + getRobotStopSh() + "|tail -1";

        XcShellUtils.doLinuxShellRemote(ip, chmodCommond);
        try {
            TimeUnit.SECONDS.sleep(3L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + monitorDir + ";" + getRobotStartSh() + "|tail -1");
        return result.isSuccess();
    }

    public void restartEmonitor() {
        // nohup with "&" and output sent to /dev/null detaches the restart script, so this returns
        // at once and reports nothing about the restart.
        XcShellUtils.doLinuxShellLocal("nohup >/dev/null 2>&1 " + PlatformConfigHelper.monitorMidPath + "restartMonitor.sh &");
    }

    public String getRobotDomainPath(String midPath) {
        // Single-argument overload with an empty default; it does not delegate to the two-argument
        // version.
        return "";
    }

    /**
     * Local license file path; prepareInstallPacket obtains it through MiddlewareContext and zips
     * it into the install package.
     */
    public abstract String getLicensePath();

    public abstract String getLicensePathByIp(String ip);

    /**
     * 获取ip对应的授权信息
     *
     * @param ip
     * @return
     */
    public LicenseInfo getMidLicenseInfo(String ip) {
        // An IP that MachineInfoManager does not know yields null rather than an empty
        // LicenseInfo.
        MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (machineInfoByIp == null) return null;

        LicenseInfo licenseInfo = new LicenseInfo();
        licenseInfo.setIp(ip);
        licenseInfo.setMidType(PlatformConfigHelper.midTypeEnum.getdisplayname());

        String midPath = "";
        // In robot Fwcn mode the license sits with the micro services. When no micro-service path
        // can be derived, a placeholder entry (DEFAULT, "-", 永久) is returned instead of calling
        // the subclass parser.
        if (PlatformConfigHelper.isRobotFwcn()) {
            // 取微服务的授权路径
            midPath = getE10MicroLicensePath(ip);
            if (StringUtils.isBlank(midPath)) {
                licenseInfo.setMidType("DEFAULT");
                licenseInfo.setCustomerName("-");
                licenseInfo.setExpiryDate("永久");
                return licenseInfo;
            }
        } else {
            // 主控取平台中间件路径，代理取代理目录
            midPath = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip) ? PlatformConfigHelper.monitorMidPath : machineInfoByIp.getMonitorDir();
        }
        // The subclass fills the remaining fields by parsing the license found under midPath.
        buildLicenseInfo(ip, licenseInfo, midPath);
        return licenseInfo;
    }

    /**
     * 解析授权信息,licenseInfo是需要返回的内容，方法通过解析midPath把licenseInfo的属性补充完整
     *
     * @param licenseInfo
     * @param midPath
     */
    public abstract void buildLicenseInfo(String ip, LicenseInfo licenseInfo, String midPath);

    /**
     * Default returns null; subclasses that parse license text into a LicenseDetail override it,
     * and checkLicenseDetail dereferences the result.
     */
    public LicenseDetail buildLicenseDetail(String licence) {
        return null;
    }

    /**
     * 获取多个中间件授权信息
     *
     * @param ip
     * @return
     */
    public List<LicenseInfo> getMidLicenseInfoList(String ip) {
        // Builds one entry for the node's own role (master or robot) and optionally a second one
        // for E10 micro services on the same IP. It returns null for an unknown IP and otherwise a
        // list of one or two items.
        MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (machineInfoByIp == null) return null;
        // 新建集合，返回信息
        List<LicenseInfo> licenseInfos = new ArrayList<>();
        boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
        // 主控节点
        if (isMaster) {
            if (PlatformConfigHelper.isFwcn()) {
                LicenseInfo licenseInfo_master = new LicenseInfo();
                licenseInfo_master.setIp(ip);
                licenseInfo_master.setMidType(PlatformConfigHelper.midTypeEnum.getdisplayname());
                licenseInfo_master.setLicenseType("运维平台中间件授权");
                // In Fwcn mode the master entry ends with mid type DEFAULT, customer "-" and
                // expiry 永久; no license file is parsed.
                licenseInfo_master.setMidType("DEFAULT");
                licenseInfo_master.setCustomerName("-");
                licenseInfo_master.setExpiryDate("永久");
                licenseInfos.add(licenseInfo_master);
            } else {
                LicenseInfo licenseInfo_master = new LicenseInfo();
                licenseInfo_master.setIp(ip);
                licenseInfo_master.setMidType(PlatformConfigHelper.midTypeEnum.getdisplayname());
                licenseInfo_master.setLicenseType("运维平台中间件授权");
                String midPath = PlatformConfigHelper.monitorMidPath;
                buildLicenseInfo(ip, licenseInfo_master, midPath);
                licenseInfos.add(licenseInfo_master);
            }
            // 代理节点
        } else {
            if (PlatformConfigHelper.isRobotFwcn()) {
                LicenseInfo licenseInfo_robot = new LicenseInfo();
                licenseInfo_robot.setIp(ip);
                licenseInfo_robot.setMidType(PlatformConfigHelper.robotmidTypeEnum.getdisplayname());
                licenseInfo_robot.setLicenseType("代理授权");
                licenseInfo_robot.setMidType("DEFAULT");
                licenseInfo_robot.setCustomerName("-");
                licenseInfo_robot.setExpiryDate("永久");
                licenseInfos.add(licenseInfo_robot);
            } else {
                LicenseInfo licenseInfo_robot = new LicenseInfo();
                licenseInfo_robot.setIp(ip);
                licenseInfo_robot.setMidType(PlatformConfigHelper.robotmidTypeEnum.getdisplayname());
                licenseInfo_robot.setLicenseType("代理中间件授权");
                // Robot licenses are parsed by the robot middleware instance from
                // MiddlewareContext, not by this instance, and are read from the robot's monitor
                // dir.
                MiddlewareContext.robotmiddleware.buildLicenseInfo(ip, licenseInfo_robot, machineInfoByIp.getMonitorDir());
                licenseInfos.add(licenseInfo_robot);
            }
        }
        //如果有E10微服务
        String microMidPath = getE10MicroLicensePath(ip);
        if (StringUtils.isNotBlank(microMidPath)) {
            LicenseInfo licenseInfo_micro = new LicenseInfo();
            licenseInfo_micro.setIp(ip);
            licenseInfo_micro.setMidType(PlatformConfigHelper.ServicesMidTypeEnum.getdisplayname());
            licenseInfo_micro.setLicenseType("微服务授权");
            MiddlewareContext.Servicesmiddleware.buildLicenseInfo(ip, licenseInfo_micro, StringUtils.isBlank(PlatformConfigHelper.getCustomMidPath()) ? microMidPath : PlatformConfigHelper.getCustomMidPath());
            licenseInfos.add(licenseInfo_micro);
        }
        //最终返回的licenseInfos
        return licenseInfos;
    }

    /**
     * 在远程机器上部署并启动代理
     */
    public Map<String, Object> startRobot(String ip, String monitorDir) {
        // The double-brace initializer builds an anonymous HashMap subclass. "success" is always
        // true, whatever the shell returns, and "msg" carries the command output. useipv6 equal to
        // "1" (any case) adds the useipv6 argument to deployrobot. Without Ansible, the command is
        // wrapped in "bash -l -c" so a login shell loads the user's profile, including the PATH
        // that finds java.
        return new HashMap<String, Object>() {{
            put("success", true);
            String chmodCommond = "cd " + monitorDir + ";nohup java -jar E10Monitor.jar " + getrobotCmdSignal() + " deployrobot|tail -1";
            if (PlatformConfigHelper.useipv6.equalsIgnoreCase("1")) {
                chmodCommond = "cd " + monitorDir + ";nohup java -jar E10Monitor.jar " + getrobotCmdSignal() + " deployrobot useipv6|tail -1";
            }
            if (!PlatformConfigHelper.withAnsible) {
                chmodCommond = "bash -l -c '" + chmodCommond + "'";
            }
            put("msg", XcShellUtils.doLinuxShellRemote(ip, chmodCommond));

        }};
    }

    public abstract String getDomainConfPath(String serverInfo);

    public abstract String getJvmConfPath(String serverName);

    public abstract String getDomainConfPathByServerName(String serverName);

    /**
     * 执行安装服务脚本的命令
     */
    public String getInstallSh(String ip) {
        // The string starts with ";", so callers append it to a preceding command such as a cd
        // into the install dir.
        return ";java -jar E10Monitor.jar " + getCmdSignal() + " deployservice |tail -1";
    }

    /**
     * serverPath is the install path itself in OnetoMany mode and installPath/serverName
     * otherwise, and a non-blank custom mid path overrides both. cd always uses E10InstallPath.
     * For example, ("/opt/e10", "weaver-a", 8080) with OnetoMany false and no custom path gives
     * "cd /opt/e10;java -jar server.jar <signal> changeport /opt/e10/weaver-a weaver-a 8080|tail
     * -1".
     */
    public String getServerUpdatePortSh(String E10InstallPath, String serverName, Integer port) {
        String cdPath = E10InstallPath;
        String serverPath = E10InstallPath;

        if (!PlatformConfigHelper.OnetoMany) {
            serverPath = Paths.get(E10InstallPath + File.separator + serverName).toString();
        }

        if (StringUtils.isNotBlank(PlatformConfigHelper.getCustomMidPath())) {
            serverPath = PlatformConfigHelper.getCustomMidPath();
        }

        return "cd " + cdPath + ";java -jar server.jar " + getCmdSignal() + " changeport " + serverPath + " " + serverName + " " + port + "|tail -1";
    }

    /**
     * Same path rule as getServerUpdatePortSh, keyed by packageName, and passes a single memory
     * size to setMem.
     */
    public String getMemUpdateSh(String E10InstallPath, Long memorySize, String packageName) {
        String cdPath = E10InstallPath;
        String serverPath = E10InstallPath;
        if (!PlatformConfigHelper.OnetoMany) {
            serverPath = Paths.get(E10InstallPath + File.separator + packageName).toString();
        }

        if (StringUtils.isNotBlank(PlatformConfigHelper.getCustomMidPath())) {
            serverPath = PlatformConfigHelper.getCustomMidPath();
        }

        return "cd " + cdPath + ";java -jar server.jar " + getCmdSignal() + " setMem " + serverPath + " " + packageName + " " + memorySize + "|tail -1";
    }

    /**
     * Two-value form of setMem; the order on the command line is xmx, then xms.
     */
    public String getMemUpdateSh(String E10InstallPath, Integer xmx, Integer xms, String packageName) {
        String cdPath = E10InstallPath;
        String serverPath = E10InstallPath;
        if (!PlatformConfigHelper.OnetoMany) {
            serverPath = Paths.get(E10InstallPath + File.separator + packageName).toString();
        }

        if (StringUtils.isNotBlank(PlatformConfigHelper.getCustomMidPath())) {
            serverPath = PlatformConfigHelper.getCustomMidPath();
        }

        return "cd " + cdPath + ";java -jar server.jar " + getCmdSignal() + " setMem " + serverPath + " " + packageName + " " + xmx + " " + xms + "|tail -1";
    }

    public int getAdminPort(String serverPath) {
        // -1 is the default meaning no admin port is known for this middleware.
        return -1;
    }

    /**
     * Path segment that separates the middleware root from a server's domain dir.
     * getE10MicroLicensePath uses it as a String.split pattern, so it is read as a regular
     * expression.
     */
    public abstract String getDomainDirFragment();


    public abstract String getMiddlewarePkgName();

    public String getMiddlewarePkgPath() {
        // openContainerInstall equal to "1" (any case) adds a "cloud/" level. An absent property
        // reads as null and keeps the plain layout. For example, with the flag set, the result is
        // XC_TOOLS_MIDDLEWARE + "cloud/" + package name.
        String cloud = "";
        String openContainerInstall = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "openContainerInstall");
        if (openContainerInstall != null && openContainerInstall.equalsIgnoreCase("1")) {
            cloud = "cloud/";
        }
        return InstallConstant.XC_TOOLS_MIDDLEWARE + cloud + getMiddlewarePkgName();
    }

    public Boolean isAllContainer() {
        // Same flag test as getMiddlewarePkgPath, so both agree on container mode.
        String openContainerInstall = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "openContainerInstall");
        return openContainerInstall != null && openContainerInstall.equalsIgnoreCase("1");
    }

    /**
     * 获取docker安装，e10-micro.conf模板文件的路径
     *
     * @param serverName
     * @return
     */
    public String getDockerE10MicroTemplate(String serverName) {
        // Gateway names use matches, which must cover the whole string, so only the exact names
        // weaver-open-gateway and weaver-gateway hit. front and e10-front share one folder. Every
        // other name, including the weaver-im names, uses the folder named by ServicesMidType.
        String e10_micro_conf;
        if (serverName.matches("weaver-open-gateway|weaver-gateway")) {
            e10_micro_conf = XC_DOCKER + File.separator + "gateway" + File.separator + "e10-micro.conf";
        } else if ("front".equals(serverName) || "e10-front".equals(serverName)) {
            e10_micro_conf = XC_DOCKER + File.separator + "front" + File.separator + "e10-micro.conf";
        } else {
            e10_micro_conf = XC_DOCKER + File.separator + PlatformConfigHelper.ServicesMidType() + File.separator + "e10-micro.conf";
        }
        return e10_micro_conf;
    }

    /**
     * 获取docker安装，run.sh文件里面的模板内容
     *
     * @param serverName
     * @return
     */
    public String getDockerRunShTemplate(String serverName) {
        // Branch order is gateway, weaver-im, weaver-im-leveldb, front, then default. The checks
        // use exact equals, so weaver-im-leveldb never falls into the weaver-im branch. An
        // unreadable file is printed and an empty string is returned.
        String runSh;
        if (serverName.matches("weaver-open-gateway|weaver-gateway")) {
            runSh = XC_DOCKER + File.separator + "gateway" + File.separator + "run.sh";
        } else if ("weaver-im".equals(serverName)) {
            runSh = XC_DOCKER + File.separator + "weaver-im" + File.separator + "run.sh";
        } else if ("weaver-im-leveldb".equals(serverName)) {
            runSh = XC_DOCKER + File.separator + "weaver-im-leveldb" + File.separator + "run.sh";
        } else if ("front".equals(serverName) || "e10-front".equals(serverName)) {
            runSh = XC_DOCKER + File.separator + "front" + File.separator + "run.sh";
        } else {
            runSh = XC_DOCKER + PlatformConfigHelper.ServicesMidType() + File.separator + "run.sh";
        }
        try {
            return XcUtils.readContent2String(runSh);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取docker安装，Dockerfile文件里面的模板内容
     *
     * @param serverName
     * @return
     */
    public String getDockerFileTemplate(String serverName, List<String> specialImage) {
        // DockerfileSpecial is chosen only in the default branch, and only when specialImage is
        // non-empty and lists serverName; a null or empty list keeps the plain Dockerfile. A read
        // failure yields an empty string.
        String dockerfile;
        if (serverName.matches("weaver-open-gateway|weaver-gateway")) {
            dockerfile = XC_DOCKER + File.separator + "gateway" + File.separator + "Dockerfile";
        } else if ("weaver-im".equals(serverName)) {
            dockerfile = XC_DOCKER + File.separator + "weaver-im" + File.separator + "Dockerfile";
        } else if ("weaver-im-leveldb".equals(serverName)) {
            dockerfile = XC_DOCKER + File.separator + "weaver-im-leveldb" + File.separator + "Dockerfile";
        } else if ("front".equals(serverName) || "e10-front".equals(serverName)) {
            dockerfile = XC_DOCKER + File.separator + "front" + File.separator + "Dockerfile";
        } else {
            dockerfile = XC_DOCKER + PlatformConfigHelper.ServicesMidType() + File.separator + "Dockerfile";
            if (!CollectionUtils.isEmpty(specialImage) && specialImage.contains(serverName)) {
                dockerfile = XC_DOCKER + PlatformConfigHelper.ServicesMidType() + File.separator + "DockerfileSpecial";
            }
        }
        try {
            return XcUtils.readContent2String(dockerfile);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * 获取docker安装，e10-micro.conf文件所在路径的地址
     *
     * @param serverName
     * @return
     */
    public String getDockerE10MicroPath(String serverName) {
        // Path-only counterpart of the template readers; unlike getDockerE10MicroTemplate, it has
        // dedicated weaver-im and weaver-im-leveldb branches.
        String e10_micro_conf_path;
        if (serverName.matches("weaver-open-gateway|weaver-gateway")) {
            e10_micro_conf_path = XC_DOCKER + File.separator + "gateway" + File.separator + "e10-micro.conf";
        } else if ("front".equals(serverName) || "e10-front".equals(serverName)) {
            e10_micro_conf_path = XC_DOCKER + File.separator + "front" + File.separator + "e10-micro.conf";
        } else if ("weaver-im".equals(serverName)) {
            e10_micro_conf_path = XC_DOCKER + File.separator + "weaver-im" + File.separator + "e10-micro.conf";
        } else if ("weaver-im-leveldb".equals(serverName)) {
            e10_micro_conf_path = XC_DOCKER + File.separator + "weaver-im-leveldb" + File.separator + "e10-micro.conf";
        } else {
            e10_micro_conf_path = XC_DOCKER + File.separator + PlatformConfigHelper.ServicesMidType() + File.separator + "e10-micro.conf";
        }

        return e10_micro_conf_path;
    }

    /**
     * 获取docker安装，run.sh文件所在路径的地址
     *
     * @param serverName
     * @return
     */
    public String getDockerRunShPath(String serverName) {
        // Uses the same selection as getDockerRunShTemplate, so the path returned here is the file
        // that method reads.
        String runShPath;
        if (serverName.matches("weaver-open-gateway|weaver-gateway")) {
            runShPath = XC_DOCKER + File.separator + "gateway" + File.separator + "run.sh";
        } else if ("weaver-im".equals(serverName)) {
            runShPath = XC_DOCKER + File.separator + "weaver-im" + File.separator + "run.sh";
        } else if ("weaver-im-leveldb".equals(serverName)) {
            runShPath = XC_DOCKER + File.separator + "weaver-im-leveldb" + File.separator + "run.sh";
        } else if ("front".equals(serverName) || "e10-front".equals(serverName)) {
            runShPath = XC_DOCKER + File.separator + "front" + File.separator + "run.sh";
        } else {
            runShPath = XC_DOCKER + PlatformConfigHelper.ServicesMidType() + File.separator + "run.sh";
        }
        return runShPath;
    }

    /**
     * 获取docker安装，Dockerfile文件所在路径的地址
     *
     * @param serverName
     * @return
     */
    public String getDockerFilePath(String serverName) {
        // Mirrors getDockerFileTemplate's selection but ignores the special-image list, so it
        // always points at the plain Dockerfile for the default branch.
        String dockerfilePath;
        if (serverName.matches("weaver-open-gateway|weaver-gateway")) {
            dockerfilePath = XC_DOCKER + File.separator + "gateway" + File.separator + "Dockerfile";
        } else if ("weaver-im".equals(serverName)) {
            dockerfilePath = XC_DOCKER + File.separator + "weaver-im" + File.separator + "Dockerfile";
        } else if ("weaver-im-leveldb".equals(serverName)) {
            dockerfilePath = XC_DOCKER + File.separator + "weaver-im-leveldb" + File.separator + "Dockerfile";
        } else if ("front".equals(serverName) || "e10-front".equals(serverName)) {
            dockerfilePath = XC_DOCKER + File.separator + "front" + File.separator + "Dockerfile";
        } else {
            dockerfilePath = XC_DOCKER + PlatformConfigHelper.ServicesMidType() + File.separator + "Dockerfile";
        }

        return dockerfilePath;
    }
    /**
     * 准备安装包
     */
    public boolean prepareInstallPacket() {
        // Outside XC mode nothing needs preparing and the method reports success. A missing
        // package returns false after logging.
        if (!PlatformConfigHelper.isXC()) return true;
        File files = new File(MiddlewareContext.getMiddlewarePkgPath());
        if (!files.exists()) {
            LogUtil.writeLog("install", "", "没有在" + InstallConstant.XC_TOOLS_MIDDLEWARE + "找到中间件安装包");
            return false;
        }

        // Package path and license paths come from MiddlewareContext's static accessors rather
        // than from this instance's overridable methods.
        String licensePath = MiddlewareContext.getLicensePath();
        ZipFile zipFile = new ZipFile(files);
        ZipParameters parameters = new ZipParameters();
        String licensePathInMiddleware = MiddlewareContext.getLicensePathInMiddleware("");
        // 授权文件放入安装包中与中间件内授权路径对应的目录

        String licPath = Paths.get(licensePathInMiddleware).getParent().toString();
        if (licPath.length() == 1) {
            licPath = "";

        } else if (licPath.startsWith(File.separator)) {
            licPath = licPath.substring(1);
        }
        parameters.setRootFolderNameInZip(licPath);
        try {
            // zip4j adds the file into the existing package in place. A ZipException is only
            // printed, so the method still returns true.
            zipFile.addFile(new File(licensePath), parameters);
        } catch (ZipException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 获取包路径路径，供包内部参数构造
     *
     * @param path
     * @return
     */
    public abstract String getLicensePathInMiddleware(String path);

    /**
     * Log path of the monitor on the master; robots use getRobotLogPath with their own monitor
     * dir.
     */
    public abstract String getMonitorLogPath();

    public abstract String getRobotLogPath(String monitorDir);

    /**
     * A non-blank custom mid path replaces E10InstallPath both as the cd target and as the path
     * argument. Unlike the update command, the output is not cut to its last line.
     */
    public String getServerCreateJvmSh(String E10InstallPath, String serverName, String jvm) {
        if (StringUtils.isNotBlank(PlatformConfigHelper.getCustomMidPath())) {
            E10InstallPath = PlatformConfigHelper.getCustomMidPath();
        }

        return "cd " + E10InstallPath + ";java -jar server.jar " + MiddlewareContext.getCmdSignal() + " createjvm " + E10InstallPath + " " + serverName + " " + jvm;
    }

    /**
     * Returns the first brace pair found with no closing brace inside it, so only a flat JSON
     * object survives. For example, "log... {\"data\":\"-Xmx2g\"} done" gives {"data":"-Xmx2g"}.
     * Null or empty input, or input with no match, is returned unchanged.
     */
    private String getJsonStr(String str) {
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        String regex = "\\{[^}]*\\}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            String jsonText = matcher.group();
            return jsonText;
        }
        return str;
    }


    /**
     * Finds the named server on this IP. The last segment of its install path is the dir argument,
     * and the install root is derived by ServerNameUtil unless a custom mid path is set. It runs
     * getJvm for key and returns the "data" field of the JSON found in the output. No matching
     * server, a missing "data" field or any exception all yield "".
     */
    public String getServerJvm(String ip, String serverName, String key) {

        List<ServerInfo> serverInfosByServerName = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
        Optional<ServerInfo> first = serverInfosByServerName.stream().filter(serverInfo1 -> serverInfo1.getMachineInfo().getIp().equals(ip)).findFirst();
        if (first.isPresent()) {
            try {
                ServerInfo serverInfo = first.get();
                String installPath = serverInfo.getInstallPath();
                String dirName = Paths.get(installPath).getFileName().toString();

                String e10ServerInstallPath = ServerNameUtil.getE10ServerInstallPath(installPath);

                if (StringUtils.isNotBlank(PlatformConfigHelper.getCustomMidPath())) {
                    e10ServerInstallPath = PlatformConfigHelper.getCustomMidPath();
                }

                String cmd = "cd " + e10ServerInstallPath + ";java -jar server.jar " + getCmdSignal() + " getJvm " + e10ServerInstallPath + " " + dirName + " " + key + "|tail -1";
                String result = doLinuxShell(ip, cmd);
                LogUtil.writeLog("getServerJvm", "", cmd + "命令执行结果" + result);

                // Command output can carry log text around the JSON, so the object is cut out
                // before parsing.
                result = getJsonStr(result);
                JSONObject jsonObject = JSONObject.parseObject(result);
                if (jsonObject.containsKey("data")) {
                    return jsonObject.get("data").toString();
                } else {
                    throw new RuntimeException("解析执行结果失败，执行结果：" + jsonObject.toJSONString());
                }
            } catch (Exception e) {
                log.error("获取信创中间件内存参数异常", e);
                e.printStackTrace();
                return "";
            }

        }
        return "";
    }

    /**
     * Same lookup as getServerJvm with key "all". It returns null (not "") when no server matches
     * or anything fails. The JSON is cut from the first "{" to the last "}", so nested objects are
     * kept. A data value whose text is "[-Xms1g, -Xmx2g]" loses its brackets, is split on commas,
     * has empty parts dropped and is trimmed, giving ["-Xms1g", "-Xmx2g"].
     */
    public List<String> getServerJvms(String ip, String serverName) {
        List<ServerInfo> serverInfosByServerName = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
        Optional<ServerInfo> first = serverInfosByServerName.stream().filter(serverInfo1 -> serverInfo1.getMachineInfo().getIp().equals(ip)).findFirst();
        if (first.isPresent()) {
            try {
                ServerInfo serverInfo = first.get();
                String installPath = serverInfo.getInstallPath();
                String dirName = Paths.get(installPath).getFileName().toString();

                String e10ServerInstallPath = ServerNameUtil.getE10ServerInstallPath(installPath);

                if (StringUtils.isNotBlank(PlatformConfigHelper.getCustomMidPath())) {
                    e10ServerInstallPath = PlatformConfigHelper.getCustomMidPath();
                }

                String cmd = "cd " + e10ServerInstallPath + ";java -jar server.jar " + getCmdSignal() + " getJvm " + e10ServerInstallPath + " " + dirName + " all|tail -1";
                String result = doLinuxShell(ip, cmd);
                LogUtil.writeLog("getServerJvm", "", "命令执行结果" + result);

                int head = result.indexOf("{");
                int tail = result.lastIndexOf("}");
                if (head == -1 || tail == -1) {
                    LogUtil.writeLog("getServerJvm", "", "获取jvm参数异常，命令执行结果" + result);
                    return null;
                }
                result = result.substring(head, tail + 1);

                JSONObject jsonObject = JSONObject.parseObject(result);
                String s = jsonObject.get("data").toString();
                if (s.startsWith("[")) {
                    s = s.trim().substring(1, s.length() - 1);
                }
                List<String> jvms = Arrays.stream(s.split(",")).filter(org.apache.commons.lang3.StringUtils::isNotEmpty)
                        .map(String::trim)
                        .collect(Collectors.toList());
                return jvms;
            } catch (Exception e) {
                log.error("获取信创中间件内存参数异常", e);
                e.printStackTrace();
                return null;
            }

        }
        return null;
    }

    /**
     * Same custom-path override as the create and update commands; the deletejvm output is not cut
     * to its last line.
     */
    public String getServerDelJvmSh(String E10InstallPath, String serverName, String jvm) {

        if (StringUtils.isNotBlank(PlatformConfigHelper.getCustomMidPath())) {
            E10InstallPath = PlatformConfigHelper.getCustomMidPath();
        }

        return "cd " + E10InstallPath + ";java -jar server.jar " + MiddlewareContext.getCmdSignal() + " deletejvm " + E10InstallPath + " " + serverName + " " + jvm;
    }

    /**
     * Same path handling as getServerCreateJvmSh; "|tail -1" keeps only the last output line.
     */
    public String getServerUpdateJvmSh(String E10InstallPath, String serverName, String jvm) {
        if (StringUtils.isNotBlank(PlatformConfigHelper.getCustomMidPath())) {
            E10InstallPath = PlatformConfigHelper.getCustomMidPath();
        }

        return "cd " + E10InstallPath + ";java -jar server.jar " + MiddlewareContext.getCmdSignal() + " updatejvm " + E10InstallPath + " " + serverName + " " + jvm + "|tail -1";
    }

    /**
     * Derives the middleware root of this IP's E10_MICRO servers, skipping the listed names. In
     * OnetoMany mode it takes the first server whose derived install root is non-empty. Otherwise
     * the install path is split on the domain fragment, and a server qualifies only if the split
     * actually shortens the path. For example, "/opt/mid/domains/x" with fragment "/domains/"
     * gives "/opt/mid". It returns null when nothing qualifies, and the new deploy type appends
     * "/middleware".
     */
    protected String getE10MicroLicensePath(String ip) {

        List<ServerInfo> serverInfosByIp = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip);
        List<ServerInfo> e10_micro = serverInfosByIp.stream()
                .filter(s -> StringUtils.equals(s.getServertype(), "E10_MICRO") && !"weaver-rule-engine".equals(s.getServerName()) && !"weaver-dw-ai".equals(s.getServerName()) && !"weaver-im".equals(s.getServerName()) && !"weaver-im-leveldb".equals(s.getServerName()) && !"weaver-serverless".equals(s.getServerName()) && !"ecode-ide".equals(s.getServerName()))
                .collect(Collectors.toList());

        Optional<ServerInfo> first = null;
        String midPath;

        if (PlatformConfigHelper.OnetoMany) {
            first = e10_micro.stream().filter(serverInfo -> StringUtils.isNotEmpty(ServerNameUtil.getE10ServerInstallPath(serverInfo.getInstallPath()))).findFirst();
            midPath = first.isPresent() ? ServerNameUtil.getE10ServerInstallPath(first.get().getInstallPath()) : "";
        } else {
            first = e10_micro.stream().filter(serverInfo -> serverInfo.getInstallPath() != null &&
                    !StringUtils.equals(XcUtils.beautyPath(serverInfo.getInstallPath().split(MiddlewareContext.getDomainDirFragment())[0]), XcUtils.beautyPath(serverInfo.getInstallPath()))).findFirst();

            midPath = first.isPresent() ? first.get().getInstallPath().split(MiddlewareContext.getDomainDirFragment())[0] : "";
        }

        if (StringUtils.isEmpty(midPath)) {
            return null;
        }

        if (PlatformConfigHelper.isNewDeployType()) {
            midPath = midPath + "/middleware";
        }

        return midPath;
    }

    /**
     * The master runs the script locally. Any other IP goes through an HTTP call to its robot
     * server, and the method returns the response's "data" field. Exceptions on the remote path
     * are printed, and the method then returns "".
     */
    protected String doLinuxShell(String ip, String script) {
        if (MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip)) {
            return XcShellUtils.doLinuxShell(script).getResult();
        } else {
            try {
                HashMap<String, Object> paramMap = new HashMap<>();
                paramMap.put("targetMachineIp", ip);
                paramMap.put("shellPath", script);

                // The two numbers are the timeout arguments passed to HttpClient.doPostSecurity
                // for this remote script call.
                String response = HttpClient.doPostSecurity("EXEC_SCRIPT_JAVA", "e-monitor-robot-server", ip, paramMap, 300000, 15000);
                JSONObject entries = JSONObject.parseObject(response);
                String data = entries.getString("data");
                return data;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }


}
