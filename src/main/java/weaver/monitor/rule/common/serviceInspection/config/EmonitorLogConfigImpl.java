package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * 各微服务的日志采集设置（服务目录下 applog/config/applog.conf，JVMStackCollectRule 按它采集）：
 * threadStatus、jstackStatus 原样记，jstackPeriod 由毫秒换算为秒；没有的项记为 NULL。
 */
public class EmonitorLogConfigImpl implements Config {

    private static final String APPLOG_CONF = "/applog/config/applog.conf";

    @Override
    public String groupName() {
        return "运维平台日志收集配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.byType(InspectionServers.E10_MICRO)) {
            String path = serverInfo.getServerDir() + APPLOG_CONF;
            String content = InspectionServers.read(serverInfo, path);
            if (content == null) {
                continue;
            }
            Properties setting = InspectionServers.properties(content);
            String ip = InspectionServers.ip(serverInfo);
            resultList.add(new StaticConfig(ip, serverInfo.getServerName(), path, "threadStatus", setting.getProperty("threadStatus", "NULL").trim()));
            resultList.add(new StaticConfig(ip, serverInfo.getServerName(), path, "jstackStatus", setting.getProperty("jstackStatus", "NULL").trim()));
            String period = StringUtils.trimToEmpty(setting.getProperty("jstackPeriod"));
            resultList.add(new StaticConfig(ip, serverInfo.getServerName(), path, "jstackPeriod",
                    StringUtils.isNumeric(period) && !period.isEmpty() ? String.valueOf(Long.parseLong(period) / 1000) : "NULL"));
        }
        return resultList;
    }
}
