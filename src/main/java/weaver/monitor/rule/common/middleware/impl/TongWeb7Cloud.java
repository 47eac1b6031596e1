/*
 * Adapts the shared Middleware contract to the cloud edition 7 of this middleware. Licenses are
 * read the same way as for the enterprise edition: the helper jar's ShowInfo output or a remote
 * version.sh run is parsed into key=value fields. The edition checks here reject enterprise,
 * embedded and 8.0 licenses instead. prepareInstallPacket adds a local step before install: it
 * checks that the license and the package exist, unpacks the package, replaces the license inside
 * it and packs it again. No robot is packaged for this edition, so the robot name and domain path
 * are null.
 */
package weaver.monitor.rule.common.middleware.impl;

import java.io.File;
import java.nio.file.Paths;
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
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.middleware.pojo.LicenseDetail;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

public class TongWeb7Cloud extends Middleware {
    @Override
    public String getMonitorPidPath(String ip) {
        // There is no pid file for this edition, so callers receive null.
        return null;
    }

    @Override
    public String getRobotPkgName() {
        // No robot package ships with this edition, so callers get null and must not build a robot
        // path from it.
        return null;
    }

    @Override
    public String getRobotDomainPath(String monitorDir) {
        return null;
    }

    @Override
    public String getLicensePath() {
        // The license lives under the "tw" folder of the cloud license directory, not the install
        // license directory.
        return InstallConstant.CLOUD_LICENSE_PATH + "tw" + File.separator + "license.dat";
    }

    @Override
    public String getLicensePathByIp(String ip) {
        // A missing directory makes listFiles return null, and the default path is used. Otherwise
        // the first file whose name contains the ip is chosen.
        File[] files = new File(getLicensePath()).getParentFile().listFiles(f -> f.getName().contains(ip));
        return files==null||files.length==0?getLicensePath():files[0].getAbsolutePath();
    }

    @Override
    public String getLicensePathInMiddleware(String midPath) {
        return midPath + File.separator + "license.dat";
    }

    @Override
    public String checkLicense(String ip, String path) {
        // The value "0" skips the check entirely and reports no problem.
        String midLicenseCheck = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "midLicenseCheck");
        if (StringUtils.equals(midLicenseCheck, "0")) {
            return "";
        }
        String javaHome = System.getProperty("java.home");
        String javaCommand = javaHome + "/bin/java";
        String lichelp = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app" + File.separator + "lichelp";
        File file = new File(path);
        // The helper takes the folder and the file name as separate arguments, and both are
        // shell-quoted.
        String parPath = file.getParentFile().getAbsolutePath();
        String name = file.getName();
        // prints the license contents through the TongWeb helper jar
        String result = XcShellUtils.doLinuxShellLocal(javaCommand + " -classpath :"+lichelp+"/tongweb.jar:"+lichelp+"/bcprov.jar com.tongweb.util.ShowInfo "+shellQuote(parPath)+" "+shellQuote(name),"getMidLicenseInfo");
        LicenseDetail licenseDetail = buildLicenseDetail(result);
        String expiryDate = licenseDetail.getExpiryDate();
        // An expiry problem reported by the inherited check takes priority over the edition
        // checks.
        String checkLicenseExpiryDate = checkLicenseExpiryDate(expiryDate);
        if (StringUtils.isNotBlank(checkLicenseExpiryDate)) {
            return checkLicenseExpiryDate;
        }
        // The 7.0 test excludes 7.0.C output, because "TW_Version_Number=7.0" is also a prefix of
        // the cloud marker. Without that exclusion, a valid cloud license would be rejected as the
        // enterprise edition.
        if (result.contains("Embed")) {
            return "此为东方通内嵌版本,系统需要使用东方通7容器云版本";
        } else if (result.contains("TW_Version_Number=7.0") && !result.contains("TW_Version_Number=7.0.C")){
            return "此为东方通7企业版本,系统需要使用东方通7容器云版本";
        }
        else if (result.contains("TW_Version_Number=8.0")) {
            return "此为东方通8企业版本,系统需要使用东方通7容器云版本";
        } else if (result.contains("TongHttpServer")) {
            return "此为东方通TongHttpServer产品授权,系统需要使用东方通7容器云版本";
        }

