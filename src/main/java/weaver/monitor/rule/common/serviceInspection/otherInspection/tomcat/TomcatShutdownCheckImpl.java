package weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * Tomcat 的关闭端口：server.xml 根元素 Server 的 port，项 shutdownPort。
 */
public class TomcatShutdownCheckImpl implements Config {

    @Override
    public String groupName() {
        return "Tomcat关闭Shutdown端口检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : TomcatServers.list()) {
            String path = TomcatServers.serverXml(serverInfo);
            resultList.add(new StaticConfig(InspectionServers.ip(serverInfo), serverInfo.getServerName(), path, "shutdownPort",
                    TomcatServers.attribute(TomcatServers.document(serverInfo, path), "Server", "port")));
        }
        return resultList;
    }
}
