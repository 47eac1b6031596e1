/*
 * Describes a middleware type whose license is read by running the middleware's own
 * get-license-info.sh, which prints JSON with exp-time and user. Locally, checkLicense builds a
 * work directory once from the bundled package, keeping only bin and lib and adding the script if
 * it is absent. On each check it copies in the license, runs the script and parses the output.
 * Remotely, buildLicenseInfo runs the script on the target host. The JDK setting chooses between
 * two package zips.
 */
package weaver.monitor.rule.common.middleware.impl;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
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

public class TAS extends Middleware {



    public String midName = "华宇";


    @Override
    public String getMonitorPidPath(String ip) {
        // No monitor PID path is defined for this middleware.
        return null;
    }

    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot-tas.zip";
    }

    @Override
    public String getRobotDomainPath(String monitorDir) {
        String fragment = "";
        // Robot domains need no extra fragment, so the inherited helper gets an empty string.
        return super.getRobotDomainPath(monitorDir, fragment);
    }

    @Override
    public String getLicensePath() {
        return InstallConstant.LICENSE_PATH + "tas" + File.separator + "tas.license";
    }

    @Override
    public String getLicensePathByIp(String ip) {
        // Picks the first license file whose name contains the IP, falling back to the default.
        // The null check covers a missing directory, for which listFiles returns null.
        File[] files = new File(getLicensePath()).getParentFile().listFiles(f -> {
            return f.getName().contains(ip);
        });
        return files != null && files.length != 0 ? files[0].getAbsolutePath() : getLicensePath();
    }


    /**
     * 拿到中间件内的授权文件路径
     */
    @Override
    public String getLicensePathInMiddleware(String midPath) {
        // The license file sits directly in the middleware root.
        return midPath + File.separator + "tas.license";
    }


    public String checkLicense(String ip, String path) {
        // Setting midLicenseCheck to "0" disables the check and returns an empty message.
        String midLicenseCheck = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "midLicenseCheck");
        if (StringUtils.equals(midLicenseCheck, "0")) {
            return "";
        }

        // The existence of the given file is only logged; the check continues even when the file
        // is missing.
        LogUtil.writeLog("midLicenseCheck", "", path + "文件存在状态：" + new File(path).exists());

        // The work directory is shared across calls. The setup below runs only while its bin
        // directory is absent, so a partly built directory is not rebuilt.
        String workDir = InstallConstant.APP_DIR + "lichelp" + File.separator + "tas";//检测工作目录
        String licensePath = workDir + File.separator + "tas.license";
        String binDir = workDir + File.separator + "bin";
        String licenseCmdPath = workDir + File.separator + "bin" + File.separator + "get-license-info.sh";


        if (!new File(binDir).exists()) {
            // Under jdk17 the jdk17 zip is used, matching getMiddlewarePkgName.
            String bkg = InstallConstant.XC_TOOLS_MIDDLEWARE + "tas.zip";
            if (StringUtils.equals(PlatformConfigHelper.usejdk,"jdk17")){
                bkg = InstallConstant.XC_TOOLS_MIDDLEWARE + "tas-jdk17.zip";
            }

            if (!new File(bkg).exists()) {
                return "无法获取到" + bkg + ",无法检测授权!";
            }
            //检测工作目录不存在,则创建并准备命令文件
            new File(workDir).mkdirs();
            // unzip -o overwrites without prompting, so a rerun after an interrupted setup does
            // not block.
            String command = "unzip -o " + bkg + " -d " + workDir;
            XcShellUtils.doLinuxShellLocal(command, "midLicenseCheck");
            //只保留bin和lib

            File[] files = new File(workDir).listFiles(); // 获取文件列表

            for (final File file : files) { // 遍历文件列表
                // matches needs the whole name to be "bin" or "lib", so a name like "library" is
                // deleted.
                if (!file.getName().matches("bin|lib")) { // 使用正则匹配，排除bin和lib
                    XcUtils.deleteFile(workDir + File.separator + file.getName());
                }
            }
//必要文件处理
            if (!new File(licenseCmdPath).exists()) {//没有命令文件则创建
                StringBuilder sb = new StringBuilder();
                sb.append("#!/bin/bash").append("\n");
                sb.append("# 切换到脚本所在目录的上级目录（tas根目录）").append("\n");
                sb.append("cd \"$(dirname \"$0\")/..\"").append("\n");
                sb.append("").append("\n");
                sb.append("# 进入lib/tas目录").append("\n");
                sb.append("cd lib/tas").append("\n");
                sb.append("").append("\n");
                sb.append("# 执行Java命令").append("\n");
                sb.append("java -Dfile.encoding=UTF-8 -cp \"*\" com.thunisoft.tas.server.Main getLicenseInfo");
                try {

                    XcUtils.writeContent2File(licenseCmdPath, sb.toString());
                    XcShellUtils.doLinuxShellLocal("chmod +x " + licenseCmdPath, "midLicenseCheck");
                } catch (IOException e) {
                    // A write failure is only logged; execution still reaches the script run
                    // below, whose output will then fail to parse and give "err".
                    LogUtil.writeLog("midLicenseCheck", "", licenseCmdPath + "文件创建失败：" + XcUtils.getExceptionString(e));
                }

            }

        }
        // The license under test is copied to workDir/tas.license before each run, replacing the
        // previous one.
        XcUtils.copyFileAndRename(path, licensePath);
        // The script's output text, not a file path, is what buildLicenseDetail receives here.
        String result = XcShellUtils.doLinuxShellLocal(licenseCmdPath, "midLicenseCheck");
        LicenseDetail licenseDetail = buildLicenseDetail(result);        //解析
        String expiryDate = licenseDetail.getExpiryDate();
        return checkLicenseExpiryDate(expiryDate);
    }

    @Override
    public LicenseDetail buildLicenseDetail(String licence) {

        LicenseDetail licenseDetail = new LicenseDetail();
        String versionText = licence;
        try {

            // XcUtils.getJsonStr is applied to the command output, and the result is parsed as an
            // object. A missing exp-time or user key yields null, and a non-string value throws
            // ClassCastException, which ends in "err".
            String jsonStr = XcUtils.getJsonStr(versionText);
            JSONObject entries = JSONUtil.parseObj(jsonStr);
            String expTime = (String) entries.get("exp-time");
            String user = (String) entries.get("user");
            licenseDetail.setCustomerName(user);
            licenseDetail.setExpiryDate(expTime);


        } catch (Exception e) {
            LogUtil.writeLog("midlicense", "", "授权解析失败：" + versionText + XcUtils.getExceptionString(e));
            licenseDetail.setCustomerName("err");
            licenseDetail.setExpiryDate("err");
        }
        return licenseDetail;
    }

    @Override
    public void buildLicenseInfo(String ip, LicenseInfo licenseInfo_master, String midPath) {
        String versionText = "";
        // Under a path containing "middleware", the command moves up one level and runs the first
        // get-license-info.sh that find reports. Otherwise it runs the script from midPath/bin.
        if (midPath.contains("middleware")) { //回退到上级目录,查找并执行授权命令
            versionText = XcShellUtils.doLinuxShellRemote(ip, "cd " + midPath + "/..;sh \"$(find ./ -name get-license-info.sh -type f -print -quit | head -n 1)\"");
        } else {
            versionText = XcShellUtils.doLinuxShellRemote(ip, "cd " + midPath + "/bin;sh get-license-info.sh");
        }
        LicenseDetail licenseDetail = buildLicenseDetail(versionText);
        // The output is parsed the same way as in the local check, so a failed remote run shows
        // "err".
        licenseInfo_master.setExpiryDate(licenseDetail.getExpiryDate());
        licenseInfo_master.setCustomerName(licenseDetail.getCustomerName());
    }


    @Override
    public String getDomainConfPath(String domainPath) {
        // Domain settings are in conf/tongweb.xml, returned as an absolute path.
        return new File(domainPath + File.separator + "conf" + File.separator + "tongweb.xml").getAbsolutePath();
    }

    @Override
    public String getJvmConfPath(String domainPath) {
        // JVM options are kept in bin/external.vmoptions, not in the domain XML.
        return domainPath + File.separator + "bin" + File.separator + "external.vmoptions";
    }

    @Override
    public String getDomainConfPathByServerName(String serverName) {
        // Uses the first matching row's install_path, or returns "" when no server has this name.
        List<Map<String, Object>> serverInfo = MicroServerManager.getInstance().queryByServerName(serverName);
        if (serverInfo.size() == 0) {
            return "";
        }
        return getDomainConfPath(serverInfo.get(0).get("install_path") + "");
    }

    @Override
    public String getDomainDirFragment() {

        // Domains live under the domains/ directory of the middleware root.
        return "domains" + File.separator;
    }

    @Override
    public String getMiddlewarePkgName() {
        if (PlatformConfigHelper.usejdk.equals("jdk17")) {
            return "tas-jdk17.zip";
        }
        return "tas.zip";
    }

    @Override
    public String getMonitorLogPath() {
        // Logs are in the logs directory under the monitor middleware path.
        return PlatformConfigHelper.monitorMidPath + "/logs";
    }

    @Override
    public String getRobotLogPath(String machineId) {
        // Robot logs are under domains/e-monitor-robot/logs of the machine's monitor directory.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String monitorDir = machineInfo.getMonitorDir();
        return monitorDir + "/domains/e-monitor-robot/logs";
    }

    @Override
    public int getAdminPort(String serverPath) {
        // No admin port is read for this middleware; -1 is returned every time.
        return -1;
    }
}
