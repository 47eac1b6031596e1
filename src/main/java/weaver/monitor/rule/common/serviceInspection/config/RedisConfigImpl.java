package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * Redis 服务的 redis.conf（服务的配置文件，没有时为服务目录下的 redis.conf）：RedisService 组的各项，
 * rename-command 按 "rename-command 命令" 记；文件中没有的项记为 NULL。
 */
public class RedisConfigImpl implements Config {

    private static final String RENAME_COMMAND = "rename-command";

    @Override
    public String groupName() {
        return "检查Redis本地配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        List<String> items = ConfigRules.getItemsByGroupName("RedisService");
        items.remove("redis-mem_allocator");
        for (ServerInfo serverInfo : InspectionServers.around("redis")) {
            String path = confPath(serverInfo);
            String content = InspectionServers.read(serverInfo, path);
            if (content == null) {
                continue;
            }
            StringBuilder lines = new StringBuilder();
            List<StaticConfig> found = new ArrayList<>();
            for (String line : content.split("\n")) {
                line = line.trim();
                if (line.startsWith(RENAME_COMMAND + " ")) {
                    String[] kv = line.split("\\s+");
                    if (kv.length == 3) {
                        found.add(new StaticConfig(InspectionServers.ip(serverInfo), serverInfo.getServerName(), path,
                                RENAME_COMMAND + " " + kv[1], kv[2]));
                    }
                } else if (!line.isEmpty()) {
                    lines.append(path).append(':').append(line).append('\n');
                }
            }
            found.addAll(ConfigPraseUtil.praseRedisConfigItems(serverInfo, items, lines.toString()));
            Set<String> names = new HashSet<>();
            found.forEach(sc -> names.add(sc.getItemName()));
            for (String item : items) {
                if (!names.contains(item)) {
                    found.add(new StaticConfig(InspectionServers.ip(serverInfo), serverInfo.getServerName(), path, item, "NULL"));
                }
            }
            resultList.addAll(found);
        }
        return resultList;
    }

    /**
     * 服务的配置文件（以 .conf 结尾时），否则为服务目录下的 redis.conf
     */
    public static String confPath(ServerInfo serverInfo) {
        if (StringUtils.endsWith(serverInfo.getServerConf(), ".conf")) {
            return serverInfo.getServerConf();
        }
        return serverInfo.getServerDir() + "/redis.conf";
    }
}
