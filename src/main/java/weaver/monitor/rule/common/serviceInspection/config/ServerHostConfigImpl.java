package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * 各 Linux 应用服务器的主机名是否写在 /etc/hosts 中：项 hostname 的值为 hosts 中映射该主机名的行，没有时为空。
 */
public class ServerHostConfigImpl implements Config {

    @Override
    public String groupName() {
        return "检查应用服务器Hostname配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.perMachine()) {
            if (InspectionServers.isWindows(serverInfo)) {
                continue;
            }
            String line = InspectionServers.shell(serverInfo,
                    "h=$(hostname); grep -v '^\\s*#' /etc/hosts | grep -w -F \"$h\" | head -1");
            resultList.add(new StaticConfig(InspectionServers.ip(serverInfo), "-", "/etc/hosts", "hostname", line));
        }
        return resultList;
    }
}
