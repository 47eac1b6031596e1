package weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * Tomcat 的上传大小限制：server.xml 中 Connector 的 maxPostSize，项 tomcatMaxPostSize（未配置为 NULL）。
 */
public class TomcatMaxPostSizeCheckImpl implements Config {

    @Override
    public String groupName() {
        return "Tomcat上传文件大小限制检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : TomcatServers.list()) {
            String path = TomcatServers.serverXml(serverInfo);
            resultList.add(new StaticConfig(InspectionServers.ip(serverInfo), serverInfo.getServerName(), path, "tomcatMaxPostSize",
                    TomcatServers.attribute(TomcatServers.document(serverInfo, path), "Connector", "maxPostSize")));
        }
        return resultList;
    }
}
