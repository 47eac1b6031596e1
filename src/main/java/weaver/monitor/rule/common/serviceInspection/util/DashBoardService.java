/*
 * Reads a version string from the ec_version table on a chosen security-framework server's
 * database and caches it in static state for up to an hour. getVersion refreshes the cache when it
 * has never been filled, when it is over an hour old, or when the system setting
 * lastUpdateCacheTime is "1". getSecurityServer picks the server whose id the query runs against.
 * getE10Version wraps the cached value in a HomePageResp and queries directly when nothing is
 * cached yet.
 */
package weaver.monitor.rule.common.serviceInspection.util;

import java.util.List;

import org.springframework.util.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.response.HomePageResp;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;

public class DashBoardService {
    /**
     * Millisecond time of the last refresh attempt, where zero means none yet. The finally blocks
     * set it, so a failed query also counts as an attempt.
     */
    public static long lastUpdateCacheTime = 0;
    /**
     * Static, so every instance and caller shares it. It stays null until a query returns a row,
     * and it keeps its old value when a query returns no rows.
     */
    private static String version = null;
    private static final DashBoardService INSTANCE = new DashBoardService();

    /**
     * Eager singleton, but the cached state is static, so it would be shared even across
     * separately created instances.
     */
    public static DashBoardService getInstance() {
        return INSTANCE;
    }

    public String getVersion() {
        long now = System.currentTimeMillis();
        // a setting of "1" forces the cached version to be reloaded once
        String lastUpdateCache = SystemSetting.getProperty("lastUpdateCacheTime");
        if ("1".equals(lastUpdateCache)) {
            try {
                UpDBUtils dbUtils = new UpDBUtils();
                dbUtils.executeQuery(getSecurityServer().getId(), "select * from ec_version");
                // Each row overwrites version, so when there are several rows the last one read
                // wins.
                while (dbUtils.next()) {
                    version = dbUtils.getString("version");
                }
            } catch (Exception e) {
                throw new BaseException("21001", "\u65e0\u6cd5\u8fde\u63a5OA\u6570\u636e\u5e93\u83b7\u53d6\u5ba2\u6237id\uff0c\u8bf7\u68c0\u67e5");
            } finally {
                lastUpdateCacheTime = now;
            }
            // Only a successful forced query reaches this reset. If that query throws, the setting
            // stays "1" and the next call forces the reload again.
            SystemSetting.setProperty("lastUpdateCacheTime", "0");
        }

        // After a forced reload the stamp equals now, so the difference here is 0 and no second
        // query runs. 60 * 60 * 1000 is 3,600,000 ms, one hour. For example, with a stamp of 1,000
        // and now at 3,601,001, the difference of 3,600,001 exceeds the limit, so the value
        // reloads.
        if (lastUpdateCacheTime == 0 || (now - lastUpdateCacheTime) > 60 * 60 * 1000) {
            try {
                UpDBUtils dbUtils = new UpDBUtils();
                dbUtils.executeQuery(getSecurityServer().getId(), "select * from ec_version");
                while (dbUtils.next()) {
                    version = dbUtils.getString("version");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new BaseException("21001", "\u65e0\u6cd5\u8fde\u63a5OA\u6570\u636e\u5e93\u83b7\u53d6\u5ba2\u6237id\uff0c\u8bf7\u68c0\u67e5");
            } finally {
                // The stamp moves even when the query throws. Calls within the next hour then
                // return the previous version, possibly null, without querying.
                lastUpdateCacheTime = now;
            }
        }
        return version;
    }


    /**
     * Resolves the deployed name of the security framework service and looks up its servers
     * through the UPGRADE server manager. Every failure, including an empty list, ends in the same
     * RuntimeException, because the catch below also catches the throw inside this try and
     * rethrows it.
     */
    private ServerInfo getSecurityServer() {
        ServerInfo serverInfo = null;
        try {
            String real_security_name = MicroServerManager.getInstance().getFinalServiceName("weaver-security-framework-service");
            LogUtil.writeLog("getSecurityServer", "", "real_security_name--->:" + real_security_name);
            List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(real_security_name);
            LogUtil.writeLog("getSecurityServer", "", "securityInfoList:" + securityInfoList);
            if (null != securityInfoList && securityInfoList.size() > 0) {
                // prefer a server with status 6, otherwise take the first one
                for (ServerInfo securityInfo : securityInfoList) {
                    // Serverstatus is tested for null before the comparison, so unboxing cannot
                    // throw here.
                    if (securityInfo.getServerstatus() != null && securityInfo.getServerstatus() == 6) {
                        serverInfo = securityInfo;
                        break;
                    }
                }
                if (null == serverInfo) {
                    serverInfo = securityInfoList.get(0);
                }
            } else {
                throw new RuntimeException("\u9519\u8bef!,\u6570\u636e\u5e93\u4e2d\u83b7\u53d6\u4e0d\u5230\u5b89\u5168\u670d\u52a1\u4fe1\u606f");
            }
        } catch (Exception e) {
            // The service name is resolved a second time only for this log line. If that call
            // throws, its exception replaces the one below.
            LogUtil.writeLog("getSecurityServer", "", "MicroServerManager.getInstance().getFinalServiceName(InstallConstant.LICENSE_SERVER):" + MicroServerManager.getInstance().getFinalServiceName("weaver-security-framework-service"));
            throw new RuntimeException("\u9519\u8bef!,\u6570\u636e\u5e93\u4e2d\u83b7\u53d6\u4e0d\u5230\u5b89\u5168\u670d\u52a1\u4fe1\u606f");
        }
        return serverInfo;
    }

    /**
     * Skips the timed refresh when the install status is -1. A direct query below still runs if
     * nothing has been cached.
     */
    public HomePageResp getE10Version() {
        if (-1 != ServiceUtil.getInstallStatus()) {
            getVersion();
        }
        String versionNow = DashBoardService.version;
        // Spring's isEmpty treats both null and "" as empty. This fallback leaves
        // lastUpdateCacheTime untouched, so the hourly timer is unaffected.
        if (StringUtils.isEmpty(DashBoardService.version)) {
            try {
                UpDBUtils dbUtils = new UpDBUtils();
                dbUtils.executeQuery(getSecurityServer().getId(), "select * from ec_version");
                while (dbUtils.next()) {
                    DashBoardService.version = dbUtils.getString("version");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new BaseException("21001", "\u65e0\u6cd5\u8fde\u63a5OA\u6570\u636e\u5e93\u83b7\u53d6\u5ba2\u6237id\uff0c\u8bf7\u68c0\u67e5");
            }
            versionNow = DashBoardService.version;
        }
        return HomePageResp.builder()
                .version(versionNow)
                .build();
    }

}
