package weaver.monitor.rule.common.serviceInspection.config;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * Nacos 服务自身的配置：conf/application.properties 中的 Tomcat 线程与连接数、鉴权、访问日志、ecode 日志级别，
 * 进程的堆内存参数（-Xms、-Xmx），target/nacos-server.jar 的版本，以及运维平台能否连通其 server.port（默认 8848）。
 */
public class NacosConfigImpl implements Config {

    private static final String[] PROPERTIES = {"server.tomcat.threads.max", "server.tomcat.max-connections",
            "nacos.core.auth.enabled", "server.tomcat.accesslog.enabled"};

    @Override
    public String groupName() {
        return "检查nacos服务自身配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.around("nacos")) {
            String ip = InspectionServers.ip(serverInfo);
            String name = serverInfo.getServerName();
            String path = serverInfo.getServerDir() + "/conf/application.properties";
            String content = InspectionServers.read(serverInfo, path);
            if (content != null) {
                Properties properties = InspectionServers.properties(content);
                for (String key : PROPERTIES) {
                    resultList.add(new StaticConfig(ip, name, path, key, properties.getProperty(key, "NULL").trim()));
                }
                resultList.add(new StaticConfig(ip, name, path, "nacos.ecode.logging",
                        properties.getProperty("logging.level.com.weaver.ecode", "NULL").trim()));
                String port = properties.getProperty("server.port", "8848").trim();
                resultList.add(new StaticConfig(ip, name, path, "nacos.port", String.valueOf(reachable(ip, port))));
            }
            String heap = Arrays.stream(InspectionServers.processLine(serverInfo).split("\\s+"))
                    .filter(arg -> arg.startsWith("-Xms") || arg.startsWith("-Xmx")).collect(Collectors.joining(" "));
            resultList.add(new StaticConfig(ip, name, "-", "nacos.xmx.xms", heap.isEmpty() ? "NULL" : heap));
            String jar = serverInfo.getServerDir() + "/target/nacos-server.jar";
            String version = InspectionServers.shell(serverInfo,
                    "unzip -p '" + jar + "' META-INF/MANIFEST.MF 2>/dev/null | grep '^Implementation-Version:' | cut -d: -f2");
            resultList.add(new StaticConfig(ip, name, jar, "nacos.version", version.isEmpty() ? "NULL" : version.trim()));
        }
        return resultList;
    }

    private static boolean reachable(String ip, String port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), 3000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
