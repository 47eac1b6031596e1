/*
 * Models the TongWeb 8 cloud edition for the monitor, with the same structure as the enterprise
 * variant but its own package and license locations. checkLicense runs the vendor ShowInfo tool
 * locally on the license file and parses its key=value output with buildLicenseDetail. It then
 * applies the inherited expiry check and rejects any edition other than 8 cloud. buildLicenseInfo
 * reads a remote version.sh through the same parser. prepareInstallPacket extracts the cloud
 * archive under a cloud subdirectory, replaces its license and repacks it in place.
 */
package weaver.monitor.rule.common.middleware.impl;

import java.io.File;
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

public class TongWeb8Cloud extends Middleware {

    @Override
    public String getMonitorPidPath(String ip) {
        // Returns null, so callers get no pid path for this middleware.
        return null;
    }

    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot-tongcloud8.zip";
    }

    @Override
    public String getRobotDomainPath(String monitorDir) {
        String fragment = "/domains/e-monitor-robot";
        return super.getRobotDomainPath(monitorDir, fragment);
    }

    @Override
    public String getLicensePath() {
        // Cloud licenses are kept under CLOUD_LICENSE_PATH in a tw8 subdirectory, apart from the
        // enterprise ones.
        return InstallConstant.CLOUD_LICENSE_PATH + "tw8" + File.separator + "license.dat";
    }

    @Override
    public String getLicensePathByIp(String ip) {
        // Picks a file whose name contains the ip as a substring, taking the first listFiles
        // match. With no match, or no readable directory, it falls back to the default path.
        File[] files = new File(getLicensePath()).getParentFile().listFiles(f -> f.getName().contains(ip));
        return files == null || files.length == 0 ? getLicensePath() : files[0].getAbsolutePath();
    }

    @Override
    public String getLicensePathInMiddleware(String midPath) {
        return midPath + File.separator + "license.dat";
    }

    @Override
    public String checkLicense(String ip, String path) {
        // Only the value "0" turns the check off and returns "" (no problem).
        String midLicenseCheck = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "midLicenseCheck");
        if (StringUtils.equals(midLicenseCheck, "0"))
            return "";
        String javaHome = System.getProperty("java.home");
        String javaCommand = javaHome + "/bin/java";
        String lichelp = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app" + File.separator + "lichelp";
        File file = new File(path);
        // path needs a directory part, because a bare file name has no parent File.
        String parPath = file.getParentFile().getAbsolutePath();
        String name = file.getName();
        String result = XcShellUtils.doLinuxShellLocal(javaCommand + " -classpath :" + lichelp + "/tongweb.jar:" + lichelp + "/bcprov.jar com.tongweb.util.ShowInfo " + shellQuote(parPath) + " " + shellQuote(name), "getMidLicenseInfo");
        LicenseDetail licenseDetail = buildLicenseDetail(result);
        String expiryDate = licenseDetail.getExpiryDate();
        // A non-blank expiry message takes precedence over every edition test below.
        String checkLicenseExpiryDate = checkLicenseExpiryDate(expiryDate);
        if(StringUtils.isNotBlank(checkLicenseExpiryDate)){
            // 票据过期
            return checkLicenseExpiryDate;
        }
        if (result.contains("Embed")) {
            return "此为东方通内嵌版本,系统需要使用东方通8容器云版本";
        } else if (result.contains("TW_Version_Number=8.0") && !result.contains("TW_Version_Number=8.0.C")) {
            return "此为东方通8企业版本,系统需要使用东方通8容器云版本";
        } else if (result.contains("TW_Version_Number=7.0")) {
            return "此为东方通7企业版本,系统需要使用东方通8容器云版本";
        } else if (result.contains("TongHttpServer")) {
            return "此为东方通TongHttpServer产品授权,系统需要使用东方通8容器云版本";
        }
        return "";
    }

    @Override
    public LicenseDetail buildLicenseDetail(String licence){

        LicenseDetail licenseDetail = new LicenseDetail();
        String versionText = licence;
        String line = System.getProperty("line.separator");
        // Splitting on the platform separator leaves a trailing "\r" on lines ending in "\r\n".
        // Only end_date is trimmed.
        String[] split = versionText.split(line);
        for (String s : split) {
            if (s.contains("project_name")) {
                String[] split1 = s.split("=");
                if (split1.length == 2)
                    licenseDetail.setCustomerName(split1[1]);
            } else if (s.contains("end_date")) {
                // Lines with more than one "=" are skipped. An exact value of "-1" means a
                // permanent license.
                String[] split1 = s.split("=");
                if (split1.length == 2)
                    licenseDetail.setExpiryDate(StringUtils.equals(split1[1], "-1") ? "永久" : split1[1].trim());
            }
        }
        // A missing end_date becomes "err", so the expiry date returned is never blank.
        if (StringUtils.isBlank(licenseDetail.getExpiryDate())){
            licenseDetail.setExpiryDate("err");
        }
        return licenseDetail;
    }

    @Override
    public void buildLicenseInfo(String ip, LicenseInfo licenseInfo_master, String midPath){
        try {
            // Runs version.sh in midPath/bin on the remote host. A thrown exception marks both
            // fields "err".
            String versionText = XcShellUtils.doLinuxShellRemote(ip, "cd " + shellQuote(midPath + "/bin") + ";./version.sh");
            LicenseDetail licenseDetail = buildLicenseDetail(versionText);
            if (StringUtils.isNotBlank(licenseDetail.getExpiryDate())) {
                licenseInfo_master.setCustomerName(licenseDetail.getCustomerName());
                licenseInfo_master.setExpiryDate(licenseDetail.getExpiryDate());
            }
        } catch (Exception e) {
            LogUtil.writeLog("midlicense", "", "授权解析失败：" + XcUtils.getExceptionString(e));
            licenseInfo_master.setCustomerName("err");
            licenseInfo_master.setExpiryDate("err");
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
        // Returns "" when no server record matches. Otherwise the first row's install_path is
        // used, with null becoming "null".
        List<Map<String, Object>> serverInfo = MicroServerManager.getInstance().queryByServerName(serverName);
        if (serverInfo.size() == 0)
            return "";
        return getDomainConfPath(serverInfo.get(0).get("install_path") + "");
    }
    @Override
    public String getDomainDirFragment() {
        return "domains" + File.separator;
    }

    @Override
    public String getMiddlewarePkgName() {
        return "tongweb8-cloud.tar.gz";
    }

    @Override
    public boolean prepareInstallPacket() {
        // 生成安装包
        File files = new File(MiddlewareContext.getMiddlewarePkgPath());
        if (!files.exists()) {
            LogUtil.writeLog("install", "", "没有在" + InstallConstant.XC_TOOLS_MIDDLEWARE + "找到中间件安装包");
            return false;
        }
        String licensePath = MiddlewareContext.getLicensePath();
        String pkgName = MiddlewareContext.getMiddlewarePkgName();
        // The cloud package and its scratch directory sit under a cloud subdirectory of
        // XC_TOOLS_MIDDLEWARE. initTarPath ends in "/", so file names are appended directly.
        String cloudmiddleware = InstallConstant.XC_TOOLS_MIDDLEWARE + "/cloud/";
        String initTarPath = cloudmiddleware + "initTar/";
        // Clearing and recreating the scratch directory keeps leftovers from earlier runs out of
        // the archive.
        XcUtils.deleteFile(initTarPath);
        new File(initTarPath).mkdirs();
        // EXTRACT_OK is echoed only if tar succeeds. Otherwise the scratch directory is removed
        // and false is returned.
        String extractResult = XcShellUtils.doLinuxShellLocal("tar -zxvf " + cloudmiddleware + pkgName + "  -C " + initTarPath + " && echo EXTRACT_OK");
        if (!StringUtils.contains(extractResult, "EXTRACT_OK")) {
            LogUtil.writeLog("install", "", "解压中间件安装包失败");
            XcUtils.deleteFile(initTarPath);
            return false;
        }
        new File(initTarPath);
        // The stale license of the same name is deleted before the current license file is copied
        // in.
        XcShellUtils.doLinuxShellLocal("rm -f " + shellQuote(initTarPath + new File(licensePath).getName()));
        XcShellUtils.doLinuxShellLocal("cp " + shellQuote(licensePath) + " " + initTarPath);
        // Packing "*" from inside the scratch directory keeps the entries at the archive's top
        // level. PACK_OK confirms that tar succeeded.
        String packResult = XcShellUtils.doLinuxShellLocal("cd " + initTarPath + " && tar zcvf " + pkgName + "  * && echo PACK_OK");
        if (!StringUtils.contains(packResult, "PACK_OK")) {
            LogUtil.writeLog("install", "", "重新打包中间件安装包失败");
            XcUtils.deleteFile(initTarPath);
            return false;
        }
        // The old cloud archive is removed, the new one is moved into its place, and the scratch
        // directory is cleaned up.
        XcShellUtils.doLinuxShellLocal("rm -f " + cloudmiddleware + pkgName);
        XcShellUtils.doLinuxShellLocal("mv " + initTarPath + "/" + pkgName + " " + cloudmiddleware);
        XcUtils.deleteFile(initTarPath);
        // This returns true once the package exists and extraction and repacking succeeded; the
        // results of the other shell commands are not checked.
        return true;
    }

    @Override
    public String getMonitorLogPath() {
        return PlatformConfigHelper.monitorMidPath + "/logs";
    }

    @Override
    public String getRobotLogPath(String machineId) {
        // The machine id must resolve to a MachineInfo, because its monitor directory is read
        // directly.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String monitorDir = machineInfo.getMonitorDir();
        return monitorDir + "/domains/e-monitor-robot/logs";
    }

    @Override
    public int getAdminPort(String serverPath) {
        // -1 signals that there is no admin port.
        return -1;
    }

    /**
     * Single-quotes the value for the shell, with each embedded quote rewritten as '\''. A null
     * value becomes 'null'.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
}
