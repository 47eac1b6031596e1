package weaver.monitor.rule.common.db;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.ThreadPoolInfo;
import weaver.monitor.rule.common.mapper.ThreadPoolInfoMapper;
import weaver.monitor.rule.common.response.DBPoolRes;
import weaver.monitor.rule.common.serverOperation.PoolStatistics;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 客户端数据库存取
 *
 */
public class BaseDbService {
    private static final Logger logger = Logger.getLogger(BaseDbService.class);
    /**
     * Both dependencies are fetched from the Spring context when each instance is constructed,
     * rather than injected.
     */
    private JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
    private ThreadPoolInfoMapper threadPoolInfoMapper = (ThreadPoolInfoMapper) SpringContextUtil.getBean(ThreadPoolInfoMapper.class);

    /**
     * 获取重启时间的方法
     *
     * @param times 重启时刻, 格式 HH:mm
     */
    public String getRestartDate(String times) {
        Calendar cal = Calendar.getInstance();
        int day = 0;
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        // times must have integers on both sides of a colon. Otherwise the parse throws straight
        // out of this method, which has no catch.
        int myhour = Integer.parseInt(times.split(":")[0]);
        int myminute = Integer.parseInt(times.split(":")[1]);
        // A target earlier than now, or in the same hour with an earlier minute, rolls over to
        // tomorrow. An equal minute stays today. At 14:30, "14:10" gives tomorrow and "14:30"
        // gives today.
        if (myhour < hour) {
            day++;
        } else if (myhour == hour) {
            if (myminute < minute) day++;
        }
        SimpleDateFormat s = new SimpleDateFormat("MM月dd日");
        // Calendar.add carries across month and year ends, so the last day of December plus one
        // gives 01月01日.
        cal.add(Calendar.DATE, day);
        String curDate = s.format(cal.getTime());
        return curDate;
    }

    /**
     * 执行更新操作
     */
    public String restarttUpdate(String day, int id, int state) {
        try {
            int result = 0;
            // A null day leaves the date column untouched and changes only state.
            if (day == null) {
                result = jdbcTemplate.update("UPDATE  restart_info SET state=? WHERE ID=?", new Object[]{state, id});
            } else {
                result = jdbcTemplate.update("UPDATE  restart_info SET date=?,state=? WHERE ID=?", new Object[]{day, state, id});
            }

            // Returns the affected row count as text: "0" when no row has that ID, and null on
            // failure.
            return result + "";
        } catch (Exception e) {
            logger.warn("Restart error, {}", e.getMessage());
        }
        return null;
    }

    public void UpdateResetartTime(int id, String times) {
        jdbcTemplate.update("UPDATE restart_info SET restartTime =? where id=?", new Object[]{times, id});
    }

    /**
     * 查询指定范围内的连接池信息
     *
     * @param poolId     开始位置
     * @param rangeHour  间隔时长
     */
    public List<PoolStatistics> queryPoolInfo(Long poolId, Double rangeHour, String ip,
                                              String servername) {
        try {
            String sql = "SELECT ID,INFO_TIME,ALIAS,ACTIVE,AVAILABLE,MAX,SERVED,REFUSED,STARTDATE FROM POOL_INFO " +
                    "WHERE ID>? " +
                    "AND alias='ecology' AND IP=? AND SERVERNAME=? " +
                    "ORDER BY INFO_TIME DESC";

            List<PoolStatistics> list = jdbcTemplate.query(sql, new Object[]{poolId,
                            ip, servername},
                    poolInfoRowMapper);
            // A null rangeHour throws on unboxing here, and the catch turns that into a null
            // return.
            if (rangeHour <= 1)
                return list;

            List<PoolStatistics> result = new ArrayList<PoolStatistics>();
            if (list != null && list.size() >= rangeHour) {
                // Walks the newest-first list from the oldest end and keeps every rangeHour-th
                // row. Each kept row is inserted at the front, so the result stays newest first.
                // With 7 rows and rangeHour 3, the 3rd and 6th oldest are kept. With fewer rows
                // than rangeHour, the result is empty.
                int i = 1;
                for (int index = list.size() - 1; index >= 0; index--) {
                    if (i % rangeHour == 0) {
                        result.add(0, list.get(index));
                    }
                    i++;
                }
            }
            return result;
        } catch (Exception e) {
            logger.warn("queryPoolInfo error, errMsg: {}", e.getMessage());
        }

        return null;
    }

