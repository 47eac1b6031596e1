package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * 各 Linux 服务器的 inotify 限制（sysctl fs.inotify.max_user_instances、fs.inotify.max_user_watches），读不到时为 NULL。
 */
public class TooManyOpenFilesCheckImpl implements Config {

    private static final String[] ITEMS = {"fs.inotify.max_user_instances", "fs.inotify.max_user_watches"};

    @Override
    public String groupName() {
        return "服务器TooManyOpenFiles问题参数检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.perMachine()) {
            if (InspectionServers.isWindows(serverInfo)) {
                continue;
            }
            for (String item : ITEMS) {
                String value = InspectionServers.shell(serverInfo, "sysctl -n " + item);
                resultList.add(new StaticConfig(InspectionServers.ip(serverInfo), "-", "/etc/sysctl.conf", item,
                        value.matches("\\d+") ? value : "NULL"));
            }
        }
        return resultList;
    }
}
