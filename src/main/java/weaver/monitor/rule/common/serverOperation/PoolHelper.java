package weaver.monitor.rule.common.serverOperation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.druid.pool.DruidConnectionHolder;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.druid.stat.DruidDataSourceStatManager;
import com.alibaba.druid.util.JdbcUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * 数据库连接池：已采集的连接池统计（表 POOL_INFO）；本进程中 Druid 连接池（按池名 alias）的连接释放，本进程中的线程按名结束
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
        return release(alias, minActiveTime);
    }

    public Map<String, Object> releaseAll(String alias, long minActiveTime) {
        return release(alias, 0);
    }

    /**
     * 按线程名结束本进程中的线程，返回结束的线程数
     */
    public int killThreadsByName(Set<String> threadNames) {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (threadNames.contains(thread.getName())) {
                logger.warn("结束线程{}", thread.getName());
                thread.stop();
                count++;
            }
        }
        return count;
    }

    /**
     * 释放本进程中名为 alias 的 Druid 连接池里空闲不少于 idleMillis 毫秒的连接：借出全部空闲连接，空闲够久的废弃（关闭物理连接），其余归还并保留原空闲时间
     */
    private static Map<String, Object> release(String alias, long idleMillis) {
        Map<String, Object> result = new HashMap<>();
        DruidDataSource pool = (DruidDataSource) DruidDataSourceStatManager.getDruidDataSourceInstances().stream()
                .filter(p -> alias.equals(p.getName())).findFirst().orElse(null);
        if (pool == null) {
            result.put("success", false);
            result.put("msg", "连接池" + alias + "不存在");
            return result;
        }
        List<DruidPooledConnection> idle = new ArrayList<>();
        try {
            for (int i = pool.getPoolingCount(); i > 0; i--) {
                idle.add(pool.getConnection());
            }
        } catch (SQLException e) {
            logger.error("借出连接池{}的空闲连接失败", alias, e);
        }
        int count = 0;
        long now = System.currentTimeMillis();
        for (DruidPooledConnection conn : idle) {
            DruidConnectionHolder holder = conn.getConnectionHolder();
            long lastActive = holder.getLastActiveTimeMillis();
            if (now - lastActive >= idleMillis) {
                pool.discardConnection(holder);
                count++;
            }
            JdbcUtils.close(conn);
            holder.setLastActiveTimeMillis(lastActive);
        }
        result.put("success", true);
        result.put("count", count);
        result.put("msg", "释放连接池" + alias + "的连接" + count + "个");
        return result;
    }
}
