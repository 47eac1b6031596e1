package weaver.monitor.rule.common.upgrade.manager;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.upgrade.sharding.UpShardingResult;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;

/**
 * Upgrade SQL for services whose data is split over several databases. A service is sharded when
 * its config has weaver.shardingspare.enabled=true and lists its data sources in
 * weaver.datasource.names; each data source <name> is configured under weaver.datasource.<name>.*.
 */
public class WeaverShardingUpdateManager {

    private static Logger logger = Logger.getLogger(WeaverShardingUpdateManager.class);

    /**
     * 分库：sql 需要在每个数据源上执行
     */
    public static final int SHARDING_DATABASE = 1;

    /**
     * 非分库分表
     */
    public static final int NO_SHARDING = 4;

    /**
     * 服务的分库分表类型：分库为 1，其余为 4
     */
    public int getShardingInfo(String serverName) {
        String enabled = NacosUtil.getSingleConfigByServerName(serverName, "weaver.shardingspare.enabled");
        if (!"true".equalsIgnoreCase(StringUtils.trim(enabled)) || getDataSourceNames(serverName).isEmpty()) {
            return NO_SHARDING;
        }
        return SHARDING_DATABASE;
    }

    /**
     * Runs sql on every data source of the service, in the order of weaver.datasource.names. With
     * stopOnError the first failure ends the run. The result is a success only when every data
     * source ran it; msg holds one line per data source.
     */
    public UpShardingResult executeShardingSql(String sql, String serverName, boolean stopOnError) {
        UpShardingResult result = new UpShardingResult();
        List<String> names = getDataSourceNames(serverName);
        boolean success = !names.isEmpty();
        StringBuilder msg = new StringBuilder();
        for (String name : names) {
            String prefix = "weaver.datasource." + name + ".";
            Map<String, String> dbparamsMap = new HashMap<>();
            dbparamsMap.put("driver", NacosUtil.getSingleConfigByServerName(serverName, prefix + "driver-class-name"));
            dbparamsMap.put("url", NacosUtil.getSingleConfigByServerName(serverName, prefix + "url"));
            dbparamsMap.put("username", NacosUtil.getSingleConfigByServerName(serverName, prefix + "username"));
            dbparamsMap.put("password", NacosUtil.getSingleConfigByServerName(serverName, prefix + "password"));
            try (Connection conn = UpDBHelper.getConnection(dbparamsMap);
                 Statement statement = conn.createStatement()) {
                statement.execute(sql);
                msg.append(name).append(":success\n");
            } catch (Exception e) {
                logger.error("服务" + serverName + "在数据源" + name + "上执行sql失败", e);
                msg.append(name).append(":").append(e.getMessage()).append("\n");
                success = false;
                if (stopOnError) {
                    break;
                }
            }
        }
        if (names.isEmpty()) {
            msg.append(serverName).append("没有配置weaver.datasource.names");
        }
        result.setSuccess(success);
        result.setMsg(msg.toString());
        return result;
    }

    private List<String> getDataSourceNames(String serverName) {
        String names = NacosUtil.getSingleConfigByServerName(serverName, "weaver.datasource.names");
        List<String> list = new ArrayList<>();
        if (StringUtils.isBlank(names)) {
            return list;
        }
        for (String name : names.split(",")) {
            if (StringUtils.isNotBlank(name)) {
                list.add(name.trim());
            }
        }
        return list;
    }
}
