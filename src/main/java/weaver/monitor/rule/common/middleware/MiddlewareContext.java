/*
 * Selects one Middleware implementation per configured MidType for three roles and forwards most
 * static calls to the matching instance. The roles are the main platform (middleware), the service
 * servers (Servicesmiddleware) and the robot (robotmiddleware). The three instances are built from
 * PlatformConfigHelper values when the class initialises, so later config reads do not swap them.
 * Besides delegation, the class adds a fallback copy of a default license, normalisation of
 * license expiry dates, path normalisation through beautyPath, and remote probes of a host's CPU
 * architecture and OS release with retries and local fallbacks.
 */
package weaver.monitor.rule.common.middleware;

import java.io.File;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.MidType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.middleware.impl.AASV9;
import weaver.monitor.rule.common.middleware.impl.Apusic;
import weaver.monitor.rule.common.middleware.impl.ApusicCloud;
import weaver.monitor.rule.common.middleware.impl.Bes;
import weaver.monitor.rule.common.middleware.impl.Bes955;
import weaver.monitor.rule.common.middleware.impl.Bes955Cloud;
import weaver.monitor.rule.common.middleware.impl.InforSuiteV10;
import weaver.monitor.rule.common.middleware.impl.InforSuiteV10Cloud;
import weaver.monitor.rule.common.middleware.impl.PAS;
import weaver.monitor.rule.common.middleware.impl.TAS;
import weaver.monitor.rule.common.middleware.impl.Tomcat;
import weaver.monitor.rule.common.middleware.impl.TongWeb7;
import weaver.monitor.rule.common.middleware.impl.TongWeb7Cloud;
import weaver.monitor.rule.common.middleware.impl.TongWeb8;
import weaver.monitor.rule.common.middleware.impl.TongWeb8Cloud;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;

/**
 * @Description: 根据设置获取中间件处理类
 */
public class MiddlewareContext {
    // 静态变量指向实例对象
    // 启动的中间件
    static Middleware middleware = getMiddlewarebymidtype(PlatformConfigHelper.midTypeEnum);
    /**
     * Used for service-server work: license checks and paths, JVM parameters, install and memory
     * scripts, admin ports and docker templates.
     */
    static Middleware Servicesmiddleware = getMiddlewarebymidtype(PlatformConfigHelper.ServicesMidTypeEnum);
    /**
     * Used for robot package names, robot paths, robot licenses, start and stop scripts, and robot
     * logs.
     */
    static Middleware robotmiddleware = getMiddlewarebymidtype(PlatformConfigHelper.robotmidTypeEnum);

    /**
     * @Description: 获取中间件实现类
     */
    public static Middleware getMiddlewarebymidtype(MidType midType) {
        Middleware result;
        // Any MidType without its own case falls back to Tomcat. A null midType throws
        // NullPointerException from the switch, which during static initialisation makes the class
        // unusable.
        switch (midType) {
            case TONGWEB:
                result = new TongWeb7();
                break;
            case TONGWEB8:
                result = new TongWeb8();
                break;
            case APUSIC:
                result = new Apusic();
                break;
            case BES:
                result = new Bes();
                break;
            case BES955:
                result = new Bes955();
                break;
            case InforSuiteV10:
                result = new InforSuiteV10();
                break;
            case TONGWEBCloud:
                result = new TongWeb7Cloud();
                break;
            case BES955Cloud:
                result = new Bes955Cloud();
                break;
            case APUSICCloud:
                result = new ApusicCloud();
                break;
            case InforSuiteV10Cloud:
                result = new InforSuiteV10Cloud();
                break;
            case TONGWEB8Cloud:
                result = new TongWeb8Cloud();
                break;
            case PAS:
                result = new PAS();
                break;
            case AAS:
                result = new AASV9();
                break;
            case TAS:
                result = new TAS();
                break;
            default:
                result = new Tomcat();
                break;
        }
        return result;
    }

    /**
     * @Description: 发送服务器配置文件
     */
    public static Boolean sendServiceFile(String ip) {
        // Delegates to the main-platform middleware, as do SaveServiceFile, the start, stop and
        // restart calls, and the license lookups by IP.
        return middleware.sendServiceFile(ip);

    }

