package weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * Tomcat 的静态资源缓存：context.xml 中 Resources 的 cachingAllowed 与 cacheMaxSize（未配置为 NULL）。
 */
public class TomcatCacheCheckImpl implements Config {

    @Override
    public String groupName() {
        return "Tomcat缓存配置检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : TomcatServers.list()) {
            String path = TomcatServers.contextXml(serverInfo);
            Document document = TomcatServers.document(serverInfo, path);
            String ip = InspectionServers.ip(serverInfo);
            resultList.add(new StaticConfig(ip, serverInfo.getServerName(), path, "cachingAllowed",
                    TomcatServers.attribute(document, "Resources", "cachingAllowed")));
            resultList.add(new StaticConfig(ip, serverInfo.getServerName(), path, "cacheMaxSize",
                    TomcatServers.attribute(document, "Resources", "cacheMaxSize")));
        }
        return resultList;
    }
}
