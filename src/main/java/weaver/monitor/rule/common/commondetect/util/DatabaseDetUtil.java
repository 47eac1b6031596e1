package weaver.monitor.rule.common.commondetect.util;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;

/**
 * 检测用的业务数据库连接：公共库（eteams）实例和各 E10 服务的数据库，连接信息取自服务的数据源配置。
 * 每项含 connection（已打开的连接）和 address（host:port）；调用方用完后关闭连接。
 */
public class DatabaseDetUtil {

    private static final Logger logger = Logger.getLogger(DatabaseDetUtil.class);

    private DatabaseDetUtil() {
    }

    /**
     * 公共库（weaver.properties 中 commondb 数据源）的连接；取不到时为空列表
     */
    public static List<Map<String, Object>> getInstanceConnections() {
        List<Map<String, Object>> result = new ArrayList<>();
        try {
            Map<String, String> config = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("assignDatabase", "commondb"));
            Map<String, Object> item = connect(config);
            if (item != null) {
                result.add(item);
            }
        } catch (Exception e) {
            logger.error("获取公共库连接失败", e);
        }
        return result;
    }

    /**
     * 各 E10 服务主库的连接，同一 url 和用户只连一次，公共库除外
     */
    public static List<Map<String, Object>> getAllDatabaseInfos() {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        try {
            Map<String, String> common = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("assignDatabase", "commondb"));
            seen.add(common.get("url") + "|" + common.get("username"));
        } catch (Exception e) {
            logger.error("获取公共库配置失败", e);
        }
        for (Map<String, String> config : getServerDbConfigs()) {
            if (seen.add(config.get("url") + "|" + config.get("username"))) {
                Map<String, Object> item = connect(config);
                if (item != null) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * 公共库和各服务数据库的主机地址，去重
     */
    public static List<String> getDataBaseIp() {
        Set<String> ips = new LinkedHashSet<>();
        List<Map<String, String>> configs = new ArrayList<>();
        try {
            configs.add(UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("assignDatabase", "commondb")));
        } catch (Exception e) {
            logger.error("获取公共库配置失败", e);
        }
        configs.addAll(getServerDbConfigs());
        for (Map<String, String> config : configs) {
            String host = (String) DBUtil.getJdbcHost(StringUtils.defaultString(config.get("url"))).get("host");
            if (StringUtils.isNotBlank(host)) {
                ips.add(host);
            }
        }
        return new ArrayList<>(ips);
    }

    private static List<Map<String, String>> getServerDbConfigs() {
        List<Map<String, String>> configs = new ArrayList<>();
        List<UpServerInfo> serverInfos;
        try {
            serverInfos = new UpServerInfoManager().getE10ServerInfoList();
        } catch (Exception e) {
            logger.error("获取E10服务列表失败", e);
            return configs;
        }
        for (UpServerInfo serverInfo : serverInfos) {
            if (StringUtils.isBlank(serverInfo.getMainDb())) {
                continue;
            }
            try {
                configs.add(UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", serverInfo.getServerId())));
            } catch (Exception e) {
                logger.error("获取服务{}数据库配置失败", serverInfo.getServerId(), e);
            }
        }
        return configs;
    }

    private static Map<String, Object> connect(Map<String, String> config) {
        String url = config.get("url");
        Connection connection = JdbcUtil.getConnection(config.get("driver"), config.get("username"), config.get("password"), url);
        if (connection == null) {
            return null;
        }
        Map<String, Object> jdbcHost = DBUtil.getJdbcHost(url);
        Map<String, Object> item = new HashMap<>();
        item.put("connection", connection);
        item.put("address", jdbcHost.isEmpty() ? url : jdbcHost.get("host") + ":" + jdbcHost.get("port"));
        return item;
    }
}