    /**
     * @Description: 检查授权文件是否存在，不存在则拷贝默认授权
     */
    public static String checkLicense(String ip, String path) {
        // The services middleware's answer is returned unchanged whatever happens next. A blank
        // answer only triggers a side effect: copying a default license into place.
        String s = Servicesmiddleware.checkLicense(ip, path);
        try {
            if (StringUtils.isBlank(s)) {
                // 如果是Tomcat 就不执行拷贝授权文件了
                if (!(PlatformConfigHelper.isServicesTomcat())) {

                    // The default license is taken from the directory that holds the expected
                    // license path, and it is copied over that path. For example, with a license
                    // path of /x/lic/a.lic, the first entry listed in /x/lic is copied to
                    // /x/lic/a.lic.
                    String licensePath = getLicensePath();
                    String licDir = Paths.get(licensePath).getParent().toString();
                    // File.listFiles gives no order guarantee, so which file is files[0] is not
                    // fixed when the directory holds several entries. A path with no parent throws
                    // here, and that exception is logged by the catch below.
                    File[] files = new File(licDir).listFiles();
                    if (files != null && files.length != 0) {
                        // 不为空
                        XcUtils.copyFileAndRename(files[0].getAbsolutePath(), licensePath);
                    } else {
                        LogUtil.writeLog("pushLicense", "", "中间件默认授权拷贝异常，没有找到文件");
                    }
                }
            }
        } catch (Exception e) {
            // Copy failures are only logged, so callers still get the original blank result.
            LogUtil.writeLog("pushLicense", "", "中间件默认授权拷贝异常" + XcUtils.getExceptionString(e));
        }
        return s;
    }


    /**
     *
     * 覆盖服务器配置文件
     */
    public static void SaveServiceFile(String path, MachineInfo machineInfo, String servicename) {
        middleware.SaveServiceFile(path, machineInfo, servicename);

    }
    /**
     * Overload that passes the content itself instead of a source path.
     */
    public static void SaveServiceFile( MachineInfo machineInfo, String Content, String servicename) {
        middleware.SaveServiceFile(machineInfo,Content,servicename);
    }


    /**
     * @Description: 获取机器人安装包名称
     */
    public static String getRobotPkgName() {
        return robotmiddleware.getRobotPkgName();
    }

    /**
     * @Description: 获取机器人中间件安装包名称
     */
    public static String getRobotmiddlewarePkgName() {
        return robotmiddleware.getMiddlewarePkgName();
    }

    /**
     * @Description: 通过服务启动中间件
     */
    protected static String startByService(String ip) {
        // Start, stop and restart are protected, so they are reachable only from this package or
        // subclasses, and all go through the main middleware.
        return middleware.startByService(ip);

    }

    /**
     * @Description: 通过服务关闭中间件
     */
    protected static String stopByService(String ip) {
        return middleware.stopByService(ip);
    }

    /**
     * @Description: 查询JVM参数
     */
    public static String getServerJvm(String ip, String serverName, String key) {
        return Servicesmiddleware.getServerJvm(ip, serverName, key);
    }

    /**
     * @Description: 查询JVM参数列表
     */
    public static List<String> getServerJvms(String ip, String serverName) {
        return Servicesmiddleware.getServerJvms(ip, serverName);
    }

    /**
     * @Description: 重启中间件
     */
    protected static String restartByService(String ip) {
        return middleware.restartByService(ip);
    }


    /**
     * @Description: 获取机器人域路径
     */
    public static String getRobotDomainPath(String midPath) {
        return robotmiddleware.getRobotDomainPath(midPath);
    }

    /**
     * @Description: 获取服务器授权路径
     */
    public static String getLicensePath() {
        return Servicesmiddleware.getLicensePath();
    }

