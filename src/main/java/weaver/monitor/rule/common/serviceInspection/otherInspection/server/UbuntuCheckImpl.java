package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * Ubuntu 服务器（/etc/os-release 的 ID 为 ubuntu）上运维平台代理进程的启动用户，项 emonitor.robot.pid.user；
 * 代理未运行时为 NULL。
 */
public class UbuntuCheckImpl implements Config {

    @Override
    public String groupName() {
        return "乌班图服务器检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.perMachine()) {
            if (InspectionServers.isWindows(serverInfo)) {
                continue;
            }
            String os = InspectionServers.shell(serverInfo, "grep '^ID=' /etc/os-release");
            if (!os.replace("\"", "").equalsIgnoreCase("ID=ubuntu")) {
                continue;
            }
            String user = InspectionServers.shell(serverInfo, "ps -eo user=,args= | grep e-monitor-robot | grep -v grep | head -1 | awk '{print $1}'");
            resultList.add(new StaticConfig(InspectionServers.ip(serverInfo), "e-monitor-robot", "-", "emonitor.robot.pid.user",
                    user.isEmpty() ? "NULL" : user));
        }
        return resultList;
    }
}
