package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * Zookeeper 服务的配置：lib 下 zookeeper 包的版本，conf/java.env 或 bin/zkEnv.sh 中 export ZK_SERVER_HEAP 的值，
 * conf/zoo.cfg 的 admin.enableServer，进程的启动用户与所用 java 的路径；读不到时为 NULL。
 */
public class ZookeeperConfigImpl implements Config {

    private static final Pattern ZK_JAR = Pattern.compile("zookeeper-(\\d+\\.\\d+\\.\\d+)\\.jar");

    @Override
    public String groupName() {
        return "zookeeper配置检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.around("zookeeper")) {
            String ip = InspectionServers.ip(serverInfo);
            String name = serverInfo.getServerName();
            String dir = serverInfo.getServerDir();
            Matcher version = ZK_JAR.matcher(InspectionServers.shell(serverInfo, "ls '" + dir + "/lib'"));
            resultList.add(new StaticConfig(ip, name, dir + "/lib", "zookeeper_version", version.find() ? version.group(1) : "NULL"));
            String heap = InspectionServers.shell(serverInfo, "cat '" + dir + "/conf/java.env' '" + dir
                    + "/bin/zkEnv.sh' 2>/dev/null | grep '^\\s*export ZK_SERVER_HEAP' | head -1 | cut -d= -f2");
            resultList.add(new StaticConfig(ip, name, dir + "/conf/java.env", "export ZK_SERVER_HEAP", heap.isEmpty() ? "NULL" : heap.replace("\"", "")));
            String zooCfg = dir + "/conf/zoo.cfg";
            resultList.add(new StaticConfig(ip, name, zooCfg, "admin.enableServer",
                    InspectionServers.properties(InspectionServers.read(serverInfo, zooCfg)).getProperty("admin.enableServer", "NULL").trim()));
            String process = InspectionServers.processLine(serverInfo);
            String[] args = process.split("\\s+");
            resultList.add(new StaticConfig(ip, name, "-", "zookeeper.pid.user", process.isEmpty() ? "NULL" : args[0]));
            resultList.add(new StaticConfig(ip, name, "-", "zookeeper.javahome", args.length > 1 ? args[1] : "NULL"));
        }
        return resultList;
    }
}