    /**
     * @Description: 获取授权
     */
    public static LicenseInfo getMidLicenseInfo(String ip) {
        try {
            // Runs a remote "date" and discards its output before reading the license. A failure
            // here is logged and the lookup continues.
            XcShellUtils.doLinuxShellRemote(ip, "date");
        } catch (Exception e) {
            LogUtil.writeLog("midlicense", "", "getMidLicenseInfo " + XcUtils.getExceptionString(e));
        }

        //监控平台的授权
        LicenseInfo midLicenseInfo = middleware.getMidLicenseInfo(ip);
        // Sentinel expiry values ("永久", "-1", "never", "err") pass through untouched. Every other
        // value is reformatted by XcUtils.formatDate, not by this class's formatDate. If that
        // formatting yields a blank, the value becomes "err", so callers see either a sentinel or
        // a formatted date.
        String expiryDate = midLicenseInfo.getExpiryDate();
        if (StringUtils.equals(expiryDate, "永久")
                || StringUtils.equals(expiryDate, "-1")
                || StringUtils.equals(expiryDate, "never")
                || StringUtils.equals(expiryDate, "err")
        ) {
            // 永久或异常的到期时间保持原样
        } else {
            midLicenseInfo.setExpiryDate(XcUtils.formatDate(midLicenseInfo.getExpiryDate()));
            if (org.apache.commons.lang3.StringUtils.isBlank(midLicenseInfo.getExpiryDate())) {
                midLicenseInfo.setExpiryDate("err");
            }
        }
        return midLicenseInfo;
    }

    /**
     * Tries yyyyMMdd, then yyyy-MM-dd, then yyyy-MM-dd HH:mm:ss, and returns the first successful
     * parse as yyyy-MM-dd. An eight-digit value gets dashes inserted on the first try. A value
     * with a time part fails twice, logging both failures, before the third pattern drops the
     * time. If nothing parses, the input comes back unchanged; a null input makes each parse
     * throw, so null is returned.
     */
    public static String formatDate(String dateStr) {
        // 尝试的几种日期格式
        List<String> possibleFormats = Arrays.asList("yyyyMMdd", "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss");
        for (String format : possibleFormats) {
            try {
                // 尝试用当前格式解析日期字符串
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
                LocalDate localDate;

                // 根据格式类型进行解析
                if (format.contains("HH:mm:ss")) {
                    LocalDateTime localDateTime = LocalDateTime.parse(dateStr, formatter);
                    localDate = localDateTime.toLocalDate();
                } else {
                    localDate = LocalDate.parse(dateStr, formatter);
                }

                // 将解析后的日期格式化为 "yyyy-MM-dd"
                DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                return localDate.format(outputFormatter);
            } catch (Exception e) {
                LogUtil.writeLog("midlicense", "", "formatDate " + XcUtils.getExceptionString(e));
            }
        }
        return dateStr;
    }

    public static List<LicenseInfo> getMidLicenseInfoList(String ip) {
        try {
            // Same discarded "date" probe as getMidLicenseInfo. Here the list comes back as the
            // middleware built it, without expiry-date normalisation.
            XcShellUtils.doLinuxShellRemote(ip, "date");
        } catch (Exception e) {
            LogUtil.writeLog("midlicense", "", "getMidLicenseInfo " + XcUtils.getExceptionString(e));
        }
        return middleware.getMidLicenseInfoList(ip);
    }


    /**
     * @Description: 监控平台授权文件路径（带文件名）
     */
    public static String getLicensePathByIp(String ip) {
        return middleware.getLicensePathByIp(ip);
    }

    /**
     * @Description: 机器人授权路径（带文件名）
     */
    public static String getrobotLicensePathByIp(String ip) {
        return robotmiddleware.getLicensePathByIp(ip);
    }

    /**
     * @Description: 启动机器人
     */
    public static Map<String, Object> startRobot(String ip, String monitorDir) {
        return robotmiddleware.startRobot(ip, monitorDir);
    }

    /**
     * @Description: 获取配置文件路径  安装包分离列表使用
     */
    public static String getDomainConfPath(String domainPath) {
        return Servicesmiddleware.getDomainConfPath(domainPath);
    }

    /**
     * @Description: 获取JVM路径，安装包分离列表使用
     */
    public static String getJvmConfPath(String domainPath) {
        // Each path getter wrapped in beautyPath throws if the delegate returns null, because
        // Paths.get rejects null.
        return beautyPath(Servicesmiddleware.getJvmConfPath(domainPath));
    }

    /**
     * @Description: 获取服务器授权文件路径
     */
    public static String getLicensePathInMiddleware(String midPath) {
        return beautyPath(middleware.getLicensePathInMiddleware(midPath));
    }

    /**
     * @Description: 获取机器人授权文件路径
     */
    public static String getrobotLicensePathInMiddleware(String midPath) {
        return beautyPath(robotmiddleware.getLicensePathInMiddleware(midPath));
    }

