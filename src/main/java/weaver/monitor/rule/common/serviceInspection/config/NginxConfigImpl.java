package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * nginx 的配置（nginx -T 输出的完整配置，不可用时为 conf/nginx.conf）：静态资源缓存的 map 配置，
 * NginxService 组中各指令所在的行（没有时为 NULL），以及 nginx -V 中是否编译了所需模块（true 或 false）。
 */
public class NginxConfigImpl implements Config {

    private static final String[] MODULES = {"nginx_upstream_check_module-master", "nginx-sticky-module-ng",
            "ngx_http_upstream_session_sticky_module"};

    @Override
    public String groupName() {
        return "检查Nginx静态缓存配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.around("nginx")) {
            String conf = readConfig(serverInfo);
            if (conf.isEmpty()) {
                continue;
            }
            String ip = InspectionServers.ip(serverInfo);
            String name = serverInfo.getServerName();
            String cache = ConfigRules.NGINX_CACHE.getItem();
            resultList.add(new StaticConfig(ip, name, "nginx.conf", cache, conf.contains(cache) ? cache : "NULL"));
            for (ConfigRules rule : ConfigRules.values()) {
                if ("NginxService".equals(rule.getGroupName()) && rule.getItem().startsWith("nginx.")) {
                    resultList.add(new StaticConfig(ip, name, "nginx.conf", rule.getItem(), directiveLine(conf, rule.getValue())));
                }
            }
            String build = InspectionServers.shell(serverInfo, binary(serverInfo) + " -V 2>&1");
            for (String module : MODULES) {
                resultList.add(new StaticConfig(ip, name, "nginx -V", module, String.valueOf(build.contains(module))));
            }
        }
        return resultList;
    }

    /**
     * 与标准值同一指令（proxy_set_header 还须同一请求头）的第一行，去掉首尾空白；没有时为 NULL
     */
    private static String directiveLine(String conf, String standard) {
        String[] words = standard.trim().split("\\s+");
        int prefix = "proxy_set_header".equals(words[0]) ? 2 : 1;
        for (String line : conf.split("\n")) {
            String[] lineWords = line.trim().split("\\s+");
            if (lineWords.length >= prefix && Arrays.equals(Arrays.copyOf(lineWords, prefix), Arrays.copyOf(words, prefix))) {
                return line.trim();
            }
        }
        return "NULL";
    }

    private static String binary(ServerInfo serverInfo) {
        return "B='" + serverInfo.getServerDir() + "/sbin/nginx'; [ -x \"$B\" ] || B=nginx; $B";
    }

    /**
     * nginx 的完整配置；nginx -T 没有输出时读服务的配置文件（或服务目录下的 conf/nginx.conf），都读不到时为空串
     */
    public static String readConfig(ServerInfo serverInfo) {
        String dump = InspectionServers.shell(serverInfo, binary(serverInfo) + " -T 2>/dev/null");
        if (StringUtils.isNotEmpty(dump)) {
            return dump;
        }
        String path = StringUtils.endsWith(serverInfo.getServerConf(), ".conf") ? serverInfo.getServerConf()
                : serverInfo.getServerDir() + "/conf/nginx.conf";
        return StringUtils.defaultString(InspectionServers.read(serverInfo, path));
    }
}
