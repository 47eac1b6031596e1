package weaver.monitor.rule.common.warnCenter;

import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.warnCenter.manager.WarnCustomLicenseManager;
import weaver.monitor.rule.ui.UIRule;

/**
 * 告警推送的页面操作：推送所用的客户授权信息（客户 id、公司名、授权到期日）。
 */
@Component
public class WarnCenterRoutes {

    public WarnCenterRoutes() {
        UIRule.route("getWarnCustomLicense.json", (request, response, params) -> WarnCustomLicenseManager.getInstance().getWarnCustomLicense());
    }
}