    /**
     * @Description: server_server目录下的部分
     */
    public static String getDomainDirFragment() {
        return middleware.getDomainDirFragment();
    }

    /**
     * @Description: 服务器当前安装的中间件的版本
     */
    public static String getMiddlewarePkgName() {
        return Servicesmiddleware.getMiddlewarePkgName();
    }

    /**
     * @Description: 获取中间件安装包路径
     */
    public static String getMiddlewarePkgPath() {
        return Servicesmiddleware.getMiddlewarePkgPath();
    }

    /**
     * @Description: 获取安装脚本
     */
    public static String getInstallSh(String ip) {
        return Servicesmiddleware.getInstallSh(ip);
    }

    /**
     * @Description: 获取修改内存脚本
     */
    public static String getMemUpdateSh(String E10InstallPath, Long memorySize, String packageName) {
        return Servicesmiddleware.getMemUpdateSh(E10InstallPath, memorySize, packageName);
    }

    /**
     * @Description: 获取修改内存脚本
     */
    public static String getMemUpdateSh(String E10InstallPath, Integer xmx, Integer xms, String packageName) {
        return Servicesmiddleware.getMemUpdateSh(E10InstallPath, xmx, xms, packageName);
    }

    /**
     * @Description: 获取管理端口
     */
    public static int getAdminPort(String serverPath) {
        return Servicesmiddleware.getAdminPort(serverPath);
    }

    /**
     * @Description: 获取修改管理端口脚本
     */
    public static String getServerUpdatePortSh(String E10InstallPath, String serverName, Integer port) {
        return Servicesmiddleware.getServerUpdatePortSh(E10InstallPath, serverName, port);
    }


    /**
     * 将中间件的安装包拷贝到上传安装包的目录里面
     */
    public synchronized static boolean prepareInstallPacket() {
        // Synchronized on the class, so concurrent callers copy the install package one at a time.
        return Servicesmiddleware.prepareInstallPacket();
    }

    public static boolean restartRobot(String ip) {
        return middleware.restartRobot(ip);
    }

    public static void restartEmonitor() {
        middleware.restartEmonitor();
    }

    public static String getDockerE10MicroTemplate(String serverName) {
        return Servicesmiddleware.getDockerE10MicroTemplate(serverName);
    }

    public static String getDockerRunShTemplate(String serverName) {
        return Servicesmiddleware.getDockerRunShTemplate(serverName);
    }

    public static String getDockerFileTemplate(String serverName, List<String> specialImage) {
        return Servicesmiddleware.getDockerFileTemplate(serverName, specialImage);
    }

    public static String getDockerE10MicroPath(String serverName) {
        return Servicesmiddleware.getDockerE10MicroPath(serverName);
    }

    public static String getDockerRunShPath(String serverName) {
        return Servicesmiddleware.getDockerRunShPath(serverName);
    }

    public static String getDockerFilePath(String serverName) {
        return Servicesmiddleware.getDockerFilePath(serverName);
    }


    // 转换为机器人所在的domains目录路径（Tomcat 和 fwcn 机器人直接使用传入目录）
    public static String transToRobotDomainsPath(String monitorDir) {
        String realRobotPath = monitorDir;
        // Only when the main platform is neither Tomcat nor a fwcn robot is the directory mapped
        // through the robot middleware's domain path; otherwise it is used as given. Both branches
        // end in Paths.get normalisation.
        if (!PlatformConfigHelper.isTomcat() && !PlatformConfigHelper.isRobotFwcn()) {
            realRobotPath = getRobotDomainPath(monitorDir);
        } else {
            realRobotPath = monitorDir;
        }
        return Paths.get(realRobotPath).toString();
    }

    // 路径分隔符转换
    protected static String beautyPath(String path) {
        // On Linux, Paths.get collapses repeated slashes and drops a trailing slash, so "/a//b/"
        // becomes "/a/b".
        return Paths.get(path).toString();
    }

    // 获取默认日志路径
    public static String getMonitorLogPath() {
        return beautyPath(middleware.getMonitorLogPath());
    }

    public static String getRobotLogPath(String machineId) {
        return beautyPath(robotmiddleware.getRobotLogPath(machineId));
    }

