/*
 * Supplies paths and license handling for an InforSuite application server whose nodes live under
 * as/nodes/localhost-domain1. Licenses are XML files, and buildLicenseDetail reads the type,
 * customer and expiry from them. checkLicense rejects embedded and container types and passes
 * every other license to the inherited checkLicenseDetail. buildLicenseInfo first copies a host's
 * license from the remote machine into a local temp folder and then parses it. Preparing the
 * install package is left to the base class.
 */
package weaver.monitor.rule.common.middleware.impl;

import java.io.File;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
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
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

public class InforSuiteV10 extends Middleware {

    @Override
    public String getMonitorPidPath(String ip) {

        return null;
    }

    @Override
    public String getRobotPkgName() {

        return "e-monitor-robot-inforv10.zip";
    }

    @Override
    public String getRobotDomainPath(String monitorDir) {
        return super.getRobotDomainPath(monitorDir, "/as/nodes/localhost-domain1/e-monitor-robot");
    }

    @Override
    public String getLicensePath() {
        // The default license is license.infor in an inforv10 folder under the shared license
        // root; getLicensePathByIp searches that same folder.
        return InstallConstant.LICENSE_PATH + "inforv10" + File.separator + "license.infor";
    }

    @Override
    public String getLicensePathByIp(String ip) {

        // A file whose name contains the IP takes precedence over the default, using the first hit
        // in listFiles order. A missing folder (null) or no hit falls back to the default.
        File[] files = new File(getLicensePath()).getParentFile().listFiles(f -> f.getName().contains(ip));

        return (null == files || 0 == files.length) ? getLicensePath() : files[0].getAbsolutePath();

    }

    @Override
    public String getLicensePathInMiddleware(String midPath) {

        return midPath + File.separator + "as" + File.separator + "license.infor";
    }

    @Override
    public String checkLicense(String ip, String path) {

        // Setting midLicenseCheck to 0 turns the check off, and an empty string is returned.
        String midLicenseCheck = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "midLicenseCheck");
        if (StringUtils.equals(midLicenseCheck, "0")) {
            return "";
        }

        // Here the argument is a file path, and buildLicenseDetail reads that file as XML.
        LicenseDetail licenseDetail = buildLicenseDetail(path);
        String type = licenseDetail.getType();
        // The licensee element holds the edition; Embedded and Container editions are refused with
        // a message asking for the standard edition.
        if (StringUtils.equals(type, "Embedded")) {
            return "此为中创内嵌版本授权，请换成标准版";
        }

        if (StringUtils.equals(type, "Container")) {
            return "此为中创容器版本授权，请换成标准版";
        }
        // Any other type goes to the inherited detail check, including one left unset by a parse
        // failure.
        return checkLicenseDetail(ip, licenseDetail);

    }

    @Override
    public LicenseDetail buildLicenseDetail(String licence) {

        LicenseDetail licenseDetail = new LicenseDetail();
        //licence为授权路径
        String licencePath = licence;
        try {
            SAXReader saxReader = new SAXReader();
            // 禁止加载外部实体
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // The parser is also kept from fetching an external DTD, so only the local file is
            // read.
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = saxReader.read(new File(licencePath));
            Element licenseInfor = document.getRootElement();
            // The expected layout is a root element whose license child holds expiration,
            // userinfor and licensee; a missing element throws a NullPointerException, which the
            // catch below handles.
            Element license = licenseInfor.element("license");
            Element expiration = license.element("expiration");
            Element userinfor = license.element("userinfor");
            Element licensee = license.element("licensee");

            // Expiry text that XcUtils can parse as a date is rewritten in its standard string
            // form; otherwise the raw text is kept, and the value never is mapped to 永久
            // (permanent).
            LocalDate localDate = XcUtils.formatLocalDate(expiration.getText());
            String expiryDate = (null == localDate) ? expiration.getText() : XcUtils.localDateToStr(localDate);
            expiryDate = StringUtils.equals("never", expiryDate) ? "永久" : expiryDate;

            licenseDetail.setType(licensee.getText());
            licenseDetail.setExpiryDate(expiryDate);
            licenseDetail.setCustomerName(userinfor.getText());

        } catch (Exception e) {
            // Any read or structure error sets expiry and customer to err; the type is left unset.
            licenseDetail.setExpiryDate("err");
            licenseDetail.setCustomerName("err");
            LogUtil.writeLog("midlicense", "", "授权check解析失败" + XcUtils.getExceptionString(e));
        }

        return licenseDetail;
    }

    @Override
    public void buildLicenseInfo(String ip, LicenseInfo licenseInfo_micro, String microMidPath) {

        // Each host gets its own temp folder, named by its IP with the dots removed.
        String licenseTempPath = InstallConstant.LICENSE_PATH + "temp/" + ip.replace(".", "");
        File file = new File(licenseTempPath + "/license.infor");
        // The previous copy is deleted first, so a failed download leaves no file and the parse
        // reports err instead of reading an old license.
        file.delete();

        String licensePath = microMidPath + "/as/license.infor";
        // Copies license.infor from the remote install into the host's temp folder.
        XcShellUtils.getFileFromRemote(ip, licensePath, licenseTempPath);

        LicenseDetail licenseDetail = buildLicenseDetail(licenseTempPath + "/license.infor");

        // The values are copied even when they are err, so a failed fetch shows up in the result.
        licenseInfo_micro.setExpiryDate(licenseDetail.getExpiryDate());
        licenseInfo_micro.setCustomerName(licenseDetail.getCustomerName());
    }

    @Override
    public String getDomainConfPath(String domainPath) {
        // Same file as getJvmConfPath, but resolved to an absolute path.
        return new File(domainPath + File.separator + "config" + File.separator + "domain.xml").getAbsolutePath();
    }

    @Override
    public String getJvmConfPath(String domainPath) {
        return domainPath + File.separator + "config" + File.separator + "domain.xml";
    }

    @Override
    public String getDomainConfPathByServerName(String serverName) {
        List<Map<String, Object>> serverInfo = MicroServerManager.getInstance().queryByServerName(serverName);
        // An unknown server gives an empty string; otherwise the first row's install_path is used.
        if (0 == serverInfo.size()) {
            return "";
        }
        return getDomainConfPath(serverInfo.get(0).get("install_path") + "");
    }

    @Override
    public String getDomainDirFragment() {
        // Built with File.separator and ending in one, so a name can follow directly.
        return "as" + File.separator + "nodes" + File.separator + "localhost-domain1" + File.separator;
    }

    @Override
    public String getMiddlewarePkgName() {
        // 获取部署的安装包的名字
        return "InforSuiteAS.zip";
    }

    @Override
    public boolean prepareInstallPacket() {
        return super.prepareInstallPacket();
    }

    @Override
    public String getMonitorLogPath() {

        return PlatformConfigHelper.monitorMidPath + "as/domains/domain1/logs";
    }

    @Override
    public String getRobotLogPath(String machineId) {

        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String monitorDir = machineInfo.getMonitorDir();
        // Robot logs sit in the robot's folder inside the machine's monitor folder, which is found
        // by machine id.
        return monitorDir + "/as/nodes/localhost-domain1/e-monitor-robot/logs";
    }


}
