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
 * MongoDB 服务的版本（bin/mongod --version）与 WiredTiger 缓存大小（进程参数 --wiredTigerCacheSizeGB，
 * 或进程所用配置文件中的 cacheSizeGB / wiredTigerCacheSizeGB），读不到时为 NULL。
 */
public class MongodbLocalConfigImpl implements Config {

    private static final Pattern VERSION = Pattern.compile("db version v(\\S+)");
    private static final Pattern CACHE_ARG = Pattern.compile("--wiredTigerCacheSizeGB[ =](\\S+)");
    private static final Pattern CONF_ARG = Pattern.compile("(?:-f|--config)[ =](\\S+)");
    private static final Pattern CACHE_CONF = Pattern.compile("(?:cacheSizeGB|wiredTigerCacheSizeGB)\\s*[:=]\\s*(\\S+)");

    @Override
    public String groupName() {
        return "检查Mongodb配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.around("mongodb")) {
            String ip = InspectionServers.ip(serverInfo);
            String mongod = serverInfo.getServerDir() + "/bin/mongod";
            Matcher version = VERSION.matcher(InspectionServers.shell(serverInfo, "'" + mongod + "' --version 2>&1"));
            resultList.add(new StaticConfig(ip, serverInfo.getServerName(), mongod, "mongodb_version", version.find() ? version.group(1) : "NULL"));
            String process = InspectionServers.processLine(serverInfo);
            String cacheSize = "NULL";
            Matcher cacheArg = CACHE_ARG.matcher(process);
            Matcher confArg = CONF_ARG.matcher(process);
            if (cacheArg.find()) {
                cacheSize = cacheArg.group(1);
            } else if (confArg.find()) {
                String conf = InspectionServers.read(serverInfo, confArg.group(1));
                Matcher cacheConf = CACHE_CONF.matcher(conf == null ? "" : conf);
                if (cacheConf.find()) {
                    cacheSize = cacheConf.group(1);
                }
            }
            resultList.add(new StaticConfig(ip, serverInfo.getServerName(), "-", "wiredTigerCacheSizeGB", cacheSize));
        }
        return resultList;
    }
}
