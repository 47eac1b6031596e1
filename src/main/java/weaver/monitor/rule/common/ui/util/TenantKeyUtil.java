package weaver.monitor.rule.common.ui.util;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.constant.InstallConfigConstant;

/**
 * The tenant key that the services' configuration gets as weaver.manager_tenantKey. It is kept in
 * install.properties so every push uses the same key.
 */
public class TenantKeyUtil {

    /**
     * 取租户标识，没有时生成一个并保存
     */
    public static synchronized String getTenantKey() {
        String tenantKey = InstallConfigConstant.getValue(InstallConfigConstant.TENANTKEY);
        if (StringUtils.isBlank(tenantKey)) {
            tenantKey = RandomStringUtils.randomAlphanumeric(10).toLowerCase();
            InstallConfigConstant.putVaue(InstallConfigConstant.TENANTKEY, tenantKey);
            LogUtil.writeLog("installConfig", "", "生成租户标识：" + tenantKey);
        }
        return tenantKey;
    }
}
