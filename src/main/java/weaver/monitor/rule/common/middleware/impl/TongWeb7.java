/*
 * Adapts the shared Middleware contract to the enterprise edition 7 of this middleware: it
 * supplies the package names, the license, domain, JVM option and log paths, and it reads
 * licenses. checkLicense runs the helper jar's ShowInfo class on a license file with the current
 * JVM. It parses that output with buildLicenseDetail, lets the inherited expiry check speak first,
 * and then rejects text that marks another edition. buildLicenseInfo runs version.sh on a remote
 * host and feeds its output to the same parser. Every path that reaches a shell command passes
 * through shellQuote.
 */
package weaver.monitor.rule.common.middleware.impl;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.Middleware;
import weaver.monitor.rule.common.middleware.pojo.LicenseDetail;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

public class TongWeb7 extends Middleware {
    public String midName = "东方通";

    @Override
    public String getMonitorPidPath(String ip) {
        // There is no pid file for this middleware, so callers get null and must handle it.
        return null;
    }

    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot-tong.zip";
    }

    @Override
    public String getRobotDomainPath(String monitorDir) {
        // The inherited two-argument overload joins this fragment onto the given monitor
        // directory.
        String fragment = "/domains/e-monitor-robot";
        return super.getRobotDomainPath(monitorDir,fragment);
    }

    @Override
    public String getLicensePath() {
        return InstallConstant.LICENSE_PATH + "tw" + File.separator + "license.dat";
    }

    @Override
    public String checkLicense(String ip, String path) {
        // A setting of "0" turns the check off, and the empty string means no problem. A missing
        // key or any other value runs the full check.
        String midLicenseCheck = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "midLicenseCheck");
        if (StringUtils.equals(midLicenseCheck, "0")) {
            return "";
        }
        String javaHome = System.getProperty("java.home");
        String javaCommand = javaHome + "/bin/java";
        String lichelp = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app" + File.separator + "lichelp";
        File file = new File(path);
        // The helper takes the directory and the file name as two separate arguments. The path is
        // split here, and both parts are quoted because they go into a shell line.
        String parPath = file.getParentFile().getAbsolutePath();
        String name = file.getName();
        // prints the license contents through the TongWeb helper jar
        String result = XcShellUtils.doLinuxShellLocal(javaCommand + " -classpath :"+lichelp+"/tongweb.jar:"+lichelp+"/bcprov.jar com.tongweb.util.ShowInfo "+shellQuote(parPath)+" "+shellQuote(name),"getMidLicenseInfo");
        LicenseDetail licenseDetail = buildLicenseDetail(result);
        String expiryDate = licenseDetail.getExpiryDate();
        // A non-blank message from the inherited expiry check is returned before any edition check
        // runs.
        String checkLicenseExpiryDate = checkLicenseExpiryDate(expiryDate);
        if (StringUtils.isNotBlank(checkLicenseExpiryDate)) {
            return checkLicenseExpiryDate;
        }
        // The order matters: the embedded marker is tested first and the 7.0.C marker before 8.0.
        // Output carrying several markers therefore gets the first matching message, and text with
        // none of them passes as an empty string.
        if (result.contains("Embed")) {
            return "此为东方通内嵌版本,系统需要使用东方通7企业版";
        } else if (result.contains("TW_Version_Number=7.0.C")) {
            return "此为东方通7容器云版本,系统需要使用东方通7企业版";
        } else if (result.contains("TW_Version_Number=8.0")) {
            return "此为东方通8企业版本,系统需要使用东方通7企业版";
        } else if (result.contains("TongHttpServer")) {
            return "此为东方通TongHttpServer产品授权,系统需要使用东方通7企业版web产品授权";
        }

        return "";
    }

    @Override
    public LicenseDetail buildLicenseDetail(String licence) {
        LicenseDetail licenseDetail = new LicenseDetail();
            String versionText = licence;
            // The text is split on the platform line separator, which is "\n" on Linux. A later
            // matching line overwrites an earlier one.
            String[] split = versionText.split(System.getProperty("line.separator"));
            for (String s : split) {
                if (s.contains("project_name")) {
                    // A line is used only when it holds exactly one "=". For example,
                    // "project_name=abc" gives "abc", while "a=b=c" or "project_name=" (whose
                    // trailing empty part is dropped by split) leave the field unset.
                    String[] split1 = s.split("=");
                    if (split1.length==2){
                        licenseDetail.setCustomerName(split1[1]);
                    }
                } else if (s.contains("end_date")) {
                    String[] split1 = s.split("=");
                    if (split1.length == 2) {
                        // The value "-1" is replaced by the fixed "permanent" text, and any other
                        // value is kept as printed.
                        licenseDetail.setExpiryDate(StringUtils.equals(split1[1],"-1")?"永久":split1[1]);
                    }
                }
            }
        // When no usable end_date line is found, the expiry becomes "err", so callers never
        // receive a blank expiry.
        if (StringUtils.isBlank(licenseDetail.getExpiryDate())) {
            licenseDetail.setExpiryDate("err");
        }
        return licenseDetail;
    }

    @Override
    public void buildLicenseInfo(String ip,LicenseInfo licenseInfo,String midPath) {
        String versionText = "";
        try {
            // The three invocations are tried in order, and the loop stops at the first output
            // that contains end_date. If none does, the last command's output is parsed.
            for(String ver : Arrays.asList("./version.sh","./version.sh 2>&1","sh version.sh")) {
                // The quoted path is followed by /bin, which the shell joins into a single word,
                // e.g. 'dir'/bin.
                versionText = XcShellUtils.doLinuxShellRemote(ip, "cd "+shellQuote(midPath)+"/bin;"+ver);
                if (versionText.contains("end_date")) {
                    break;
                }
            }
            LicenseDetail licenseDetail = buildLicenseDetail(versionText);
            if (StringUtils.isNotBlank(licenseDetail.getExpiryDate())) {
                licenseInfo.setCustomerName(licenseDetail.getCustomerName());
                licenseInfo.setExpiryDate(licenseDetail.getExpiryDate());
            }
        } catch (Exception e) {
            // Any exception marks both fields "err", and the raw output gathered so far is logged
            // with the exception text.
            LogUtil.writeLog("midlicense","","授权解析失败："+versionText+ XcUtils.getExceptionString(e));
            licenseInfo.setCustomerName("err");
            licenseInfo.setExpiryDate("err");
        }

    }

    @Override
    public String getLicensePathByIp(String ip) {
        // listFiles returns null when the license directory is missing, and the default path is
        // used then. When several file names contain the ip, the first one in listing order wins.
        File[] files = new File(getLicensePath()).getParentFile().listFiles(f -> f.getName().contains(ip));
        return files==null||files.length==0?getLicensePath():files[0].getAbsolutePath();
    }

    @Override
    public String getLicensePathInMiddleware(String midPath) {
        return midPath + File.separator + "license.dat";
    }

    @Override
    public String getDomainConfPath(String domainPath) {
        return new File(domainPath + File.separator + "conf" + File.separator + "tongweb.xml").getAbsolutePath();
    }

    @Override
    public String getJvmConfPath(String domainPath) {
        return domainPath + File.separator + "bin" + File.separator + "external.vmoptions";
    }

    @Override
    public String getDomainConfPathByServerName(String serverName) {
        List<Map<String, Object>> serverInfo = MicroServerManager.getInstance().queryByServerName(serverName);
        // An unknown server name yields an empty string. Otherwise only the first matching row's
        // install_path is used.
        if (serverInfo.size() == 0) {
            return "";
        }
        return getDomainConfPath(serverInfo.get(0).get("install_path") + "");
    }

    @Override
    public String getDomainDirFragment() {
        return "domains" + File.separator;
    }

    @Override
    public String getMiddlewarePkgName() {
        return "tw.zip";
    }

    @Override
    public boolean prepareInstallPacket() {
        return super.prepareInstallPacket();
    }

    @Override
    public String getMonitorLogPath() {
        return PlatformConfigHelper.monitorMidPath + "/logs";
    }

    @Override
    public String getRobotLogPath(String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String monitorDir = machineInfo.getMonitorDir();
        // The machine record supplies the monitor directory, and the robot domain's logs sit under
        // it.
        return monitorDir +"/domains/e-monitor-robot/logs";
    }

    @Override
    public int getAdminPort(String serverPath) {
        // -1 signals that no admin port is given for this middleware.
        return -1;
    }

    private static String shellQuote(String value) {
        // Each ' is closed, emitted inside double quotes, and reopened. For example, a'b becomes
        // 'a'"'"'b', which the shell reads back as a'b.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }
}
