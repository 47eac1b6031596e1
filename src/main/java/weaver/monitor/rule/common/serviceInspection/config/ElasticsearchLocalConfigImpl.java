package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * ES 服务自身的配置：elasticsearch.yml 中的 action.auto_create_index（记为 action.auto.create.index）与
 * cluster.max_shards_per_node，进程的启动用户，以及 plugins 目录下是否装有各分词插件（true 或 false）。
 */
public class ElasticsearchLocalConfigImpl implements Config {

    @Override
    public String groupName() {
        return "检查ES服务自身配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.around("elasticsearch")) {
            String ip = InspectionServers.ip(serverInfo);
            String name = serverInfo.getServerName();
            String ymlPath = serverInfo.getServerDir() + "/config/elasticsearch.yml";
            Map<String, String> yml = ElasticsearchConfigImpl.ymlValues(InspectionServers.read(serverInfo, ymlPath));
            resultList.add(new StaticConfig(ip, name, ymlPath, "action.auto.create.index", yml.getOrDefault("action.auto_create_index", "NULL")));
            resultList.add(new StaticConfig(ip, name, ymlPath, "cluster.max_shards_per_node", yml.getOrDefault("cluster.max_shards_per_node", "NULL")));
            String user = InspectionServers.processUser(serverInfo);
            resultList.add(new StaticConfig(ip, name, "-", "es.pid.user", user.isEmpty() ? "NULL" : user));
            String pluginDir = serverInfo.getServerDir() + "/plugins";
            List<String> plugins = List.of(InspectionServers.shell(serverInfo, "ls '" + pluginDir + "'").split("\\s+"));
            for (String plugin : ConfigRules.getItemsByGroupName("ElasticsearchPluginService")) {
                resultList.add(new StaticConfig(ip, name, pluginDir, plugin, String.valueOf(plugins.contains(plugin))));
            }
        }
        return resultList;
    }
}
