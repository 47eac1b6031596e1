package weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * Tomcat 的 Cookie 处理类：context.xml 中 CookieProcessor 的 className，项 CookieProcessorClassName（未配置为 NULL）。
 */
public class TomcatCookieCheckImpl implements Config {

    @Override
    public String groupName() {
        return "Tomcat Cookie配置检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : TomcatServers.list()) {
            String path = TomcatServers.contextXml(serverInfo);
            resultList.add(new StaticConfig(InspectionServers.ip(serverInfo), serverInfo.getServerName(), path, "CookieProcessorClassName",
                    TomcatServers.attribute(TomcatServers.document(serverInfo, path), "CookieProcessor", "className")));
        }
        return resultList;
    }
}
