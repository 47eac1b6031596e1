/*
 * Supplies the middleware-specific answers that the Middleware base class asks for: package names,
 * instance and log paths under the E10 layout, and license handling. checkLicense unpacks the
 * lmadm tool from the cluster package into a local work directory once, copies the given license
 * in, runs import-lic and view-lic, and passes the parsed expiry to checkLicenseExpiryDate.
 * buildLicenseInfo runs view-lic on a remote host instead, and both routes parse the output with
 * buildLicenseDetail. prepareInstallPacket rewrites the install tarball so it carries the current
 * license, and getInstallSh builds a deploy command from inventory credentials read by
 * getServerInfo.
 */
package weaver.monitor.rule.common.middleware.impl;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.Middleware;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.middleware.pojo.LicenseDetail;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

public class Bes extends Middleware {
    public String midName = "宝蓝德";

    @Override
    public String getMonitorPidPath(String ip) {
        // No PID file path is defined for this middleware, so callers receive null for every ip.
        return null;
    }

    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot-bes.zip";
    }

    @Override
    public String getRobotDomainPath(String monitorDir) {
        String fragment = "/E10/instances/e-monitor-robot";
        // The robot instance sits under the E10 instances tree of the monitor directory; the base
        // overload builds the final path from this fragment.
        return super.getRobotDomainPath(monitorDir, fragment);
    }

    @Override
    public int getAdminPort(String serverPath) {
        // Returns -1 for any path; no admin port is read from the server configuration here.
        return -1;
    }

    @Override
    public String getLicensePath() {
        return InstallConstant.LICENSE_PATH + "bes" + File.separator + "bes.lic.txt";
    }

    @Override
    public String getLicensePathByIp(String ip) {
        File[] files = new File(getLicensePath()).getParentFile().listFiles(f -> f.getName().contains(ip));
        // listFiles returns null when the license directory is missing, so both that case and "no
        // match" fall back to the default license file.
        return files != null && files.length != 0 ? files[0].getAbsolutePath() : getLicensePath();
    }

    @Override
    public String getLicensePathInMiddleware(String midPath) {
        return midPath + File.separator + "license" + File.separator + "bes.lic.txt";
    }

    @Override
    public String checkLicense(String ip, String path) {
        String midLicenseCheck = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "midLicenseCheck");
        // Only the exact value "0" skips the check and returns an empty message; an absent key
        // yields null, which is not equal to "0", so the check runs.
        if (StringUtils.equals(midLicenseCheck, "0")) {
            return "";
        }
        //授权检测工具目录
        String workDir = InstallConstant.APP_DIR + "lichelp" + File.separator + "bes";
        //授权目录
        String licenseDir = workDir + File.separator + "license";
        // The source license is always copied to this fixed name, so lmadm imports from one known
        // path whatever the incoming file was called.
        String licensePath = licenseDir + File.separator + "bes.lic.txt";
        String binDir = workDir + File.separator + "bin";
        String lmadmPath = workDir + File.separator + "bin" + File.separator + "lmadm";
        // The bin directory serves as the marker that the tool is already unpacked; later calls
        // reuse it and skip extraction.
        if(!new File(binDir).exists()){
            String bes = InstallConstant.XC_TOOLS_MIDDLEWARE + "bescluster.tar.gz";
            if (!new File(bes).exists()) {
                return "无法获取到" + bes + ",无法检测授权!";
            }
            new File(workDir).mkdirs();
            // The tar result is not inspected here; the second bin check below is what detects a
            // failed or incomplete extraction.
            XcShellUtils.doLinuxShellLocal("tar -zxvf " + shellQuote(bes) + " -C " + shellQuote(workDir), "midLicenseCheck");

            //删除授权检测用不到的目录
            for (String dir : Arrays.asList("docs", "logs", "modules", "system", "conf", "applications", "media")){
                XcUtils.deleteFile(workDir + File.separator + dir);
            }
        }

        // Reached after an extraction attempt that did not produce bin, for example a corrupt
        // archive.
        if(!new File(binDir).exists()){
            return "工具目录创建失败,无法检测授权!";
        }
        // Empties the license directory so that no file left by an earlier check sits beside the
        // one copied in next.
        File[] files = new File(licenseDir).listFiles();
        if (files != null && files.length != 0){
            for (File file : files) {
                XcUtils.deleteFile(file.getAbsolutePath());
            }
        }
        // The copy result is not checked, so this log line is the record of whether the source
        // existed; without it the lmadm output carries no Expiry.date and the expiry stays unset.
        LogUtil.writeLog("midLicenseCheck","",path + "文件存在状态：" + new File(path).exists());
        XcUtils.copyFileAndRename(path,licensePath);
        String script = shellQuote(lmadmPath) + " import-lic  --sourcepath=" + shellQuote(licensePath) + ";" + shellQuote(lmadmPath) + " view-lic";
        // The exports are prefixed to the same command string, so both lmadm calls run with the
        // platform JDK first on PATH.
        script = "export JAVA_HOME=" + PlatformConfigHelper.jdkPath + ";" +
                "export PATH=.:$JAVA_HOME/bin:$PATH;" + script;
        // Output of import-lic and view-lic arrives as one text; buildLicenseDetail only picks out
        // the key lines, so the extra import output is harmless.
        String result = XcShellUtils.doLinuxShellLocal(script, "midLicenseCheck");
        LicenseDetail licenseDetail = buildLicenseDetail(result);
        String expiryDate = licenseDetail.getExpiryDate();
        return checkLicenseExpiryDate(expiryDate);
    }

    @Override
    public LicenseDetail buildLicenseDetail(String licence) {
        LicenseDetail licenseDetail = new LicenseDetail();
        String  versionText = licence;
        // Parses key=value lines. For "Customer.name=abc", split("=") gives two parts and "abc" is
        // stored; "Customer.name=" yields one part because split drops trailing empties, and a
        // value containing "=" yields three, so both are ignored. A later matching line overwrites
        // an earlier one.
        String[] split = versionText.split(System.getProperty("line.separator"));
        for (String s : split){
            if(s.contains("Customer.name")){
                String[] split1 = s.split("=");
                if(split1.length == 2){
                    licenseDetail.setCustomerName(split1[1]);
                }
            }else if(s.contains("Expiry.date")){
                String[] split1 = s.split("=");
                if(split1.length == 2){
                    licenseDetail.setExpiryDate(split1[1]);
                }
            }
        }
        // Checked on the whole text: a customer name with no Expiry.date key anywhere means a
        // permanent license, stored as "永久". A present but malformed expiry line does not trigger
        // this.
        if (licence.contains("Customer.name") && !licence.contains("Expiry.date")) {
            licenseDetail.setExpiryDate("永久");
        }
        return licenseDetail;
    }

    @Override
    public void buildLicenseInfo(String ip, LicenseInfo licenseInfo_master, String midPath) {
        // Declared outside the try so the catch block can log the raw tool output next to the
        // exception.
        String versionText = "";
        try {
            // lmadm is started relative to midPath/bin on the remote host, so the middleware path
            // must point at the installation root.
            String script = "cd " + shellQuote(midPath + "/bin") + ";./lmadm view-lic";
            script = "export JAVA_HOME=" + PlatformConfigHelper.jdkPath + ";" +
                    "export PATH=.:$JAVA_HOME/bin:$PATH;" + script;
            versionText = XcShellUtils.doLinuxShellRemote(ip, script);
            LicenseDetail licenseDetail = buildLicenseDetail(versionText);
            // Fields are overwritten only when an expiry was found; otherwise licenseInfo_master
            // keeps whatever it already held.
            if (StringUtils.isNotBlank(licenseDetail.getExpiryDate())) {
                licenseInfo_master.setCustomerName(licenseDetail.getCustomerName());
                licenseInfo_master.setExpiryDate(licenseDetail.getExpiryDate());
            }
        } catch (Exception e) {
            // Any failure, including in the remote shell call, marks both fields "err".
            LogUtil.writeLog("midlicense","","授权解析失败：" + versionText + XcUtils.getExceptionString(e));
            licenseInfo_master.setCustomerName("err");
            licenseInfo_master.setExpiryDate("err");
        }
    }

    /**
     * 获取配置文件的路径
     */
    @Override
    public String getDomainConfPath(String domainPath) {
        // Resolves a relative domainPath against the process working directory; getJvmConfPath
        // names the same file but returns it unresolved.
        return new File(domainPath + File.separator + "conf" + File.separator + "server.config")
                .getAbsolutePath();
    }

    @Override
    public String getJvmConfPath(String domainPath) {
        return domainPath + File.separator + "conf" + File.separator + "server.config";
    }

    @Override
    public String getDomainConfPathByServerName(String serverName) {
       List<Map<String,Object>> serverInfo = MicroServerManager.getInstance().queryByServerName(serverName);
        // Uses the first matching row only; a null install_path becomes the string "null" through
        // concatenation.
        if(serverInfo.size() == 0){
            return "";
        }
        return getDomainConfPath(serverInfo.get(0).get("install_path") + "");
    }

    @Override
    public String getInstallSh(String ip) {
        HashMap<String, String> serverInfo = getServerInfo(ip);
        // The leading semicolon lets this be appended to another shell command, and tail -1 keeps
        // only the last output line. Missing inventory entries fall back to the "xuser" and "xxx"
        // defaults.
        return ";java -Dserver.port=8123 -jar E10Monitor.jar bes deployservice " + ip + " "
                + serverInfo.getOrDefault("user", "xuser") + " " + serverInfo.getOrDefault("pass", "xxx") + "|tail -1";
    }

    @Override
    public String getDomainDirFragment() {
        return "E10Node/instances/";
    }

    @Override
    public String getMiddlewarePkgName() {
        String openContainerInstall = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH,"openContainerInstall");
        // The flag is compared ignoring case; any other value, or none, selects the cluster
        // package.
        if (openContainerInstall != null && openContainerInstall.equalsIgnoreCase("1")){
            return "BES-AppServer-Standard.tar.gz";
        }
        return "bescluster.tar.gz";
    }

    @Override
    public boolean prepareInstallPacket() {
        // On Tomcat no middleware package is repacked and the step reports success.
        if(PlatformConfigHelper.isTomcat()) {
            return true;
        }
        // Only the file name is taken from the context path; extraction and replacement below use
        // XC_TOOLS_MIDDLEWARE, so the package must live in that directory.
        File files = new File(MiddlewareContext.getMiddlewarePkgPath());
        if(!files.exists()){
            LogUtil.writeLog("install","","没有在" + InstallConstant.XC_TOOLS_MIDDLEWARE + "找到中间件安装包");
            return false;
        }
        String licensePath = MiddlewareContext.getLicensePath();
        String pkgName = files.getName();
        //1、解压到一个目录下
        String initTarPath = InstallConstant.XC_TOOLS_MIDDLEWARE + "initTar";
        // Removes leftovers of an earlier run so the rebuilt archive holds only this package's
        // contents.
        XcUtils.deleteFile(initTarPath);
        new File(initTarPath).mkdirs();
        // The marker is echoed only when tar exits with status 0, so its presence in the captured
        // output is the success test.
        String extractResult = XcShellUtils.doLinuxShellLocal("tar -zxvf " +  shellQuote(InstallConstant.XC_TOOLS_MIDDLEWARE + pkgName) + " -C " + shellQuote(initTarPath) + " && echo EXTRACT_OK");
        if (!StringUtils.contains(extractResult, "EXTRACT_OK")) {
            LogUtil.writeLog("install", "", "解压中间件安装包失败");
            XcUtils.deleteFile(initTarPath);
            return false;
        }
        //2、删除license目录下的文件并替换为当前授权的文件。
        XcShellUtils.doLinuxShellLocal("rm -f " + shellQuote(initTarPath + "/license/" + new File(licensePath).getName()));
        XcShellUtils.doLinuxShellLocal("cp " + shellQuote(licensePath) + " " + shellQuote(initTarPath + "/license/"));
        //3、压缩替换原安装包。
        String packResult = XcShellUtils.doLinuxShellLocal("cd " + shellQuote(initTarPath) + " && tar zcvf " + shellQuote(pkgName) + " ./* && echo PACK_OK");
        if (!StringUtils.contains(packResult, "PACK_OK")) {
            LogUtil.writeLog("install", "", "重新打包中间件安装包失败");
            XcUtils.deleteFile(initTarPath);
            return false;
        }
        // The original package is removed only after repacking succeeded, then replaced by the
        // rebuilt one.
        XcShellUtils.doLinuxShellLocal("rm -f " + shellQuote(InstallConstant.XC_TOOLS_MIDDLEWARE + pkgName));
        XcShellUtils.doLinuxShellLocal("mv " + shellQuote(initTarPath + "/" + pkgName) + " " + shellQuote(InstallConstant.XC_TOOLS_MIDDLEWARE));
        //4、删除临时文夹
        XcUtils.deleteFile(initTarPath);
        return true;
    }

    @Override
    public String getMonitorLogPath() {
        return PlatformConfigHelper.monitorMidPath + "/E10/instances/e-monitor/logs";
    }

    @Override
    public String getRobotLogPath(String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String monitorDir = machineInfo.getMonitorDir();
        // Logs sit under the robot instance inside the monitor directory recorded for that
        // machine.
        return monitorDir + "/E10/instances/e-monitor-robot/logs";
    }

    /*
     * 从ansible主机清单中读取该ip的用户名和转义后的密码
     */
    public HashMap<String, String> getServerInfo(String ip){
        // Expects space-separated inventory lines with the ip in field 0, ansible_user='…' in
        // field 2 and ansible_ssh_pass='…' in field 4; the first line whose ip matches wins, and
        // no match returns an empty map.
        HashMap<String, String> hashMap = new HashMap<>();
        String hostsFileName = String.format("%s%s%s",
                RuntimeUtil.getAnsibleConfPath(), File.separator, "connection_hosts");
        List<String> contents = FileUtil.getLineContend(new File(hostsFileName), "UTF-8");
        for (String content : contents) {
            String[] s = content.split(" ");
            if(StringUtils.equals(ip,s[0].trim())){
                hashMap.put("user",s[2].replace("ansible_user='","").replace("'",""));
                // Every single quote is stripped, not just the wrapping pair.
                String str = s[4].replace("ansible_ssh_pass='","").replace("'","");
                String regEx="[\\u00A0\\s\"`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
                Pattern p = Pattern.compile(regEx);
                Matcher m = p.matcher(str);
                // Prefixes each listed character with a backslash so the password survives
                // unquoted in the shell command from getInstallSh: p@ss becomes p\@ss.
                str = m.replaceAll("\\\\$0");
                hashMap.put("pass",str);
                return hashMap;
            }
        }
        return hashMap;
    }

    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
        // quote, reopen), so a'b becomes 'a'\''b' and reaches the command as one literal word.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
