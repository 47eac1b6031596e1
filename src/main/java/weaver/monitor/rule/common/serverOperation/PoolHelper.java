package weaver.monitor.rule.common.serverOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * 数据库连接池：已采集的连接池统计（表 POOL_INFO）；释放连接、结束线程需在被监控的服务进程内进行，运维平台不执行
 */
public class PoolHelper {
    private static final Logger logger = Logger.getLogger(PoolHelper.class);

    private PoolHelper() {
    }

    private static class PoolHelperHolder {
        private static final PoolHelper HOLDER = new PoolHelper();
    }

    public static PoolHelper getInstance() {
        return PoolHelperHolder.HOLDER;
    }

    /**
     * 服务（机器 ip、服务端口 port）各连接池最近一次的统计
     */
    public List<PoolStatistics> capturePoolStatistics(String ip, String port) {
        List<PoolStatistics> rows = SpringContextUtil.getBean(JdbcTemplate.class).query(
                "select * from POOL_INFO where IP=? and SERVERNAME in (select s.server_name from server_info s join machine_info m"
                        + " on m.id=s.machine_id where m.ip=? and s.server_port=?) order by INFO_TIME desc", (rs, i) -> {
                    PoolStatistics p = new PoolStatistics();
                    p.setId(rs.getLong("ID"));
                    p.setSnapshotDate(rs.getTimestamp("INFO_TIME"));
                    p.setAlias(rs.getString("ALIAS"));
                    p.setActive(rs.getInt("ACTIVE"));
                    p.setAvailable(rs.getInt("AVAILABLE"));
                    p.setMax(rs.getInt("MAX"));
                    p.setServed(rs.getInt("SERVED"));
                    p.setRefused(rs.getInt("REFUSED"));
                    p.setStartDate(rs.getTimestamp("STARTDATE"));
                    return p;
                }, ip, ip, port);
        Set<String> aliases = new LinkedHashSet<>();
        List<PoolStatistics> latest = new ArrayList<>();
        for (PoolStatistics row : rows) {
            if (aliases.add(row.getAlias())) {
                latest.add(row);
            }
        }
        return latest;
    }

    /**
     * 服务中连接池 alias 最近一次的统计，没有时为 null
     */
    public PoolStatistics capturePoolStatistics(String ip, String port, String alias) {
        return capturePoolStatistics(ip, port).stream().filter(p -> alias.equals(p.getAlias())).findFirst().orElse(null);
    }

    public Map<String, Object> releaseDummy(String alias, long minActiveTime) {
        return notSupported("释放连接池" + alias + "的空连接");
    }

    public Map<String, Object> releaseAll(String alias, long minActiveTime) {
        return notSupported("释放连接池" + alias + "的全部连接");
    }

    /**
     * 按线程名结束线程：线程在被监控的服务进程内，不执行，返回 0
     */
    public int killThreadsByName(Set<String> threadNames) {
        logger.warn("无法结束其他进程中的线程{}", threadNames);
        return 0;
    }

    private static Map<String, Object> notSupported(String operation) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        result.put("msg", operation + "需在服务进程内进行，运维平台不支持");
        return result;
    }
}
