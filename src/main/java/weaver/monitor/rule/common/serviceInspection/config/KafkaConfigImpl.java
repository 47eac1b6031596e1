package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * Kafka 服务的配置：config/server.properties 中 KafkaService 组的各项（没有时为 NULL），进程的堆内存参数与启动用户，
 * 以及 bin/kafka-server-start.sh 中的 ulimit -n 设置。
 */
public class KafkaConfigImpl implements Config {

    @Override
    public String groupName() {
        return "kafka配置检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.around("kafka")) {
            String ip = InspectionServers.ip(serverInfo);
            String name = serverInfo.getServerName();
            String path = serverInfo.getServerDir() + "/config/server.properties";
            Properties properties = InspectionServers.properties(InspectionServers.read(serverInfo, path));
            for (String item : ConfigRules.getItemsByGroupName("KafkaService")) {
                if (!item.startsWith("kafka.")) {
                    resultList.add(new StaticConfig(ip, name, path, item, properties.getProperty(item, "NULL").trim()));
                }
            }
            String process = InspectionServers.processLine(serverInfo);
            String heap = Arrays.stream(process.split("\\s+")).filter(arg -> arg.startsWith("-Xmx") || arg.startsWith("-Xms"))
                    .collect(Collectors.joining(" "));
            resultList.add(new StaticConfig(ip, name, "-", "kafka.xmx.xms", heap.isEmpty() ? "NULL" : heap));
            resultList.add(new StaticConfig(ip, name, "-", "kafka.pid.user", process.isEmpty() ? "NULL" : process.split("\\s+")[0]));
            String startScript = serverInfo.getServerDir() + "/bin/kafka-server-start.sh";
            String ulimit = InspectionServers.shell(serverInfo, "grep -h 'ulimit -n' '" + startScript + "' | grep -v '^\\s*#' | head -1");
            resultList.add(new StaticConfig(ip, name, startScript, "kafka.ulimit", ulimit.isEmpty() ? "NULL" : ulimit));
        }
        return resultList;
    }
}