        return "";
    }

    @Override
    public LicenseDetail buildLicenseDetail(String licence) {
        LicenseDetail licenseDetail = new LicenseDetail();
            String versionText = licence;
            // Lines split on the platform separator are scanned. project_name is tested before
            // end_date, so a line containing both sets only the customer name.
            String[] split = versionText.split(System.getProperty("line.separator"));
            for (String s : split) {
                if (s.contains("project_name")) {
                    // Only a line with exactly one "="  is used: "end_date=-1" gives the permanent
                    // marker, while "end_date=" splits to one part and is ignored.
                    String[] split1 = s.split("=");
                    if (split1.length==2){
                        licenseDetail.setCustomerName(split1[1]);
                    }
                } else if (s.contains("end_date")) {
                    String[] split1 = s.split("=");
                    if (split1.length == 2) {
                        licenseDetail.setExpiryDate(StringUtils.equals(split1[1],"-1")?"永久":split1[1]);
                    }
                }
            }
        // If no end_date was read, "err" is stored, so the expiry is never blank on return.
        if (StringUtils.isBlank(licenseDetail.getExpiryDate())) {
            licenseDetail.setExpiryDate("err");
        }
        return licenseDetail;
    }

    @Override
    public void buildLicenseInfo(String ip,LicenseInfo licenseInfo,String midPath) {
        String versionText = "";
        try {
            // The variants run in order until one prints end_date. If none does, the output of "sh
            // version.sh" is parsed.
            for(String ver : Arrays.asList("./version.sh","./version.sh 2>&1","sh version.sh")) {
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
            // On any exception both fields become "err", and the partial output is logged.
            LogUtil.writeLog("midlicense","","授权解析失败："+versionText+ XcUtils.getExceptionString(e));
            licenseInfo.setCustomerName("err");
            licenseInfo.setExpiryDate("err");
        }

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
        // No row for the server name gives an empty string. Otherwise the first row's install_path
        // decides the domain.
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
        return "tongweb-cloud.tar.gz";
    }

    @Override
    public boolean prepareInstallPacket() {
        // Both inputs must exist before anything is changed on disk, and each missing one is
        // logged and returns false.
        String licensePath = MiddlewareContext.getLicensePath();
        if (!new File(licensePath).exists()) {
            LogUtil.writeLog("prepareInstallPacket","","未找到授权"+licensePath);
            return false;
        }
        File files = new File(MiddlewareContext.getMiddlewarePkgPath());
        if (!files.exists()) {
            LogUtil.writeLog("prepareInstallPacket","","没有找到中间件安装包"+MiddlewareContext.getMiddlewarePkgPath());
            return false;
        }

        String eMonitorRootPath = AnsibleConfig.E_MONITOR_ROOT_PATH;
        // Passing the root through Paths.get drops a trailing separator, so replacing the default
        // root below does not leave a doubled slash.
        eMonitorRootPath = Paths.get(eMonitorRootPath).toString();

        String initTarPath = InstallConstant.XC_TOOLS_MIDDLEWARE + "/cloud/initTar";
        // The work folder is deleted and recreated so that no files from an earlier run get packed
        // again.
        XcUtils.deleteFile(initTarPath);
        new File(initTarPath).mkdirs();

        // unpack the cloud package, swap in the uploaded license and pack it again
        String script = "tar -zxvf /opt/weaver/e-monitor/package/xc_tools/middleware/cloud/tongweb-cloud.tar.gz -C /opt/weaver/e-monitor/package/xc_tools/middleware/cloud/initTar" +
                "&&rm -f /opt/weaver/e-monitor/package/xc_tools/middleware/cloud/initTar/tongweb-cloud-7.0.C.6/tongweb/kernel/license.dat" +
                "&&cp /opt/weaver/e-monitor/cloudlicense/tw/license.dat /opt/weaver/e-monitor/package/xc_tools/middleware/cloud/initTar/tongweb-cloud-7.0.C.6/tongweb/kernel/license.dat" +
                "&&cd /opt/weaver/e-monitor/package/xc_tools/middleware/cloud/initTar" +
                "&&tar zcvf tongweb-cloud.tar.gz tongweb-cloud-7.0.C.6" +
                "&&rm -f /opt/weaver/e-monitor/package/xc_tools/middleware/cloud/tongweb-cloud.tar.gz" +
                "&&mv tongweb-cloud.tar.gz ../" +
                "&&echo okk";

        // The script is written for the default root, and every occurrence of that root is swapped
        // for the configured one before it runs.
        script = script.replace("/opt/weaver/e-monitor", eMonitorRootPath);
        String result = XcShellUtils.doLinuxShellLocal(script, "prepareInstallPacket");

        // The steps are chained with &&, so "okk" is printed only when every step succeeded. Any
        // failure, such as a missing folder in the archive, makes this return false.
        return result.contains("okk");
    }



    @Override
    public String getMonitorLogPath() {
        return PlatformConfigHelper.monitorMidPath + "/logs";
    }

    @Override
    public String getRobotLogPath(String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String monitorDir = machineInfo.getMonitorDir();
        // The robot logs sit under the monitor directory recorded for the machine.
        return monitorDir +"/domains/e-monitor-robot/logs";
    }

    @Override
    public int getAdminPort(String serverPath) {
        // -1 means no admin port is provided.
        return -1;
    }

    private static String shellQuote(String value) {
        // A single quote becomes '"'"' inside the surrounding single quotes, so x'y is passed to
        // the shell as 'x'"'"'y'.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }
}
