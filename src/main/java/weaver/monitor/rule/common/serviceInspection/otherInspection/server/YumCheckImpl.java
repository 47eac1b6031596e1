package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * 各 Linux 服务器是否装有部署所需的软件包（unzip），项 unzip 为 true 或 false。
 */
public class YumCheckImpl implements Config {

    @Override
    public String groupName() {
        return "服务器软件包检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.perMachine()) {
            if (InspectionServers.isWindows(serverInfo)) {
                continue;
            }
            String unzip = InspectionServers.shell(serverInfo, "command -v unzip");
            resultList.add(new StaticConfig(InspectionServers.ip(serverInfo), "-", "-", "unzip", String.valueOf(!unzip.isEmpty())));
        }
        return resultList;
    }
}
