package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * 各 Linux 服务器是否装有思源宋体、思源黑体（fc-list 中有 SourceHanSerif、SourceHanSans），项为 true 或 false。
 */
public class ServerFontCheckImpl implements Config {

    @Override
    public String groupName() {
        return "服务器安装字体检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.perMachine()) {
            if (InspectionServers.isWindows(serverInfo)) {
                continue;
            }
            String fonts = InspectionServers.shell(serverInfo, "fc-list 2>/dev/null");
            String ip = InspectionServers.ip(serverInfo);
            resultList.add(new StaticConfig(ip, "-", "fc-list", "server.font.Serif", String.valueOf(fonts.contains("SourceHanSerif"))));
            resultList.add(new StaticConfig(ip, "-", "fc-list", "server.font.Sans", String.valueOf(fonts.contains("SourceHanSans"))));
        }
        return resultList;
    }
}
