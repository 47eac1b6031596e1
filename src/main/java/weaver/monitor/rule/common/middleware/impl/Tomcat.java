package weaver.monitor.rule.common.middleware.impl;

import java.io.File;
import java.util.List;
import java.util.Map;

import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.middleware.Middleware;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;

/**
 * Tomcat（非信创环境的默认中间件）：不需要授权，配置为 conf/server.xml，JVM 参数在 bin/catalina.sh
 */
public class Tomcat extends Middleware {
    public String midName = "Tomcat";

    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot.zip";
    }

    @Override
    public String getLicensePath() {
        return "";
    }

    @Override
    public String getLicensePathByIp(String ip) {
        return getLicensePath();
    }

    @Override
    public String getLicensePathInMiddleware(String midPath) {
        return "";
    }

    @Override
    public void buildLicenseInfo(String ip, LicenseInfo licenseInfo, String midPath) {
        licenseInfo.setCustomerName("-");
        licenseInfo.setExpiryDate("永久");
    }

    @Override
    public String getDomainConfPath(String domainPath) {
        return new File(domainPath + File.separator + "conf" + File.separator + "server.xml").getAbsolutePath();
    }

    @Override
    public String getJvmConfPath(String domainPath) {
        return domainPath + File.separator + "bin" + File.separator + "catalina.sh";
    }

    @Override
    public String getDomainConfPathByServerName(String serverName) {
        List<Map<String, Object>> serverInfo = MicroServerManager.getInstance().queryByServerName(serverName);
        if (serverInfo.size() == 0) return "";
        return getDomainConfPath(serverInfo.get(0).get("install_path") + "");
    }

    @Override
    public String getDomainDirFragment() {
        return "webapps" + File.separator;
    }

    @Override
    public String getMiddlewarePkgName() {
        return "";
    }

    @Override
    public String getMonitorLogPath() {
        return PlatformConfigHelper.monitorMidPath + "/logs";
    }

    @Override
    public String getRobotLogPath(String machineId) {
        return MachineInfoManager.getInstance().getMachineInfoById(machineId).getMonitorDir() + "/logs";
    }
}
