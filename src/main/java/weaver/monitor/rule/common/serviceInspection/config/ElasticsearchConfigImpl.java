package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * 微搜 ES（elasticsearch 周边服务）与 ELK（E10_ELK 服务）的配置：config/jvm.options 中的堆内存；
 * 微搜 ES 另取 config/elasticsearch.yml 中 ESService 组的各项（没有时为 NULL）与 lib 下 elasticsearch 包的版本。
 */
public class ElasticsearchConfigImpl implements Config {

    private static final Pattern ES_JAR = Pattern.compile("elasticsearch-(\\d+\\.\\d+\\.\\d+)\\.jar");

    @Override
    public String groupName() {
        return "检查ES服务配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        List<ServerInfo> servers = new ArrayList<>(InspectionServers.around("elasticsearch"));
        servers.addAll(InspectionServers.byType("E10_ELK"));
        for (ServerInfo serverInfo : servers) {
            String ip = InspectionServers.ip(serverInfo);
            String jvmOptions = serverInfo.getServerDir() + "/config/jvm.options";
            String content = InspectionServers.read(serverInfo, jvmOptions);
            if (content != null) {
                resultList.addAll(ConfigPraseUtil.praseEsConfigItems(serverInfo, serverInfo.getServertype(), jvmOptions, content));
            }
            if ("E10_ELK".equals(serverInfo.getServertype())) {
                continue;
            }
            String ymlPath = serverInfo.getServerDir() + "/config/elasticsearch.yml";
            Map<String, String> yml = ymlValues(InspectionServers.read(serverInfo, ymlPath));
            for (String item : ConfigRules.getItemsByGroupName("ESService")) {
                if (item.startsWith("http.") || item.startsWith("xpack.")) {
                    resultList.add(new StaticConfig(ip, serverInfo.getServerName(), ymlPath, item, yml.getOrDefault(item, "NULL")));
                }
            }
            Matcher matcher = ES_JAR.matcher(InspectionServers.shell(serverInfo, "ls '" + serverInfo.getServerDir() + "/lib'"));
            resultList.add(new StaticConfig(ip, serverInfo.getServerName(), serverInfo.getServerDir() + "/lib", "ES_version",
                    matcher.find() ? matcher.group(1) : "NULL"));
        }
        return resultList;
    }

    /**
     * elasticsearch.yml 中 "键: 值" 形式的行（跳过注释），值去掉首尾空白
     */
    static Map<String, String> ymlValues(String content) {
        Map<String, String> values = new LinkedHashMap<>();
        if (content == null) {
            return values;
        }
        for (String line : content.split("\n")) {
            int colon = line.indexOf(':');
            if (line.trim().startsWith("#") || colon <= 0) {
                continue;
            }
            values.put(line.substring(0, colon).trim(), StringUtils.trim(line.substring(colon + 1)));
        }
        return values;
    }
}
