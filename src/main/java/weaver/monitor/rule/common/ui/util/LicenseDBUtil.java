package weaver.monitor.rule.common.ui.util;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.license.LicenseUtil;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;

/**
 * The database id (connection_db id, server_machine.db_id) that the installed E10 security service
 * is bound to; its licence belongs to that database.
 */
public class LicenseDBUtil {

    /**
     * 安全服务绑定的数据库id，没有时为null
     */
    public static String getDBid() {
        String securityServiceName = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
        String dbId = ServerMachineManager.getInstance().getDbidByServerName(securityServiceName);
        return StringUtils.isBlank(dbId) ? null : dbId;
    }
}
