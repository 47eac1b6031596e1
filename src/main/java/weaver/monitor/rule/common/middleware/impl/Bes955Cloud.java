/*
 * Supplies the paths, package names and shell commands that the Middleware base class needs for a
 * BES application server laid out under E10 instance directories. The license check unpacks a
 * bundled lmadm tool into a local work folder, imports the given license and parses the key=value
 * output through buildLicenseDetail. buildLicenseInfo parses a remote version.sh output with that
 * same method. prepareInstallPacket rebuilds the server archive with the cloud license inside it.
 * getInstallSh builds a deploy command whose SSH user and password come from getServerInfo, which
 * reads the Ansible connection_hosts file.
 */
package weaver.monitor.rule.common.middleware.impl;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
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
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

public class Bes955Cloud extends Middleware {

    public String midName = "宝蓝德955";

    @Override
    public String getMonitorPidPath(String ip) {

        return null;
    }

    @Override
    public String getRobotPkgName() {

        return "e-monitor-robot-bes.zip";
    }

    @Override
    public String getRobotDomainPath(String monitorDir) {

        String fragment = "/E10/instances/e-monitor-robot";
        return super.getRobotDomainPath(monitorDir, fragment);
    }

    @Override
    public int getAdminPort(String serverPath) {

        return -1;
    }

    @Override
    public String getLicensePath() {

        // Default cloud license is bes.lic.txt in a bes folder under the cloud license root;
        // getLicensePathByIp searches that same folder.
        return InstallConstant.CLOUD_LICENSE_PATH + "bes" + File.separator + "bes.lic.txt";
    }

    @Override
    public String getLicensePathByIp(String ip) {

        // Looks in the default license's folder for a file whose name contains the IP, so a
        // per-host license can sit beside the shared one; listFiles returns null when the folder
        // is missing.
        File[] files = new File(getLicensePath()).getParentFile().listFiles(f -> f.getName().contains(ip));

        // Falls back to the shared default when the folder is missing or nothing matches; with
        // several matches the first in listFiles order is used, and that order is not guaranteed.
        return (null == files || 0 == files.length) ? getLicensePath() : files[0].getAbsolutePath();

    }

    @Override
    public String getLicensePathInMiddleware(String midPath) {

        return midPath + File.separator + "license" + File.separator + "bes.lic.txt";
    }

    @Override
    public String checkLicense(String ip, String path) {

        // Setting midLicenseCheck to 0 in the install config skips the whole check and returns an
        // empty string without touching the tool folder.
        String midLicenseCheck = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "midLicenseCheck");
        if (StringUtils.equals(midLicenseCheck, "0")) {
            return "";
        }

        //工具路径
        String workDir = InstallConstant.APP_DIR + "lichelp" + File.separator + "bes";
        //授权文件夹
        String licenseDir = workDir + File.separator + "license";
        //授权文件路径
        String licensePath = licenseDir + File.separator + "bes.lic.txt";
        //命令文件夹
        String binDir = workDir + File.separator + "bin";
        //命令路径
        String lmadmPath = workDir + File.separator + "bin" + File.separator + "lmadm";

        //lmadm大小不符时删除工具目录，重新解压
        if (new File(lmadmPath).exists() && 355 != new File(lmadmPath).length()) {
            // An lmadm whose size is not exactly 355 bytes causes the whole work folder to be
            // removed, so the next block extracts it again.
            XcUtils.deleteFile(workDir);
        }

