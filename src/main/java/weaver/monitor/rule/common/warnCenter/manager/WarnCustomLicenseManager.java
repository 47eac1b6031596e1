/*
 * Provides the customer license that alert pushing depends on, through a lazily created singleton.
 * getWarnCustomLicense first returns the enabled stored row when it has a CRM id and a company
 * name and is not expired. Otherwise it reads CRMID from the OA database reached through the
 * security service, gets the company name, expiry and code from LicenseService, validates them,
 * and writes the result back. Failures surface as BaseException with code 21001 (customer id
 * unavailable) or 21002 (no license or expired).
 */
package weaver.monitor.rule.common.warnCenter.manager;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.WarnCustomLicense;
import weaver.monitor.rule.common.license.LicenseUtil;
import weaver.monitor.rule.common.mapper.WarnCustomLicenseMapper;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.LicenseService;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.SpringContextUtil;

public class WarnCustomLicenseManager {

    //日志
    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.WARN_LOGGER);

    private WarnCustomLicenseMapper warnCustomLicenseMapper;

    private static LicenseService service = new LicenseService();

    /**
     * The mapper comes from the Spring context, so the first getInstance call needs the context to
     * be ready.
     */
    private WarnCustomLicenseManager() {
        warnCustomLicenseMapper = SpringContextUtil.getBean(WarnCustomLicenseMapper.class);
    }

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and JVM class
     * initialization makes that happen only once.
     */
    private static class WarnCustomLicenseManagerHolder {
        private final static WarnCustomLicenseManager HOLDER = new WarnCustomLicenseManager();
    }

    public static WarnCustomLicenseManager getInstance() {
        return WarnCustomLicenseManagerHolder.HOLDER;
    }

    public WarnCustomLicense getWarnCustomLicense() {
        WarnCustomLicense warnCustomLicense = warnCustomLicenseMapper.selectOne(new LambdaQueryWrapper<WarnCustomLicense>()
                .eq(WarnCustomLicense::getEnable, 1)
        );
        // A stored row with a null expiry date is accepted as never expiring.
        if (warnCustomLicense != null && (warnCustomLicense.getCrmId() != null && warnCustomLicense.getCompanyName() != null)) {
            if (warnCustomLicense.getExpireDate() == null) {
                return warnCustomLicense;
            } else {
                if (!isLicenseExpire(warnCustomLicense.getExpireDate())) {
                    return warnCustomLicense;
                }
            }
        }
        String crmid = null;
        try {
            UpDBUtils dbUtils = new UpDBUtils();
            dbUtils.executeQuery(this.getSecurityServer().getId(), "select * from ec_version");
            // If ec_version has several rows, the CRMID of the last one read wins.
            while (dbUtils.next()) {
                crmid = dbUtils.getString("CRMID");
            }
        } catch (Exception e) {
            logger.error("无法连接OA数据库获取客户id", e);
            // Any failure here, including the RuntimeException from getSecurityServer, becomes
            // error 21001.
            throw new BaseException("21001", "无法连接OA数据库获取客户id，请检查");
        }
        // An empty ec_version table leaves crmid null and gives the same 21001 error.
        if (crmid == null) {
            throw new BaseException("21001", "无法连接OA数据库获取客户id，请检查");
        }
        JSONObject msgObj = service.getLicenseInfoMsg();
        String crmname = msgObj.getString("companyName");
        String expireDate = msgObj.getString("expireDate");
        String licenseCode = msgObj.getString("licenseCode");
        if (StringUtils.isBlank(crmname)) {
            throw new BaseException("21002", "暂无权限，请提交license");
        }
        //配置项是否判断过期时间  默认判断
        if (SystemSetting.getProperty("warn.push.check.expire", "1").equals("1")) {
            if (isLicenseExpire(expireDate)) {
                throw new BaseException("21002", "授权已过期，请提交license");
            }
        }
        WarnCustomLicense real = WarnCustomLicense.builder().crmId(crmid)
                .companyName(crmname).licenseCode(licenseCode)
                .expireDate(expireDate).enable(1).build();
        // No stored row gives an insert. A stored row with the same CRM id is updated in place. A
        // different CRM id disables the old rows and inserts the new one. A stored row with a null
        // CRM id leads to nothing being written, but the fresh value is still returned.
        if (warnCustomLicense == null) {
            warnCustomLicenseMapper.insert(real);
        } else if (warnCustomLicense.getCrmId() != null) {
            if (warnCustomLicense.getCrmId().equals(crmid)) {
                // The empty entity contributes no columns, so only the set clauses change data.
                warnCustomLicenseMapper.update(new WarnCustomLicense(), new LambdaUpdateWrapper<WarnCustomLicense>()
                        .set(WarnCustomLicense::getCompanyName, crmname)
                        .set(WarnCustomLicense::getExpireDate, expireDate)
                        .set(WarnCustomLicense::getLicenseCode, licenseCode)
                        .eq(WarnCustomLicense::getEnable, 1)
                        .eq(WarnCustomLicense::getCrmId, crmid)
                );
            } else {
                // Disables every row with the old CRM id, enabled or not, before the replacement
                // is inserted with enable 1.
                warnCustomLicenseMapper.update(new WarnCustomLicense(), new LambdaUpdateWrapper<WarnCustomLicense>()
                        .set(WarnCustomLicense::getEnable, 0)
                        .eq(WarnCustomLicense::getCrmId, warnCustomLicense.getCrmId())
                );
                warnCustomLicenseMapper.insert(real);
            }
        }
        return real;
    }

    private ServerInfo getSecurityServer() {
        ServerInfo serverInfo = null;
        try {
            String real_security_name = MicroServerManager.getInstance().getFinalServiceName("weaver-security-framework-service");
            logger.info("real_security_name--->:" + real_security_name);
            List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(real_security_name);
            logger.info("securityInfoList:" + securityInfoList);
            // Only the first server registered under the resolved name is used. An empty list
            // throws and lands in the catch below.
            serverInfo = (ServerInfo) securityInfoList.get(0);
            return serverInfo;
        } catch (Exception e) {
            // The name in the error message is resolved through LicenseUtil, which may differ from
            // the name tried above.
            String real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
            logger.info("MicroServerManager.getInstance().getFinalServiceName(InstallConstant.LICENSE_SERVER):" + MicroServerManager.getInstance().getFinalServiceName("weaver-security-framework-service"));
            throw new RuntimeException("未获取到安全服务信息，请检查安全服务" + real_security_name + "状态是否正常");
        }
    }

    private boolean isLicenseExpire(String expireDate) {
        try {
            // The expiry is parsed as midnight at the start of that day and compared with the
            // current instant, so a license already counts as expired on its expiry date.
            DateTime expire = DateUtil.parse(expireDate, "yyyy-MM-dd");
            return DateUtil.compare(expire, DateUtil.date()) < 0;
        } catch (Exception e) {
            // An unparsable date counts as not expired.
            return false;
        }
    }

}