    public static String getCmdSignal() {
        // Read from the services MidType enum itself rather than from a Middleware instance.
        return PlatformConfigHelper.ServicesMidTypeEnum.getCmdSignal();
    }

    public static String getRobotStartSh() {
        return robotmiddleware.getRobotStartSh();
    }

    public static String getRobotStopSh() {
        return robotmiddleware.getRobotStopSh();
    }

    public static String getServerStartSh() {
        return Servicesmiddleware.getServerStartSh();
    }

    public static String getServerCreateJvmSh(String E10InstallPath, String serverName, String jvm) {
        return Servicesmiddleware.getServerCreateJvmSh(E10InstallPath, serverName, jvm);
    }

    public static String getServerDelJvmSh(String E10InstallPath, String serverName, String jvm) {
        return Servicesmiddleware.getServerDelJvmSh(E10InstallPath, serverName, jvm);
    }

    public static String getServerUpdateJvmSh(String E10InstallPath, String serverName, String jvm) {
        return Servicesmiddleware.getServerUpdateJvmSh(E10InstallPath, serverName, jvm);
    }

    public static String getArch(String ip) {
        // Makes up to three attempts with no pause between them. Each attempt concatenates the
        // root and non-root "arch" outputs; concatenating a null yields the text "null" instead of
        // throwing. Matching checks aarch64 first, then x86_64, then loongarch64.
        for (int i = 0; i < 3; i++) {
            String arch = XcShellUtils.doLinuxShellRemote_Root(ip, "arch");
            arch = arch + XcShellUtils.doLinuxShellRemote(ip, "arch");
            if (StringUtils.isNotEmpty(arch) && (arch.contains("aarch64") || arch.contains("x86_64") || arch.contains("loongarch64"))) {
                if (arch.contains("aarch64")) {
                    return "aarch64";
                } else if (arch.contains("x86_64")) {
                    return "x86_64";
                } else if (arch.contains("loongarch64")) {
                    return "loongarch64";
                }
            }
        }
        // If no attempt matched, the architecture of the JVM running this code is used, not that
        // of the remote host. Anything other than aarch64 or loongarch64 maps to x86_64, including
        // the "amd64" a JVM reports on 64-bit x86 Linux.
        String architecture = System.getProperty("os.arch");
        if (architecture.equals("aarch64")) {
            return "aarch64";
        }else if (architecture.equals("loongarch64")) {
            return "loongarch64";
        }
        return "x86_64";
    }

    public static String getOsRelease(String ip) {
        // Makes up to three root reads with a one-second sleep after each empty result, then falls
        // back to doLinuxShellLocal_Root. An interrupted sleep is printed and the loop moves on.
        for (int i = 0; i < 3; i++) {
            String osrelease = XcShellUtils.doLinuxShellRemote_Root(ip, "cat /etc/os-release");
            if (StringUtils.isNotEmpty(osrelease)) {
                return osrelease;
            }
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return XcShellUtils.doLinuxShellLocal_Root(ip, "cat /etc/os-release");
    }

    public static boolean isLoongarch64(String ip) {
        // Each of these checks runs getArch afresh, which can mean up to six remote commands per
        // call.
        return getArch(ip).contains("loongarch64");
    }

    public static boolean isArm(String ip) {
        return getArch(ip).contains("aarch64");
    }

    public static boolean isX86(String ip) {
        return getArch(ip).contains("x86_64");
    }

    public static boolean isKylin_x86_64(String ip) {
        // Reads os-release once with no retry before the architecture check, so both remote reads
        // always happen. The "kylin" match is case-insensitive.
        String os_release = XcShellUtils.doLinuxShellRemote(ip,"cat /etc/os-release");
        return isX86(ip) && os_release.toLowerCase().contains("kylin");
    }

    public static boolean isKylin_arm(String ip) {
        String os_release = XcShellUtils.doLinuxShellRemote(ip,"cat /etc/os-release");
        return isArm(ip) && os_release.toLowerCase().contains("kylin");
    }

    public static boolean isKylin(String ip) {
        String os_release = XcShellUtils.doLinuxShellRemote(ip,"cat /etc/os-release");
        // Unlike getOsRelease, this makes one non-root read with no retry or local fallback.
        return os_release.toLowerCase().contains("kylin");
    }
}