        //没有解压出tools
        if (!new File(binDir).exists()) {
            //安装包tools的地址
            String bes = InstallConstant.XC_TOOLS_MIDDLEWARE + "bes955cluster" + ".tar.gz";
            // Without the bundled archive the tool cannot be built, so an error message is
            // returned instead.
            if (!new File(bes).exists()) {
                return "无法获取到" + bes + ",无法检测授权!";
            }
            //创建工具目录
            new File(workDir).mkdirs();
            // Extraction output is not checked here; the bin test below decides whether it worked.
            XcShellUtils.doLinuxShellLocal("tar -zxvf " + bes + " -C " + workDir, "midLicenseCheck");

            // Only the command line tools and the license folder are needed, so the other server
            // folders from the archive are removed.
            for (String dir : Arrays.asList("docs", "logs", "modules", "system", "conf", "applications", "media")) {
                XcUtils.deleteFile(workDir + File.separator + dir);
            }
        }
        //解压后仍没有命令文件夹
        if (!new File(binDir).exists()) {
            return "工具目录创建失败,无法检测授权!";
        }
        //工具license路径清空
        File[] files = new File(licenseDir).listFiles();
        if (null != files && 0 != files.length) {
            for (File file : files) {
                XcUtils.deleteFile(file.getAbsolutePath());
            }
        }
        //授权路径移动到工具路径
        LogUtil.writeLog("midLicenseCheck", "", path + "文件存在状态：" + new File(path).exists());
        // The license under test is copied to a fixed name, so the import command can always use
        // the same path.
        XcUtils.copyFileAndRename(path, licensePath);
        String script = lmadmPath + " import-lic  --sourcepath=" + licensePath
                + ";" + lmadmPath + " view-lic";
        // 设置javahome
        script = "export JAVA_HOME=" + PlatformConfigHelper.jdkPath + ";export PATH=.:$JAVA_HOME/bin:$PATH;" + script;
        // import-lic and then view-lic run in one shell call; the view output holds the
        // Customer.name and Expiry.date lines parsed next.
        String result = XcShellUtils.doLinuxShellLocal(script, "midLicenseCheck");
        LicenseDetail licenseDetail = buildLicenseDetail(result);
        String expiryDate = licenseDetail.getExpiryDate();
        // The pass or fail message comes from the inherited checkLicenseExpiryDate.
        return checkLicenseExpiryDate(expiryDate);
    }

    @Override
    public LicenseDetail buildLicenseDetail(String licence) {

        LicenseDetail licenseDetail = new LicenseDetail();
        String versionText = licence;
        //解析授权
        String[] split = versionText.split(System.getProperty("line.separator"));
        for (String s : split) {
            if (s.contains("Customer.name")) {
                String[] split1 = s.split("=");
                // Only lines with exactly one '=' are used: Customer.name=abc gives abc, while a
                // value such as a=b=c splits into three parts and is ignored, leaving the field
                // unset.
                if (2 == split1.length) {
                    licenseDetail.setCustomerName(split1[1]);
                }
            } else if (s.contains("Expiry.date")) {
                String[] split1 = s.split("=");
                if (2 == split1.length) {
                    licenseDetail.setExpiryDate(split1[1]);
                }
            }
        }

        // A license that names a customer but has no expiry is recorded as permanent (永久); text
        // with neither key leaves the expiry empty.
        if (licence.contains("Customer.name") && !licence.contains("Expiry.date")) {
            licenseDetail.setExpiryDate("永久");
        }

        return licenseDetail;
    }

    @Override
    public void buildLicenseInfo(String ip, LicenseInfo licenseInfo_master, String midPath) {
        try {
            // version.sh on the remote host prints license details in the same key=value form that
            // lmadm view-lic uses.
            String versionText = XcShellUtils.doLinuxShellRemote(ip, "cd " + midPath + "/bin;./version.sh");
            LicenseDetail licenseDetail = buildLicenseDetail(versionText);
            // The target is updated only when an expiry was found, so output without license lines
            // leaves the earlier values in place.
            if (StringUtils.isNotBlank(licenseDetail.getExpiryDate())) {
                licenseInfo_master.setCustomerName(licenseDetail.getCustomerName());
                licenseInfo_master.setExpiryDate(licenseDetail.getExpiryDate());
            }
        } catch (Exception e) {
            LogUtil.writeLog("midlicense", "", "授权解析失败：" + XcUtils.getExceptionString(e));
            // Any remote or parse failure sets both fields to err, so callers can tell a failure
            // apart from an empty value.
            licenseInfo_master.setCustomerName("err");
            licenseInfo_master.setExpiryDate("err");
        }

    }

    @Override
    public String getDomainConfPath(String domainPath) {
        // Same file as getJvmConfPath, but resolved to an absolute path.
        return new File(domainPath + File.separator + "conf" + File.separator + "server.config").getAbsolutePath();
    }

    @Override
    public String getJvmConfPath(String domainPath) {
        return domainPath + File.separator + "conf" + File.separator + "server.config";
    }

    @Override
    public String getDomainConfPathByServerName(String serverName) {
        List<Map<String, Object>> serverInfo = MicroServerManager.getInstance().queryByServerName(serverName);
        // An unknown server name gives an empty path; otherwise the first row's install_path is
        // used, and concatenating it with "" turns it into text.
        if (0 == serverInfo.size()) {
            return "";
        }
        return getDomainConfPath(serverInfo.get(0).get("install_path") + "");
    }

    @Override
    public String getInstallSh(String ip) {
        HashMap<String, String> serverInfo = getServerInfo(ip);
        // The leading ; lets this fragment be appended to an earlier command. The monitor jar runs
        // on port 8123 with the deploy arguments, and tail -1 keeps only its last output line.
        // When the host is not in connection_hosts, xuser and xxx are passed instead.
        return ";java -Dserver.port=8123 -jar E10Monitor.jar " + "bes955cloud  deployservice " + ip + " "
                + serverInfo.getOrDefault("user", "xuser") + " " + serverInfo.getOrDefault("pass", "xxx") + "|tail -1";

    }

    @Override
    public String getDomainDirFragment() {
        // Relative fragment that ends in a slash, so a name can be appended directly.
        return "E10Node" + "/instances/";
    }

    @Override
    public String getMiddlewarePkgName() {
        return "BES-AppServer-Standard.tar.gz";
    }

    @Override
    public boolean prepareInstallPacket() {
        // Both the license named in MiddlewareContext and the middleware package must exist; if
        // either is missing, the reason is logged and false is returned before anything is
        // unpacked.
        String licensePath = MiddlewareContext.getLicensePath();
        if (!new File(licensePath).exists()) {
            LogUtil.writeLog("prepareCloudInstallPacket", "", "未找到授权" + licensePath);
            // 授权不存在
            return false;
        }
        File files = new File(MiddlewareContext.getMiddlewarePkgPath());
        if (!files.exists()) {
            LogUtil.writeLog("prepareCloudInstallPacket", "", "没有找到中间件安装包" + MiddlewareContext.getMiddlewarePkgPath());
            return false;
        }

        // 1. 解压出安装包
        String eMonitorRootPath = AnsibleConfig.E_MONITOR_ROOT_PATH;
        // Normalizing the root drops a trailing separator, so the concatenations below do not
        // double it.
        eMonitorRootPath = Paths.get(eMonitorRootPath).toString();

        String initTarPath = InstallConstant.XC_TOOLS_MIDDLEWARE + "/cloud/initTar";
        // initTar is recreated empty, so files from an earlier rebuild cannot end up in the new
        // archive.
        XcUtils.deleteFile(initTarPath);
        new File(initTarPath).mkdirs();

        // A single && chain extracts the package into initTar, replaces license/bes.lic.txt with
        // the cloud license, repacks the contents, deletes the old archive and moves the new one
        // into its place. Each step runs only if the one before succeeded, so okk is printed only
        // when every step worked.
        String script = "tar -zxvf " + eMonitorRootPath
                + "/package/xc_tools/middleware/cloud/BES-AppServer-Standard.tar.gz -C " + eMonitorRootPath
                + "/package/xc_tools/middleware/cloud/initTar&&rm -f " + eMonitorRootPath
                + "/package/xc_tools/middleware/cloud/initTar/license/bes.lic.txt&&cp " + eMonitorRootPath
                + "/cloudlicense/bes/bes.lic.txt " + eMonitorRootPath
                + "/package/xc_tools/middleware/cloud/initTar/license/bes.lic.txt&&cd " + eMonitorRootPath
                + "/package/xc_tools/middleware/cloud/initTar&&tar zcvf BES-AppServer-Standard.tar.gz ./*&&rm -f /"
                + eMonitorRootPath
                + "/package/xc_tools/middleware/cloud/BES-AppServer-Standard.tar.gz&&mv BES-AppServer-Standard.tar.gz ../&&echo okk";
        script = script.replace("/opt/weaver/e-monitor", eMonitorRootPath);
        String result = XcShellUtils.doLinuxShellLocal(script, "prepareCloudInstallPacket");

        // Success is judged only by the okk marker in the shell output.
        return result.contains("okk");
    }

    @Override
    public String getMonitorLogPath() {

        return PlatformConfigHelper.monitorMidPath + "/E10/instances/e-monitor/logs";
    }

    @Override
    public String getRobotLogPath(String machineId) {

        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String monitorDir = machineInfo.getMonitorDir();
        // Robot logs live under the machine's own monitor folder, which is looked up by id in
        // MachineInfoManager.
        return monitorDir + "/E10/instances/e-monitor-robot/logs";
    }

    public HashMap<String, String> getServerInfo(String ip) {
        HashMap<String, String> hashMap = new HashMap<>();
        // connection_hosts in the Ansible config folder holds one host per line, with fields
        // separated by single spaces.
        String hostsFileName = String.format("%s%s%s", RuntimeUtil.getAnsibleConfPath(), File.separator, "connection_hosts");
        List<String> contents = FileUtil.getLineContend(new File(hostsFileName), "UTF-8");
        for (String content : contents) {
            String[] s = content.split(" ");
            // The first line whose first field equals the IP is used; that line must have the user
            // in its third field and the SSH password in its fifth.
            if (StringUtils.equals(ip, s[0].trim())) {
                //用户名
                hashMap.put("user", s[2].replace("ansible_user='", "").replace("'", ""));
                String str = s[4].replace("ansible_ssh_pass='", "").replace("'", "");
                // 特殊字符转译
                String regEx = "[\\u00A0\\s\"`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
                Pattern p = Pattern.compile(regEx);
                Matcher m = p.matcher(str);
                str = m.replaceAll("\\\\$0");
                //密码
                hashMap.put("pass", str);
                return hashMap;
            }
        }

        // No matching line gives an empty map, and getInstallSh then falls back to its defaults.
        return hashMap;
    }
}
