/*
 * Implements the Middleware hooks for the container tarball build, which keeps license.xml at its
 * package root and has no domain layout. Its config paths, log paths and domain fragment are
 * empty, and its admin port is -1. License reading follows the domain-based variant, including the
 * local asadmin tool check and the remote fallback, but the default license lives under the cloud
 * license directory. prepareInstallPacket rewrites the AAMS-V10 tarball so it carries the license
 * before installation, and it returns true only when the shell script reports success.
 */
package weaver.monitor.rule.common.middleware.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import weaver.monitor.config.AnsibleConfig;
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

/**
 *
 * 中间件类
 * 通过初始化不同中间件类，使各自用各自的方法，实现接口抽象不同中间件<br/>
 */
public class ApusicCloud extends Middleware {

    public String getLicensePath() {
        // The default license is kept under CLOUD_LICENSE_PATH rather than the plain license
        // directory.
        return InstallConstant.CLOUD_LICENSE_PATH + "apusic" + File.separator + "license.xml";
    }

    public String getLicensePathByIp(String ip) {
        // Uses the same substring match on the IP as the non-container variant. A missing folder
        // or no match falls back to the default license.
        File[] files = new File(getLicensePath()).getParentFile().listFiles(f -> f.getName().contains(ip));
        return files == null || files.length == 0 ? getLicensePath() : files[0].getAbsolutePath();
    }

    public String getLicensePathInMiddleware(String midPath) {
        // In this build the license sits directly in the middleware directory, with no aas
        // subfolder.
        return midPath + File.separator + "license.xml";
    }

