package weaver.monitor.rule.common.serviceInspection.otherInspection.nginx;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.config.NginxConfigImpl;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * nginx 的访问日志格式：运维平台按 "local_time" 与 "request" 两个带引号的字段统计 access.log（AccessLogMonitorService），
 * 配置中有 log_format 同时写出这两个字段（取 $time_iso8601 与 $request）时 nginx_log_format 为 true。
 */
public class NginxLogFormatCheckImpl implements Config {

    @Override
    public String groupName() {
        return "nginx日志格式检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.around("nginx")) {
            String conf = NginxConfigImpl.readConfig(serverInfo);
            if (conf.isEmpty()) {
                continue;
            }
            resultList.add(new StaticConfig(InspectionServers.ip(serverInfo), serverInfo.getServerName(), "nginx -T", "nginx_log_format",
                    String.valueOf(hasPlatformFormat(conf))));
        }
        return resultList;
    }

    static boolean hasPlatformFormat(String conf) {
        int index = conf.indexOf("log_format");
        while (index >= 0) {
            int end = conf.indexOf(';', index);
            String format = conf.substring(index, end < 0 ? conf.length() : end);
            if (format.matches("(?s).*\"local_time\"\\s*:\\s*\"\\$time_iso8601\".*") && format.matches("(?s).*\"request\"\\s*:\\s*\"\\$request\".*")) {
                return true;
            }
            index = conf.indexOf("log_format", index + 1);
        }
        return false;
    }
}
