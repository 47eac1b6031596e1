package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * 各 Linux 服务器的系统编码（locale 输出中 LANG 的值，如 zh_CN.UTF-8），项 locale。
 */
public class LocaleCheckImpl implements Config {

    @Override
    public String groupName() {
        return "服务器编码检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.perMachine()) {
            if (InspectionServers.isWindows(serverInfo)) {
                continue;
            }
            String response = InspectionServers.shell(serverInfo, "locale 2>/dev/null | grep '^LANG='");
            String lang = response.replace("LANG=", "").replace("\"", "").trim();
            resultList.add(new StaticConfig(InspectionServers.ip(serverInfo), "-", "-", "locale", lang.isEmpty() ? "NULL" : lang));
        }
        return resultList;
    }
}
