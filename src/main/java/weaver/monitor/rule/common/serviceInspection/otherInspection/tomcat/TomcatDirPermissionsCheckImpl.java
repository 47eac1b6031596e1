package weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * Tomcat 根目录的权限（stat 的八进制权限，如 750），项 tomcat.dir.permissions；Windows 上不检查。
 */
public class TomcatDirPermissionsCheckImpl implements Config {

    @Override
    public String groupName() {
        return "Tomcat目录权限检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : TomcatServers.list()) {
            if (InspectionServers.isWindows(serverInfo)) {
                continue;
            }
            String mode = InspectionServers.shell(serverInfo, "stat -c %a '" + serverInfo.getServerDir() + "'");
            resultList.add(new StaticConfig(InspectionServers.ip(serverInfo), serverInfo.getServerName(), serverInfo.getServerDir(),
                    "tomcat.dir.permissions", mode.isEmpty() ? "NULL" : mode));
        }
        return resultList;
    }
}
