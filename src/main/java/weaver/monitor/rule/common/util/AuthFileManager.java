package weaver.monitor.rule.common.util;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.license.LicenseUtil;

/**
 * 运维平台的授权文件 conf/auth/emonitor.auth（由厂商为本安装签发）。授权由 E10 安全服务（许可证服务）核验：
 * 把本安装的 dbid 与文件内容交给它的 /sapi/bs/license/checkAuthFile，应答的 result 为 true 才算已授权。
 * 没有文件、找不到安全服务或安全服务不确认时均为未授权。
 */
public class AuthFileManager {

    private static final Logger logger = Logger.getLogger(AuthFileManager.class);

    private static final String CHECK_AUTH_FILE = "/sapi/bs/license/checkAuthFile";

    private AuthFileManager() {
    }

    private static class AuthFileManagerHolder {
        private static final AuthFileManager INSTANCE = new AuthFileManager();
    }

    public static AuthFileManager getInstance() {
        return AuthFileManagerHolder.INSTANCE;
    }

    /**
     * 安全服务不可访问时抛出异常
     */
    public boolean isAuthorized() {
        File authFile = new File(RuntimeUtil.getMonitorConf(), "auth" + File.separator + "emonitor.auth");
        if (!authFile.isFile()) {
            return false;
        }
        String securityName = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
        List<ServerInfo> securityServers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(securityName);
        if (securityServers == null || securityServers.isEmpty()) {
            logger.warn("未找到安全服务，无法核验授权文件");
            return false;
        }
        ServerInfo security = securityServers.get(0);
        Map<String, Object> params = new HashMap<>();
        params.put("dbid", LicenseUtil.getDbid());
        params.put("authFile", FileUtil.readUtf8String(authFile));
        HttpClient.Response response = HttpClient.doPostForLicense("http://" + security.getMachineInfo().getIp() + ":"
                + security.getServerport() + CHECK_AUTH_FILE, params);
        if (response.code != 200) {
            return false;
        }
        JSONObject result = JSON.parseObject(response.entity);
        return result != null && result.getBooleanValue("result");
    }
}
