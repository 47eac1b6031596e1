/*
 * Implements the Middleware hooks for a domain-based server laid out under aas/. It builds the
 * pid, log, robot and domain.xml paths, picks the install package from configuration, and reads
 * the admin port from domain.xml. License checks run checkLicense, then a local asadmin tool, then
 * buildLicenseDetail, then the base checkLicenseDetail; buildLicenseInfo does the same reading
 * against a remote machine through the shell helpers. buildLicenseDetail accepts either asadmin
 * version output or a license.xml path, and both callers choose between them by whether the text
 * contains Expire.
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
import weaver.monitor.rule.common.util.XmlUtils;
import weaver.monitor.util.PropUtil;

/**
 *
 * 中间件类
 * 通过初始化不同中间件类，使各自用各自的方法，实现接口抽象不同中间件<br/>
 */
public class Apusic extends Middleware {
    public String midName = "金蝶V10";
    /**
     * 监控器pid路径
     *
     * @param ip 机器ip
     * @return pid文件路径
     */
    public String getMonitorPidPath(String ip) {
        // The machine record is only read in the non-master branch, so a master IP needs no
        // machine record to get a path.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
        String pidPath = "";
        if (isMaster) {
            pidPath = PlatformConfigHelper.monitorMidPath + "/aas/domains/mydomain/config/pid";
        } else {
            pidPath = machineInfo.getMonitorDir() + "/aas/nodes/localhost-mydomain/e-monitor-robot/config/pid";
        }
        // Paths.get rewrites the joined string into the platform's path form, e.g. forward slashes
        // become backslashes on Windows.
        return Paths.get(pidPath).toString();
    }

    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot-apusic.zip";
    }

    @Override
    public String getRobotDomainPath(String monitorDir) {
        // The robot sits under the node directory, not the domain directory that the master pid
        // and log paths use; the base overload joins this fragment onto monitorDir.
        String fragment = "/aas/nodes/localhost-mydomain/e-monitor-robot";
        return getRobotDomainPath(monitorDir, fragment);
    }

    public String getLicensePath() {
        return InstallConstant.LICENSE_PATH + "apusic" + File.separator + "license.xml";
    }

    public String getLicensePathByIp(String ip) {
        File[] files = new File(getLicensePath()).getParentFile().listFiles(f -> f.getName().contains(ip));
        return files == null || files.length == 0 ? getLicensePath() : files[0].getAbsolutePath();
    }

    public String getLicensePathInMiddleware(String midPath) {
        // An installed server keeps its license at aas/license.xml under the middleware directory.
        return midPath + File.separator + "aas" + File.separator + "license.xml";
    }

    public String checkLicense(String ip, String path) {
        // A midLicenseCheck value of exactly "0" switches the check off and returns the empty
        // string. Any other value, including an absent property, runs the check, and the early
        // returns below are error texts.
        String midLicenseCheck = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "midLicenseCheck");
        if (StringUtils.equals(midLicenseCheck, "0")) {
            return "";
        }
        String workDir = InstallConstant.APP_DIR + "lichelp" + File.separator + "apusic";
        String licenseDir = workDir + File.separator + "aas";
        String licensePath = licenseDir + File.separator + "license.xml";
        String binDir = workDir + File.separator + "bin";
        String asadminPath = workDir + File.separator + "bin" + File.separator + "asadmin";
        // The asadmin tool is unzipped into the lichelp work directory only when its bin folder is
        // missing, so later calls reuse the extracted copy.
        if (!new File(binDir).exists()) {
            String ApusicAS = InstallConstant.XC_TOOLS_MIDDLEWARE + "ApusicAS.zip";
            if (!new File(ApusicAS).exists()) {
                return "无法获取到" + ApusicAS + ",无法检测授权!";
            } else {
                new File(workDir).mkdirs();
                XcShellUtils.doLinuxShellLocal("unzip -o " + ApusicAS + " -d " + workDir, "midLicenseCheck");
            }
        }
        // Checked again because the unzip command's output is not inspected, and a failed
        // extraction leaves bin absent.
        if (!new File(binDir).exists()) {
            return "工具目录创建失败,无法检测授权!";
        }
        LogUtil.writeLog("midLicenseCheck", "", path + "文件存在状态：" + (new File(path).exists()));
        // The candidate license is placed at the tool's aas/license.xml, the same layout
        // getLicensePathInMiddleware describes, before asadmin version runs.
        XcUtils.copyFileAndRename(path, licensePath);
        String result = XcShellUtils.doLinuxShellLocal(asadminPath + " version", "midLicenseCheck");
        LicenseDetail licenseDetail = null;
        // Output containing Expire is parsed as JSON. Otherwise the original file at path is
        // parsed as XML, so a tool that prints no license data still yields a detail.
        if (result.contains("Expire")) {
            licenseDetail = buildLicenseDetail(result);
        } else {
            licenseDetail = buildLicenseDetail(path);
        }
        // The parsed detail and the IP go to the base class, whose string result is returned.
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
        // The branch uses the same Expire test as the callers, so any argument containing Expire
        // is treated as command output, not as a path.
        if (licence.contains("Expire")) {
            // getJsonStrPlus pulls the JSON part out of the mixed output. If that part is blank,
            // lacks Expire or does not start with {, the detail comes back with no fields set.
            licence = XcUtils.getJsonStrPlus(licence);
            LogUtil.writeLog("midlicense", "", "getJsonStrPlus结果:" + licence);
            if (StringUtils.isNotBlank(licence) && licence.contains("Expire") && licence.startsWith("{")) {
                try {
                    JSONObject jsonObject = JSON.parseObject(licence);
                    // A missing key makes get return null and toString throw, so the catch marks
                    // both fields err. A blank value instead becomes 永久 for the expiry date or ---
                    // for the customer name.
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
                // The data comes from the root element's licensee, expiration and ip attributes,
                // and the bind IP is stored even when the licensee is blank.
                Element license = reader.read(new File(licencePath)).getRootElement();
                String licensee = license.attributeValue("licensee");
                String expiration = license.attributeValue("expiration");
                String bindIp = license.attributeValue("ip");
                licenseDetail.setBindIp(bindIp);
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
        // Runs asadmin version from the remote bin directory. Output mentioning Expire is parsed
        // directly, without fetching the file.
        String version = XcShellUtils.doLinuxShellRemote(ip, "cd " + binPath + ";" + verScript);
        LicenseDetail licenseDetail = null;
        if (version.contains("Expire")) {
            licenseDetail = buildLicenseDetail(version);
        } else {
            String licensePath = midPath + "/aas/license.xml";
            String replaceIp = ip.replace(".", "");
            String licenseTempPath = InstallConstant.LICENSE_PATH + "temp/" + replaceIp;
            // 先删老的授权文件
            File file = new File(licenseTempPath + "/license.xml");
            // The old copy is removed first so that a failed fetch makes parsing fail with err
            // instead of reading an earlier download.
            file.delete();
            //远程获取授权文件到本地
            XcShellUtils.getFileFromRemote(ip, licensePath, licenseTempPath);
            licenseDetail = buildLicenseDetail(file.getAbsolutePath());
        }
        // Only the expiry date and customer name are copied to licenseInfo; the bind IP is not.
        licenseInfo.setExpiryDate(licenseDetail.getExpiryDate());
        licenseInfo.setCustomerName(licenseDetail.getCustomerName());
    }

    @Override
    public String getDomainConfPath(String domainPath) {
        // Points at the same domain.xml as getJvmConfPath, but returns it as an absolute path.
        return new File(domainPath + File.separator + "config" + File.separator + "domain.xml").getAbsolutePath();
    }

    @Override
    public String getJvmConfPath(String domainPath) {
        return domainPath + File.separator + "config" + File.separator + "domain.xml";
    }

    @Override
    public String getDomainConfPathByServerName(String serverName) {
        List<Map<String, Object>> serverInfo = MicroServerManager.getInstance().queryByServerName(serverName);
        // An empty query gives an empty string; otherwise the first row's install_path is used as
        // the domain path.
        if (serverInfo.size() == 0) return "";
        return getDomainConfPath(serverInfo.get(0).get("install_path") + "");
    }

    @Override
    public int getAdminPort(String serverPath) {
        String configFilePath = serverPath + File.separator + "config/domain.xml";
        try {
            // 禁止解析外部实体
            SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Walks domain.xml to the config named server-config, then to its admin-listener
            // network listener. Any exception while reading, navigating or parsing the port
            // returns -1.
            Element rootElement = reader.read(configFilePath).getRootElement();
            Element config = XmlUtils.getElement(rootElement, "config", "name", "server-config");
            Element network = XmlUtils.getElement(config, "network-listener", "name", "admin-listener");
            return Integer.parseInt(network.attributeValue("port"));
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public String getDomainDirFragment() {
        return "aas/nodes/localhost-mydomain/";
    }

    @Override
    public String getMiddlewarePkgName() {
        String openContainerInstall = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "openContainerInstall");
        // A value of "1", ignoring case, selects the container tarball; null or any other value
        // selects the zip.
        if (openContainerInstall != null && openContainerInstall.equalsIgnoreCase("1")) {
            return "AAMS-V10.tar.gz";
        } else {
            return "ApusicAS.zip";
        }
    }

    @Override
    public boolean prepareInstallPacket() {
        return super.prepareInstallPacket();
    }

    @Override
    public String getMonitorLogPath() {
        // The monitor's own log directory is under the master domain, unlike the robot logs, which
        // sit under each machine's node.
        return PlatformConfigHelper.monitorMidPath + "/aas/domains/mydomain/logs";
    }


    @Override
    public String getRobotLogPath(String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String monitorDir = machineInfo.getMonitorDir();
        return monitorDir + "/aas/nodes/localhost-mydomain/e-monitor-robot/logs";
    }
}