    public String checkLicense(String ip, String path) {
        // A value of exactly "0" disables the check and returns the empty string.
        String midLicenseCheck = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "midLicenseCheck");
        if (StringUtils.equals(midLicenseCheck, "0")) {
            return "";
        }
        String workDir = InstallConstant.APP_DIR + "lichelp" + File.separator + "apusic";
        String licenseDir = workDir + File.separator + "aas";
        String licensePath = licenseDir + File.separator + "license.xml";
        String binDir = workDir + File.separator + "bin";
        String asadminPath = workDir + File.separator + "bin" + File.separator + "asadmin";
        // Uses the same lichelp/apusic work directory as the non-container variant, so whichever
        // check runs first extracts ApusicAS.zip for both.
        if (!new File(binDir).exists()) {
            String ApusicAS = InstallConstant.XC_TOOLS_MIDDLEWARE + "ApusicAS.zip";
            if (!new File(ApusicAS).exists()) {
                return "无法获取到" + ApusicAS + ",无法检测授权!";
            } else {
                new File(workDir).mkdirs();
                XcShellUtils.doLinuxShellLocal("unzip -o " + ApusicAS + " -d " + workDir, "midLicenseCheck");
            }
        }
        if (!new File(binDir).exists()) {
            return "工具目录创建失败,无法检测授权!";
        }
        LogUtil.writeLog("midLicenseCheck", "", path + "文件存在状态：" + (new File(path).exists()));
        // The candidate file is copied to the tool's aas/license.xml before asadmin version is
        // run.
        XcUtils.copyFileAndRename(path, licensePath);
        String result = XcShellUtils.doLinuxShellLocal(asadminPath + " version", "midLicenseCheck");
        LicenseDetail licenseDetail = null;
        // Output containing Expire is parsed as JSON; otherwise the file at path is read as XML.
        if (result.contains("Expire")) {
            licenseDetail = buildLicenseDetail(result);
        } else {
            licenseDetail = buildLicenseDetail(path);
        }
        return checkLicenseDetail(ip, licenseDetail);
    }

    /**
     * 自定义获取授权信息
     *
     * @param licence asadmin version 的输出，或授权文件路径
     * @return 授权详情
     */
    public LicenseDetail buildLicenseDetail(String licence) {
        LogUtil.writeLog("midlicense", "", "buildLicenseDetail入参:" + licence);
        LicenseDetail licenseDetail = new LicenseDetail();
        // Any argument containing Expire is treated as command output. A failed JSON extraction
        // leaves the detail's fields unset.
        if (licence.contains("Expire")) {
            licence = XcUtils.getJsonStrPlus(licence);
            LogUtil.writeLog("midlicense", "", "getJsonStrPlus结果:" + licence);
            if (StringUtils.isNotBlank(licence) && licence.contains("Expire") && licence.startsWith("{")) {
                try {
                    JSONObject jsonObject = JSON.parseObject(licence);
                    // A missing key throws on toString and is caught, giving err in both fields.
                    String licenseExpireDate = jsonObject.get("license Expire Date").toString();
                    String Client = jsonObject.get("license Client Name").toString();
                    LogUtil.writeLog("midlicense", "", "过期时间解析结果:" + licenseExpireDate);
                    licenseDetail.setExpiryDate(StringUtils.isBlank(licenseExpireDate) ? "永久" : licenseExpireDate);
                    licenseDetail.setCustomerName(StringUtils.isBlank(Client) ? "---" : Client);
                } catch (Exception e) {
                    licenseDetail.setExpiryDate("err");
                    licenseDetail.setCustomerName("err");
                    LogUtil.writeLog("midlicense", "", licence + "授权check解析失败" + XcUtils.getExceptionString(e));
                }
            }
        } else {
            String licencePath = licence;
            try {
                // 禁止解析外部实体
                SAXReader reader = new SAXReader();
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Element license = reader.read(new File(licencePath)).getRootElement();
                String licensee = license.attributeValue("licensee");
                String expiration = license.attributeValue("expiration");
                String bindIp = license.attributeValue("ip");
                licenseDetail.setBindIp(bindIp);
                // A blank licensee marks both fields err; a blank expiration alone becomes 永久.
                if (StringUtils.isBlank(licensee)) {
                    licenseDetail.setExpiryDate("err");
                    licenseDetail.setCustomerName("err");
                    LogUtil.writeLog("midlicense", "", "授权check解析失败,未获取到客户名称");
                } else {
                    licenseDetail.setExpiryDate(StringUtils.isBlank(expiration) ? "永久" : expiration);
                    licenseDetail.setCustomerName(licensee);
                }
            } catch (Exception e) {
                licenseDetail.setExpiryDate("err");
                licenseDetail.setCustomerName("err");
                LogUtil.writeLog("midlicense", "", "授权check解析失败" + XcUtils.getExceptionString(e));
            }
        }
        return licenseDetail;
    }

    /**
     * 通过远程方式获取授权信息<br>
     * 优先解析远程 asadmin version 的输出，否则拉取远程授权文件到本地解析<br>
     *
     * @param ip 远程机器ip
     * @param licenseInfo 待填充的授权信息
     * @param midPath 中间件目录
     */
    public void buildLicenseInfo(String ip, LicenseInfo licenseInfo, String midPath) {
        String binPath = midPath + "/bin";
        // 获取版本信息
        String verScript = "./asadmin version";
        // Remote asadmin version output with Expire is parsed directly. Otherwise the remote
        // license file is fetched and parsed.
        String version = XcShellUtils.doLinuxShellRemote(ip, "cd " + binPath + ";" + verScript);
        LicenseDetail licenseDetail = null;
        if (version.contains("Expire")) {
            licenseDetail = buildLicenseDetail(version);
        } else {
            String licensePath = midPath + "/aas/license.xml";
            // The temp folder name is the IP without dots, and the earlier copy is deleted so that
            // a failed fetch yields err rather than old data.
            String replaceIp = ip.replace(".", "");
            String licenseTempPath = InstallConstant.LICENSE_PATH + "temp/" + replaceIp;
            // 先删老的授权文件
            File file = new File(licenseTempPath + "/license.xml");
            file.delete();
            //远程获取授权文件到本地
            XcShellUtils.getFileFromRemote(ip, licensePath, licenseTempPath);
            licenseDetail = buildLicenseDetail(file.getAbsolutePath());
        }
        // Only the expiry date and customer name reach licenseInfo.
        licenseInfo.setExpiryDate(licenseDetail.getExpiryDate());
        licenseInfo.setCustomerName(licenseDetail.getCustomerName());
    }

    @Override
    public String getDomainConfPath(String domainPath) {
        // No domain.xml exists for this build, so getDomainConfPathByServerName also ends in an
        // empty string for every server name.
        return "";
    }

    @Override
    public String getJvmConfPath(String domainPath) {
        return "";
    }

    @Override
    public String getDomainConfPathByServerName(String serverName) {
        List<Map<String, Object>> serverInfo = MicroServerManager.getInstance().queryByServerName(serverName);
        if (serverInfo.size() == 0) return "";
        return getDomainConfPath(serverInfo.get(0).get("install_path") + "");
    }

    @Override
    public int getAdminPort(String serverPath) {
        // Returns -1, the value the domain-based variant uses when the port cannot be read.
        return -1;
    }

    @Override
    public String getDomainDirFragment() {
        return "";
    }

    @Override
    public String getMiddlewarePkgName() {
        // Always the tarball, whatever openContainerInstall says.
        return "AAMS-V10.tar.gz";
    }

    @Override
    public boolean prepareInstallPacket() {
        // Both the license from MiddlewareContext and the package must exist. If either is
        // missing, the method logs it and returns false before any file is changed.
        String licensePath = MiddlewareContext.getLicensePath();
        if (!new File(licensePath).exists()) {
            LogUtil.writeLog("prepareInstallPacket", "", "未找到授权" + licensePath);
            return false;
        }
        File files = new File(MiddlewareContext.getMiddlewarePkgPath());
        if (!files.exists()) {
            LogUtil.writeLog("prepareInstallPacket", "", "没有找到中间件安装包" + MiddlewareContext.getMiddlewarePkgPath());
            return false;
        }
        String eMonitorRootPath = AnsibleConfig.E_MONITOR_ROOT_PATH;
        eMonitorRootPath = Paths.get(eMonitorRootPath).toString();
        String initTarPath = InstallConstant.XC_TOOLS_MIDDLEWARE + "/cloud/initTar";
        // initTar is deleted and recreated so that files from an earlier run are not packed into
        // the new tarball.
        XcUtils.deleteFile(initTarPath);
        new File(initTarPath).mkdirs();
        // Each step is chained with &&, so okk is echoed only if the extraction, license swap,
        // repack and move all succeed. Packing from inside initTar keeps the archive's entries in
        // the layout they were extracted with, and the original package is replaced in place.
        String script = "tar -zxvf /opt/weaver/e-monitor/package/xc_tools/middleware/cloud/AAMS-V10.tar.gz -C /opt/weaver/e-monitor/package/xc_tools/middleware/cloud/initTar"
                + "&&rm -f /opt/weaver/e-monitor/package/xc_tools/middleware/cloud/initTar/AAMS-V10/license.xml"
                + "&&cp /opt/weaver/e-monitor/cloudlicense/apusic/license.xml /opt/weaver/e-monitor/package/xc_tools/middleware/cloud/initTar/AAMS-V10/license.xml"
                + "&&cd /opt/weaver/e-monitor/package/xc_tools/middleware/cloud/initTar"
                + "&&tar zcvf AAMS-V10.tar.gz ./*"
                + "&&rm -f /opt/weaver/e-monitor/package/xc_tools/middleware/cloud/AAMS-V10.tar.gz"
                + "&&mv AAMS-V10.tar.gz ../"
                + "&&echo okk";
        // The script is written against a fixed root. Every occurrence of that root is replaced by
        // the configured E_MONITOR_ROOT_PATH, so the package, work and license paths move
        // together.
        script = script.replace("/opt/weaver/e-monitor", eMonitorRootPath);
        String result = XcShellUtils.doLinuxShellLocal(script, "prepareInstallPacket");
        // Success is judged only by the marker in the captured output, not by an exit code.
        return result.contains("okk");
    }

    @Override
    public String getMonitorLogPath() {
        // This build reports no monitor or robot log directory, and callers get empty paths.
        return "";
    }


    @Override
    public String getRobotLogPath(String machineId) {
        return "";
    }
}