    /**
     * 查询指定时间范围内的连接池信息
     *
     * @param start      开始时间
     * @param end        结束时间
     * @param rangeHour  间隔时长
     */
    public List<PoolStatistics> queryPoolInfo(Date start, Date end, Double rangeHour, String ip,
                                              String servername) {
        try {
            // A new SimpleDateFormat is created per call because the class is not thread-safe. It
            // formats in the JVM's default time zone, and both query bounds are inclusive.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
            String startStr = sdf.format(start);
            String endStr = sdf.format(end);

            List<PoolStatistics> list = jdbcTemplate.query("SELECT ID,INFO_TIME,ALIAS,ACTIVE" +
                    ",AVAILABLE,MAX,SERVED,REFUSED,STARTDATE FROM POOL_INFO " +
                    "WHERE INFO_TIME>=? AND INFO_TIME<=? AND ALIAS='ecology' AND IP=? AND " +
                    "SERVERNAME=? " +
                    "ORDER BY INFO_TIME DESC", new Object[]{startStr, endStr, ip, servername},
                    poolInfoRowMapper);
            if (rangeHour <= 1)
                return list;

            List<PoolStatistics> result = new ArrayList<PoolStatistics>();
            if (list != null && list.size() > 0) {
                // Counting from 0 always keeps the oldest row. With 7 rows and rangeHour 3,
                // positions 0, 3 and 6 are kept, so any non-empty list yields at least one row.
                int i = 0;
                for (int index = list.size() - 1; index >= 0; index--) {
                    if (i % rangeHour == 0) {
                        result.add(0, list.get(index));
                    }
                    i++;
                }
            }
            return result;
        } catch (Exception e) {
            logger.warn("queryPoolInfo error, errMsg: {}", e.getMessage());
        }

        return null;
    }

