/*
 * Describes the cloud edition of one middleware type for the monitor. It resolves license file
 * locations and parses an XML license into a LicenseDetail with type, expiry and customer.
 * checkLicense rejects the Embedded and Standard license types before the inherited detail check
 * runs. buildLicenseInfo first deletes any stale local copy, then fetches the remote license into
 * a per-IP temp directory and parses it. The remaining overrides supply domain config paths, the
 * package name and the monitor log path.
 */
package weaver.monitor.rule.common.middleware.impl;

import java.io.File;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import weaver.monitor.core.PlatformConfigHelper;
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
 * <p>云版本使用</p>
 */
public class InforSuiteV10Cloud extends Middleware {



    @Override
    public String getLicensePath() {
        // Cloud licenses live under the cloud license root, in an "inforv10" subdirectory, as
        // license.infor.
        return InstallConstant.CLOUD_LICENSE_PATH + "inforv10" + File.separator + "license.infor";
    }

    @Override
    public String getLicensePathByIp(String ip) {
        File[] files = new File(getLicensePath()).getParentFile().listFiles(f -> {
            return f.getName().contains(ip);
        });
        return files != null && files.length != 0 ? files[0].getAbsolutePath() : getLicensePath();
    }

    @Override
    public String getLicensePathInMiddleware(String midPath) {
        return midPath + File.separator + "as" + File.separator + "license.infor";
    }


    @Override
    public String checkLicense(String ip, String path) {
        // A midLicenseCheck property of "0" turns the check off and yields an empty message. A
        // missing property leaves the check on, because StringUtils.equals is null-safe.
        String midLicenseCheck = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "midLicenseCheck");
        if (StringUtils.equals(midLicenseCheck, "0")) {
            return "";
        }
        LicenseDetail licenseDetail = buildLicenseDetail(path);

        // The type is the licensee element's text. Embedded and Standard licenses get a message
        // asking for the container edition; any other type, including one left unset after a parse
        // failure, goes on to the inherited checkLicenseDetail.
        String type = licenseDetail.getType();
        if (StringUtils.equals(type,"Embedded")){
            return "此为中创内嵌版本授权，请换成容器版";
        }else if(StringUtils.equals(type,"Standard")){
            return "此为中创标准版本授权，请换成容器版";
        }
        return   checkLicenseDetail(ip,licenseDetail);
    }

    @Override
    public LicenseDetail buildLicenseDetail(String licence) {

        LicenseDetail licenseDetail = new LicenseDetail();
        String licencePath = licence;
        try {
            SAXReader saxReader = new SAXReader();
            // These three features stop the parser from loading external DTDs or resolving
            // external entities while it reads the license file.
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            org.dom4j.Document read = saxReader.read(new File(licencePath));
            Element rootElement = read.getRootElement();
            // The code expects root/license/{expiration, userinfor, licensee}. A missing element
            // raises NullPointerException, which the catch below turns into "err" values.
            Element license = rootElement.element("license");
            Element expiration = license.element("expiration");
            Element userinfor = license.element("userinfor");
            Element licensee = license.element("licensee");
            // When formatLocalDate yields null, the raw expiration text is kept. A raw "never" is
            // then shown as 永久 (permanent).
            LocalDate localDate = XcUtils.formatLocalDate(expiration.getText());
            String expiryDate = localDate==null?expiration.getText():XcUtils.localDateToStr(localDate);
            expiryDate=StringUtils.equals("never",expiryDate)?"永久":expiryDate;
            licenseDetail.setType(licensee.getText());
            licenseDetail.setExpiryDate(expiryDate);
            licenseDetail.setCustomerName(userinfor.getText());
            return licenseDetail;
        } catch (Exception e) {
            // On any failure, expiry and customer become "err" and the type is left as the new
            // object has it.
            licenseDetail.setExpiryDate("err");
            licenseDetail.setCustomerName("err");
            LogUtil.writeLog("midlicense", "", "授权check解析失败"+XcUtils.getExceptionString(e));
        }
        return licenseDetail;
    }

    @Override
    public void buildLicenseInfo(String ip, LicenseInfo licenseInfo_micro, String microMidPath) {

        String licenseTempPath = InstallConstant.LICENSE_PATH+"temp"+"/"+ip.replace(".", "");
        File file = new File(licenseTempPath + "/license.infor");
        // The stale copy is deleted first, so a failed remote fetch makes the parse below report
        // "err" instead of reusing an old file's data.
        file.delete();
        String licensePath = microMidPath+"/as/license.infor";
        XcShellUtils.getFileFromRemote(ip,licensePath,licenseTempPath);
        LicenseDetail licenseDetail = buildLicenseDetail(licenseTempPath + "/license.infor");
        licenseInfo_micro.setExpiryDate(licenseDetail.getExpiryDate());
        licenseInfo_micro.setCustomerName(licenseDetail.getCustomerName());

    }

    @Override
    public String getDomainConfPath(String domainPath) {
        return      new File(domainPath + File.separator + "config" + File.separator+"domain.xml").getAbsolutePath();
    }

    @Override
    public String getJvmConfPath(String domainPath) {
        // JVM settings are in the same domain.xml; unlike getDomainConfPath, this path is not made
        // absolute.
        return   domainPath + File.separator + "config"+ File.separator+"domain.xml";
    }

    @Override
    public String getDomainConfPathByServerName(String serverName) {
        // Uses the first matching server row's install_path. With no row the result is "". A null
        // install_path becomes the text "null" through string concatenation.
        List<Map<String, Object>> serverInfo = MicroServerManager.getInstance().queryByServerName(serverName);
        if (serverInfo.size() == 0){
            return "";
        }
        return getDomainConfPath(serverInfo.get(0).get("install_path") + "");
    }

    @Override
    public String getDomainDirFragment() {
        return   "as"+File.separator + "nodes" + File.separator + "localhost-domain1"+File.separator;
    }

    @Override
    public String getMiddlewarePkgName() {
        return "InforsuiteAS-micro.jar";
    }


    @Override
    public boolean prepareInstallPacket() {
        // The license is checked before the package, and each missing file is logged with its path
        // before false is returned.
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

        return true;
    }

    @Override
    public String getMonitorLogPath() {
        // monitorMidPath is concatenated with no separator, so it must already end with one.
        return PlatformConfigHelper.monitorMidPath+"as/domains/domain1/logs";
    }

    @Override
    public String getRobotLogPath(String machineId) {
        // This edition has no robot log path and returns null.
        return null;
    }
}
