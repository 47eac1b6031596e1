/*
 * Describes a middleware type whose license is an XML file made of key/value license-element
 * entries, of which only the expiration is used. checkLicense parses a local file and passes its
 * expiry to the inherited date check. buildLicenseInfo deletes the stale temp copy, copies the
 * remote license into a per-IP temp directory and parses it. getAdminPort reads the admin listener
 * port from the server's domain.xml. The rest supply robot, log and config paths.
 */
package weaver.monitor.rule.common.middleware.impl;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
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
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.rule.common.util.XmlUtils;
import weaver.monitor.util.PropUtil;

public class PAS extends Middleware {


    @Override
    public String getMonitorPidPath(String ip) {
        // No monitor PID path is defined for this middleware.
        return null;
    }

    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot-pas.zip";
    }

    @Override
    public String getRobotDomainPath(String monitorDir) {
        // Robot instances sit under node/insts/e-monitor-robot of the monitor directory; the
        // inherited overload builds the full path from this fragment.
        String fragment = "/node/insts/e-monitor-robot";
        return getRobotDomainPath(monitorDir,fragment);
    }

    @Override
    public String getLicensePath() {
        return InstallConstant.LICENSE_PATH + "pas" + File.separator + "primetonlicense.xml";
    }

    @Override
    public String getLicensePathByIp(String ip) {
        // Returns the first license file whose name contains the IP, or the default path.
        // listFiles gives null when the directory is missing, hence the null check.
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
        return   midPath + File.separator+"conf"+ File.separator + "primetonlicense.xml";
    }


    @Override
    public String checkLicense(String ip, String path) {
        // Setting midLicenseCheck to "0" skips the check and returns an empty message.
        String midLicenseCheck = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "midLicenseCheck");
        if (StringUtils.equals(midLicenseCheck, "0")) {
            return "";
        }
        LicenseDetail licenseDetail = buildLicenseDetail(path);
        // Only the expiry date is judged here; a parse failure passes "err" on to
        // checkLicenseExpiryDate.
        String expiryDate = licenseDetail.getExpiryDate();

        return checkLicenseExpiryDate(expiryDate);
    }

    @Override
    public LicenseDetail buildLicenseDetail(String licence) {

        LicenseDetail licenseDetail = new LicenseDetail();
        String licencePath = licence;
        File file = new File(licencePath);
        try {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = reader.read(file);
            Element rootElement = document.getRootElement();
            // The expected path is root/license-group/license. The loop takes the first
            // license-element whose key attribute is "expiration". With no such element the expiry
            // stays "". For example, value="unlimited" is stored as 永久 (permanent).
            Element license = rootElement.element("license-group").element("license");
            List<Element> elements = license.elements("license-element");
            String expiryDate="";
            for (Element element : elements) {
                if (StringUtils.equals(element.attributeValue("key"),"expiration")){
                    expiryDate=element.attributeValue("value");
                    break;
                }
            }
            licenseDetail.setExpiryDate(StringUtils.equals("unlimited",expiryDate)?"永久":expiryDate);
            // No customer name is read from this file, so "-" is stored.
            licenseDetail.setCustomerName("-");
            return licenseDetail;
        } catch (Exception e) {
            // Any read or structure error, such as a missing license-group, leaves both fields as
            // "err" and is logged.
            licenseDetail.setExpiryDate("err");
            licenseDetail.setCustomerName("err");
            LogUtil.writeLog("midlicense", "", "授权check解析失败"+XcUtils.getExceptionString(e));
        }
        return licenseDetail;
    }

    @Override
    public void buildLicenseInfo(String ip, LicenseInfo licenseInfo, String midPath) {
        // The remote path uses "/" because it is resolved on the remote host, not with the local
        // File.separator.
        String licensePath = midPath+"/conf/primetonlicense.xml";

        String replaceIp = ip.replace(".", "");
        String licenseTempPath = InstallConstant.LICENSE_PATH+"temp"+"/"+replaceIp;
        File file = new File(licenseTempPath + "/primetonlicense.xml");
        file.delete();
        XcShellUtils.getFileFromRemote(ip,licensePath,licenseTempPath);

        LicenseDetail licenseDetail = buildLicenseDetail(licenseTempPath + "/primetonlicense.xml");
        licenseInfo.setExpiryDate(licenseDetail.getExpiryDate());
        licenseInfo.setCustomerName(licenseDetail.getCustomerName());
    }



    @Override
    public String getDomainConfPath(String domainPath) {
        // This returns null, so getDomainConfPathByServerName gives "" when no server row matches
        // and null when one does.
        return null;
    }

    @Override
    public String getJvmConfPath(String domainPath) {
        return   domainPath + File.separator + "config" + File.separator + "domain.xml";
    }

    @Override
    public String getDomainConfPathByServerName(String serverName) {
       List<Map<String, Object>> serverInfo = MicroServerManager.getInstance().queryByServerName(serverName);
        if (serverInfo.size() == 0){
            return "";
        }
        return getDomainConfPath(serverInfo.get(0).get("install_path") + "");
    }

    @Override
    public int getAdminPort(String serverPath) {

        // The lookup runs config[name=server-config], then network-listener[name=admin-listener],
        // then its port attribute. Any exception, including a non-numeric port, is printed and
        // yields -1.
        String configFilePath = serverPath + File.separator + "config/domain.xml";


        try {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = reader.read(configFilePath);
            Element rootElement = document.getRootElement();

            Element config = XmlUtils.getElement(rootElement, "config", "name", "server-config");
            Element network = XmlUtils.getElement(config, "network-listener", "name", "admin-listener");

            return Integer.parseInt(network.attributeValue("port"));
        } catch (Exception e) {
            e.printStackTrace();

        }
        return -1;
    }

    @Override
    public String getDomainDirFragment() {
        // Domain instances are under node/insts/ relative to the middleware root.
        return    "node/insts/";
    }

    @Override
    public String getMiddlewarePkgName() {
        return "pas-web.zip";
    }

    @Override
    public boolean prepareInstallPacket() {
        // This keeps the inherited package checks unchanged.
        return super.prepareInstallPacket();
    }

    @Override
    public String getMonitorLogPath() {
        // Logs sit in the logs directory of the monitor middleware path.
        return PlatformConfigHelper.monitorMidPath+"/logs";
    }

    @Override
    public String getRobotLogPath(String machineId) {
        // The robot's logs are under node/insts/e-monitor-robot/logs of the machine's monitor
        // directory.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String monitorDir = machineInfo.getMonitorDir();
        return   monitorDir + "/node/insts/e-monitor-robot/logs";
    }
}
