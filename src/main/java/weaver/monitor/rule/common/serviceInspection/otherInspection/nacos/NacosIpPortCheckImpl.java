package weaver.monitor.rule.common.serviceInspection.otherInspection.nacos;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;
import weaver.monitor.rule.common.ui.util.NacosUtil;

/**
 * 微服务使用的 Nacos 地址：进程参数 -Dspring.cloud.nacos.config.server-addr 与运维平台登记的 Nacos 地址一致时
 * nacos_ipportcheck 为 true；各运行微服务的 Linux 服务器能连通该地址的端口时 nacos.telnet.port 为 true。
 * 运维平台没有登记 Nacos 时不检查。
 */
public class NacosIpPortCheckImpl implements Config {

    private static final Pattern SERVER_ADDR = Pattern.compile("-Dspring\\.cloud\\.nacos\\.config\\.server-addr=(\\S+)");

    @Override
    public String groupName() {
        return "Nacos地址检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        String nacosAddr = StringUtils.removeStart(StringUtils.removeStart(NacosUtil.getNacosAddr(), "http://"), "https://");
        if (StringUtils.isBlank(nacosAddr) || !nacosAddr.contains(":")) {
            return resultList;
        }
        String host = nacosAddr.substring(0, nacosAddr.lastIndexOf(':'));
        String port = nacosAddr.substring(nacosAddr.lastIndexOf(':') + 1);
        Set<String> machines = new HashSet<>();
        for (ServerInfo serverInfo : InspectionServers.byType(InspectionServers.E10_MICRO)) {
            if (InspectionServers.isWindows(serverInfo)) {
                continue;
            }
            String ip = InspectionServers.ip(serverInfo);
            Matcher matcher = SERVER_ADDR.matcher(InspectionServers.processLine(serverInfo));
            if (matcher.find()) {
                resultList.add(new StaticConfig(ip, serverInfo.getServerName(), "spring.cloud.nacos.config.server-addr", "nacos_ipportcheck",
                        String.valueOf(StringUtils.removeStart(matcher.group(1), "http://").equals(nacosAddr))));
            }
            if (machines.add(ip)) {
                String reachable = InspectionServers.shell(serverInfo,
                        "timeout 3 bash -c '</dev/tcp/" + host + "/" + port + "' >/dev/null 2>&1 && echo true || echo false");
                resultList.add(new StaticConfig(ip, "-", nacosAddr, "nacos.telnet.port", reachable));
            }
        }
        return resultList;
    }
}
