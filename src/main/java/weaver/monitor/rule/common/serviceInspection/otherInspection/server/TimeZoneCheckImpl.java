package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * 各 Linux 服务器的时区（timedatectl 的 Time zone 行；没有 timedatectl 时由 date 给出同样格式），项 timeZone。
 */
public class TimeZoneCheckImpl implements Config {

    @Override
    public String groupName() {
        return "服务器时区检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.perMachine()) {
            if (InspectionServers.isWindows(serverInfo)) {
                continue;
            }
            String response = InspectionServers.shell(serverInfo,
                    "timedatectl 2>/dev/null | grep 'Time zone' || date +'Time zone: %Z (%Z, %z)'");
            resultList.addAll(ConfigPraseUtil.parseTimeZoneItems(InspectionServers.ip(serverInfo), "-", response));
        }
        return resultList;
    }
}
