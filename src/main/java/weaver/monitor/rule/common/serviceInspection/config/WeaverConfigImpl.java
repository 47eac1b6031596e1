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
 * 配置中心中各微服务的配置：weaver-config 组的各项、所有 logging.level 开头的项，
 * 以及值中含禁止配置的 mybatis 日志实现的项（记为 "**"，值为 "键=值"）。
 */
public class WeaverConfigImpl implements Config {

    @Override
    public String groupName() {
        return "检查nacos配置中心配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        List<String> items = ConfigRules.getItemsByGroupName("weaver-config");
        for (ServerInfo serverInfo : InspectionServers.distinctMicroServers()) {
            Map<String, Object> config = InspectionServers.serviceConfig(serverInfo.getServerName());
            resultList.addAll(checkItems("-", serverInfo.getServerName(), serverInfo.getServerName(), config, items));
        }
        return resultList;
    }

    /**
     * 从一份配置中取出要检查的项：键在 items 中（不分大小写）或以 logging.level 开头的记原值；
     * 值中含 "**" 规则所禁止的内容时记为 "**"
     */
    static List<StaticConfig> checkItems(String ip, String serverName, String fileName, Map<?, ?> config, List<String> items) {
        List<StaticConfig> result = new ArrayList<>();
        String forbidden = ConfigRules.WEAVER_MYBATIS_SQLLOG.getValue();
        for (Map.Entry<?, ?> entry : config.entrySet()) {
            String key = String.valueOf(entry.getKey()).trim();
            String value = entry.getValue() == null ? "" : String.valueOf(entry.getValue()).trim();
            if (key.startsWith("logging.level") || items.stream().anyMatch(key::equalsIgnoreCase)) {
                result.add(new StaticConfig(ip, serverName, fileName, key, value));
            }
            if (value.contains(forbidden)) {
                result.add(new StaticConfig(ip, serverName, fileName, ConfigRules.WEAVER_MYBATIS_SQLLOG.getItem(), key + "=" + value));
            }
        }
        return result;
    }
}