    /**
     * 添加用户线程数信息
     *
     * @param c        数据对象
     */
    public void insertConcurrentInfo(ConcurrentInfo c, String serverId) {
        // A null record is skipped. Insert failures are logged and dropped, never thrown.
        if (c == null) return;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
            String infoStr = sdf.format(c.getInfoTime());

            jdbcTemplate.update("INSERT INTO CONCURRENT_INFO (INFO_TIME,USER_THREAD_COUNT" +
                            ",WEAVER_THREAD_COUNT,IDLE_THREAD_COUNT,DEAC_LOCK_COUNT,THREAD_COUNT" +
                            ",SERVERID) VALUES (?,?,?,?,?,?,?)",
                    new Object[]{infoStr, c.getUserThreadCount(), c.getWeaverThreadCount(),
                            c.getIdleThreadCount(), c.getDeadlockCount(), c.getThreadCount(), serverId});
        } catch (Exception e) {
            logger.warn("insertConcurrentInfo error, errMsg: {}", e.getMessage());
        }
    }

    /**
     * 查询指定范围内的用户线程数信息
     *
     * @param start    开始时间
     * @param end      结束时间
     */
    public List<ConcurrentInfo> queryConcurrentInfo(Date start, Date end, String serverId) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
            String startStr = sdf.format(start);
            String endStr = sdf.format(end);

            // Rows come back oldest first here, unlike the pool queries, which sort newest first.
            // Failure returns null, while no matching rows gives an empty list.
            return jdbcTemplate.query("SELECT ID,INFO_TIME,USER_THREAD_COUNT,WEAVER_THREAD_COUNT" +
                            ",IDLE_THREAD_COUNT,DEAC_LOCK_COUNT,THREAD_COUNT FROM CONCURRENT_INFO " +
                            "WHERE INFO_TIME>=? AND INFO_TIME<=? AND SERVERID=? " +
                            "ORDER BY INFO_TIME",
                    new Object[]{startStr, endStr, serverId},
                    concurrentInfoRowMapper);
        } catch (Exception e) {
            logger.warn("queryConcurrentInfo error, errMsg: {}", e.getMessage());
        }

        return null;
    }

    /**
     * 查询指定范围内的数据库连接数信息
     *
     * @param start    开始时间
     * @param end      结束时间
     */
    public List<DBPoolRes> queryDBPool(Date start, Date end, String serverId) {
        try {
            List<DBPoolRes> result = new ArrayList<DBPoolRes>();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
            String startStr = sdf.format(start);
            String endStr = sdf.format(end);
            List<Map<String, Object>> maps = jdbcTemplate.queryForList("SELECT name,ID,INFO_TIME," +
                            "ActiveCount,InitialSize,MaxActive FROM e10druidpoolinfo " +
                            "WHERE INFO_TIME>=? AND INFO_TIME<=? AND SERVERID=? " +
                            "ORDER BY INFO_TIME", startStr, endStr,
                    serverId);
            for (Map<String, Object> map : maps) {
                // The driver can return INFO_TIME as either LocalDateTime or Timestamp. This first
                // attempt assumes LocalDateTime and reads it in the JVM's default zone. A
                // ClassCastException falls to the catch, which builds the same row from a
                // Timestamp instead.
                try {
                    result.add(DBPoolRes.builder()
                            .name(map.get("name") == null ? "" : (String) map.get("name"))
                            .InitialSize(map.get("InitialSize") == null ? null : (Integer) map.get("InitialSize"))
                            .INFO_TIME(map.get("INFO_TIME") == null ? null :((LocalDateTime) map.get("INFO_TIME")).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                            .ID(map.get("ID") == null ? null : (Integer) map.get("ID"))
                            .ActiveCount(map.get("ActiveCount") == null ? null : (Integer) map.get("ActiveCount"))
                            .MaxActive(map.get("MaxActive") == null ? null : (Integer) map.get("MaxActive"))
                            .build());
                } catch (Exception e) {
                    // Both branches yield epoch milliseconds. Any exception thrown here escapes to
                    // the outer catch, so one row that fits neither type makes the whole method
                    // return null.
                    result.add(DBPoolRes.builder()
                            .name(map.get("name") == null ? "" : (String) map.get("name"))
                            .InitialSize(map.get("InitialSize") == null ? null : (Integer) map.get("InitialSize"))
                            .INFO_TIME(map.get("INFO_TIME") == null ? null : ((Timestamp) map.get("INFO_TIME")).getTime())
                            .ID(map.get("ID") == null ? null : (Integer) map.get("ID"))
                            .ActiveCount(map.get("ActiveCount") == null ? null : (Integer) map.get("ActiveCount"))
                            .MaxActive(map.get("MaxActive") == null ? null : (Integer) map.get("MaxActive"))
                            .build());
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            logger.warn("queryDBPool error, errMsg: {}", e.getMessage());
        }

        return null;
    }

    public List<ThreadPoolInfo> queryThreadPool(Date start, Date end, String serverId) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
            String startStr = sdf.format(start);
            String endStr = sdf.format(end);
            QueryWrapper<ThreadPoolInfo> queryWrapper = new QueryWrapper<>();
            // 创建查询条件
            queryWrapper.between("create_time", startStr, endStr);
            queryWrapper.eq("server_id", serverId);
            // 执行查询
            List<ThreadPoolInfo> result = threadPoolInfoMapper.selectList(queryWrapper);
            return result;
        } catch (Exception e) {
            logger.warn("queryDBPool error, errMsg: {}", e.getMessage());
        }
        return null;
    }

    /**
     * 通过info_time查询数据库连接数信息
     */
    public Map<String, Object> queryDBPoolData(long time, String serverId) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
            // The long is formatted as epoch milliseconds truncated to the second, so the match is
            // exact to that second. queryForMap throws unless exactly one row matches, and that
            // case returns null.
            String timestr = sdf.format(time);
            return jdbcTemplate.queryForMap("select * from e10druidpoolinfo where INFO_TIME=? and SERVERID=?", timestr, serverId);
        } catch (Exception e) {
            logger.warn("queryDBPoolData error, errMsg: {}", e.getMessage());
        }
        return null;
    }
    /**
     * 查询指定范围内的用户线程数信息
     *
     * @param id         起始ID
     * @param rangeHour  间隔时长
     */
    public List<ConcurrentInfo> queryConcurrentInfoOverId(int id, Double rangeHour, String ip,
                                                          String servername) {
        try {
            if (rangeHour <= 1) {
                return jdbcTemplate.query("SELECT ID,INFO_TIME,USER_THREAD_COUNT,WEAVER_THREAD_COUNT" +
                                ",IDLE_THREAD_COUNT,DEAC_LOCK_COUNT,THREAD_COUNT FROM CONCURRENT_INFO " +
                                "WHERE id > ? AND SERVERID=? " +
                                "ORDER BY INFO_TIME",
                        new Object[]{id, ip, servername},
                        concurrentInfoRowMapper);
            }

            // Above 1, sampling is done in SQL by ID modulo rather than by row position, so gaps
            // in the IDs change the spacing of the returned rows.
            String sql = "SELECT ID,INFO_TIME,USER_THREAD_COUNT,WEAVER_THREAD_COUNT" +
                    ",IDLE_THREAD_COUNT,DEAC_LOCK_COUNT,THREAD_COUNT FROM CONCURRENT_INFO " +
                    "WHERE ID > ? and id%?=0 AND SERVERID=? " +
                    "ORDER BY INFO_TIME";
            // intValue truncates, so a rangeHour of 2.7 keeps every ID divisible by 2.
            return jdbcTemplate.query(sql, new Object[]{id, rangeHour.intValue(), ip, servername},
                    concurrentInfoRowMapper);
        } catch (Exception e) {
            logger.warn("queryConcurrentInfo error, errMsg: {}", e.getMessage());
        }

        return null;
    }

    /**
     * 查询指定时间段内用户线程最大值
     *
     * @param start      开始时间
     * @param end        结束时间
     */
    public int queryMaxConcurrentInfoCount(Date start, Date end, String ip, String servername) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
            String startStr = sdf.format(start);
            String endStr = sdf.format(end);
            // MAX over no rows gives SQL NULL, which fails when unboxed into int. That and any
            // other failure return -1, which is never a real count.
            int count = jdbcTemplate.queryForObject("SELECT MAX(THREAD_COUNT) FROM CONCURRENT_INFO "
                            + "WHERE INFO_TIME>=? AND INFO_TIME<=? " +
                            "AND SERVERID=?",
                    new Object[]{startStr, endStr, ip, servername}, Integer.class);
            return count;
        } catch (Exception e) {
            logger.warn("queryConcurrentInfo error, errMsg: {}", e.getMessage());
        }

        return -1;
    }

    /**
     * 统计出前一天用户操作日志的条数
     */
    public long countYesterdayUserOpLogs() {
        try {
            String start = DateUtil.getYesterdayStartStr(); //前一天的起始时间
            String end = DateUtil.getYesterdayEndStr(); // 前一天的截止时间

            String sql = "SELECT COUNT(1) FROM USER_OP_LOG " +
                    "WHERE INFO_TIME>=? AND INFO_TIME<=?";

            // A failure returns 0, the same result as a day with no log rows.
            long count = jdbcTemplate.queryForObject(sql, new Object[]{start, end}, Long.class);
            return count;
        } catch (Exception e) {
            logger.warn("countYesterdayUserOpLogs error, errMsg: {}", e.getMessage());
        }

        return 0;
    }

    /**
     * 删除一个月之前的用户操作日志
     */
    public void delMonthAgoUserOpLogs() {
        try {
            String monthAgo = DateUtil.getMonthAgoStr();
            // The comparison is inclusive, so a row exactly at the cutoff is deleted too.
            String sql = "DELETE FROM USER_OP_LOG WHERE INFO_TIME<=?";
            jdbcTemplate.update(sql, new Object[]{monthAgo});
        } catch (Exception e) {
            logger.warn("delMonthAgoUserOpLogs error, errMsg: {}", e.getMessage());
        }
    }

    /**
     * 已弃用, 不做任何操作
     */
    @Deprecated
    public void updateUserOpLog(String key) {

    }

    /**
     * 更新配置值
     *
     * @param key   配置主键
     * @param value 新配置值
     */
    public void updateConfigValue(String key, String value) {
        // Blank keys and blank values are ignored, so a stored value can't be cleared through this
        // method.
        if (key == null || key.trim().length() == 0)
            return;
        if (value == null || value.trim().length() == 0)
            return;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");

            // The count and the following update or insert are separate statements. If more than
            // one row holds the key, the update changes all of them.
            int count = jdbcTemplate.queryForObject("SELECT COUNT(1) FROM CLIENT_CONFIG WHERE " +
                    "CONFIG_KEY=?", new Object[]{key}, Integer.class);
            if (count > 0) {
                jdbcTemplate.update("UPDATE CLIENT_CONFIG SET CONFIG_VALUE=?,UPDATE_TIME=? WHERE " +
                                "CONFIG_KEY=?",
                        new Object[]{value, sdf.format(new Date()), key});
            } else {
                // New keys get type 1, status 1 and an empty description. CREATE_TIME is set only
                // here; updates set UPDATE_TIME instead.
                jdbcTemplate.update("INSERT INTO CLIENT_CONFIG (CONFIG_KEY, CONFIG_VALUE, " +
                                "CONFIG_TYPE, CONFIG_DESC, CONFIG_STATUS, CREATE_TIME) " +
                                "VALUES (?,?,?,?,?,?)",
                        new Object[]{key, value, 1, "", 1, sdf.format(new Date())});
            }
        } catch (Exception e) {
            logger.warn("updateConfigValue error, errMsg: {}", e.getMessage());
        }
    }

    /**
     * 查询配置值
     *
     * @param key          配置主键
     * @param defaultValue 默认值
     */
    public String queryConfigValue(String key, String defaultValue) {
        // A missing key and a failed read both return the default.
        String value = queryConfigValue(key);
        return value != null ? value : defaultValue;
    }

    /**
     * 查询配置值
     *
     * @param key 配置主键
     */
    public String queryConfigValue(String key) {
        if (key == null || key.trim().length() == 0)
            return null;

        try {
            List<String> values = jdbcTemplate.query("SELECT CONFIG_VALUE FROM CLIENT_CONFIG " +
                            "WHERE CONFIG_KEY=? ORDER BY ID DESC",
                    new Object[]{key}, new RowMapper<String>() {
                        @Override
                        public String mapRow(ResultSet rs, int i) throws SQLException {
                            return rs.getString(1);
                        }
                    });
            // When several rows share one key, the one with the highest ID wins.
            return values != null && values.size() != 0 ? values.get(0) : null;

        } catch (Throwable t) {
            logger.warn("queryConfigValue error, key:{}, errMsg: {}", key, t.getMessage());
        }
        return null;
    }

}
