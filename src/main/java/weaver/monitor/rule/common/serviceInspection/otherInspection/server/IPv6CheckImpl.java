package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * 各 Linux 服务器是否禁用 IPv6：项 IPv6Disabled 的值为 sysctl 的输出，如 "net.ipv6.conf.all.disable_ipv6 = 1"。
 */
public class IPv6CheckImpl implements Config {

    @Override
    public String groupName() {
        return "IPv6禁用检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.perMachine()) {
            if (InspectionServers.isWindows(serverInfo)) {
                continue;
            }
            String response = InspectionServers.shell(serverInfo, "sysctl net.ipv6.conf.all.disable_ipv6");
            resultList.add(new StaticConfig(InspectionServers.ip(serverInfo), "-", "/etc/sysctl.conf", "IPv6Disabled",
                    response.isEmpty() ? "NULL" : response));
        }
        return resultList;
    }
}
