/*
 * Polls Dameng databases for monitoring data and checks whether their table statistics are being
 * refreshed. getDMDate opens one connection per call and records reachability in the dbSetting
 * table. It then runs up to three collectors, each on its own timer: a traffic and session sample,
 * the ten active sessions that have waited longest since their last send, and the ten SQL texts
 * with the most active sessions. Each collector writes DMDBData rows through DMDataMapper. The
 * sample collector keeps the previous raw counters per database in static state, so cumulative
 * totals become per-second rates, and the first sample only sets that baseline. checkDMAnalyzed
 * separately queries each distinct Dameng url and user from the server list and the common
 * database, grouping 'ok' or warning texts by host.
 */
package weaver.monitor.rule.common.ui.services;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.entity.DMDBData;
import weaver.monitor.rule.common.entity.OracleData;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.DMDataMapper;
import weaver.monitor.rule.common.mapper.OracleDataMapper;
import weaver.monitor.rule.common.mysql.MysqlUtil;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.DamengUrlExtractor;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.SpringContextUtil;

public class DMService {

    /**
     * Used only by checkDMAnalyzed; the collectors print stack traces instead of logging.
     */
    private final static Logger logger = Logger.getLogger(DMService.class);

    public OracleData recoveryFileDestVO = new OracleData();

    /**
     * Next-run times are keyed by dmName plus the fixed labels below, so each database polled by
     * this class keeps its own schedule.
     */
    private static Map<String, LocalDateTime> nextTime = new HashMap<>();
    AppClusterConfig appClusterConfig = AppClusterConfig.getInstance();

    /**
     * Used only to flip the isNow flag in dbSetting for the polled database name.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Scratch reference to the baseline being compared; lastDataMap is the real per-database
     * store, and this field is overwritten on every sample of any database.
     */
    private static DMDBData LastPgdbData = null;
    /**
     * Holds the last raw counters per dbName, so each database's rates are computed against its
     * own previous sample; entries live as long as the class.
     */
    private static Map<String, DMDBData> lastDataMap = new HashMap<>();
    /**
     * Every row from all three collectors goes through this mapper's insert.
     */
    private static DMDataMapper dmDataMapper = SpringContextUtil.getBean(DMDataMapper.class);

    private static OracleDataMapper oracleDataMapper = SpringContextUtil.getBean(OracleDataMapper.class);

    /**
     * 获取达梦数据库信息
     */
    public static Object getDMDate(String url,String name,String paw,String dmName) {
        // When DBUtil.shouldAttemptConnection rejects the name, the method returns null without
        // connecting or touching dbSetting.
        if(!DBUtil.shouldAttemptConnection(dmName))return  null;

        Connection conn = MysqlUtil.getInstance().createDMConnection(url,name,paw);
        // A null connection sets isNow to 0 and returns; an update failure is only printed and
        // doesn't prevent the return.
        if(conn == null) {
            try {
                jdbcTemplate.update("update dbSetting set isNow=0 where db_name=?", dmName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } else {
            // On success isNow is set to 1 before any collection runs; a failure here is printed
            // and collection still proceeds.
            try {
                jdbcTemplate.update("update dbSetting set isNow=1 where db_name=?", dmName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        DMDBData recoveryFileDestVO = new DMDBData();

        // One timestamp taken here drives all three checks, so collectors due in the same call
        // compare against the same now.
        LocalDateTime now = LocalDateTime.now();
        // The first call for a database after startup collects at once. Later calls collect only
        // when now is strictly after the stored time, then push it forward by one minute.
        String metricKey = dmName + "指标";
        // The two SQL keys follow the metric pattern on a five-minute step: a first call at 10:00
        // collects both and stores 10:05. A call at exactly 10:05:00 skips them, because the
        // comparison is strict. A call at 10:05:01 collects and stores 10:10:01.
        String lowSqlKey = dmName + "活跃慢sql";
        String highSqlKey = dmName + "活跃高频sql";
        if (nextTime.get(metricKey) == null) {
            getMetric(conn,dmName);
            LocalDateTime localDateTime = now.plusMinutes(1);
            nextTime.put(metricKey, localDateTime);
            System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
        } else {
            if (now.compareTo(nextTime.get(metricKey)) > 0) {
                getMetric(conn,dmName);
                LocalDateTime localDateTime = now.plusMinutes(1);
                nextTime.put(metricKey, localDateTime);
                System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
            }
            System.out.println("指标正在收集session_count，下次收集时间" + nextTime.get(metricKey).toString());
        }

        if (nextTime.get(lowSqlKey) == null) {
            getlowSql(conn,dmName);
            LocalDateTime localDateTime = now.plusMinutes(5);
            nextTime.put(lowSqlKey, localDateTime);
            System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
        } else {
            if (now.compareTo(nextTime.get(lowSqlKey)) > 0) {
                getlowSql(conn,dmName);
                LocalDateTime localDateTime = now.plusMinutes(5);
                nextTime.put(lowSqlKey, localDateTime);
                System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
            }
            System.out.println("指标正在收集session_count，下次收集时间" + nextTime.get(metricKey).toString());
        }


        if (nextTime.get(highSqlKey) == null) {
            getHightSql(conn,dmName);
            LocalDateTime localDateTime = now.plusMinutes(5);
            nextTime.put(highSqlKey, localDateTime);
            System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
        } else {
            if (now.compareTo(nextTime.get(highSqlKey)) > 0) {
                getHightSql(conn,dmName);
                LocalDateTime localDateTime = now.plusMinutes(5);
                nextTime.put(highSqlKey, localDateTime);
                System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
            }
            System.out.println("指标正在收集session_count，下次收集时间" + nextTime.get(metricKey).toString());
        }
        // Closing comes after all three collectors, each of which reads its result set fully
        // before returning.
        try {
            conn.close();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        // Every path returns null; the data reaches callers only through the inserted rows and the
        // dbSetting flag.
        return null;
    }


    /**
     * 检查达梦数据库用户(模式)最近指定天数内是否有统计信息更新
     */
    public static Map<String, Set<String>> checkDMAnalyzed(int day) {
        // Keyed by the host taken from each url, so several users or servers on one host share one
        // set: two healthy users give just {"ok"}, while a stale user adds its warning beside it.
        Map<String, Set<String>> result = new HashMap<>();
        //通过判断表最近是否有被分析过判断统计信息收集任务是否正常
        String sql = "select user as usr,\n" +
                "       CASE\n" +
                "           WHEN count(1) = 0 THEN user || '模式(用户)最近没有统计信息更新，请联系达梦厂商技术，对oa部署每周定时统计信息收集任务'\n" +
                "           else 'ok' END as data\n" +
                "from user_tables\n" +
                "where LAST_ANALYZED >= SYSDATE - ?";

        //已检查过的url+用户,用于去重
        Set<String> urlAndUserSet = new HashSet<>();
        // Each E10 server known to the UPGRADE-scoped manager is resolved to its database settings
        // in Nacos by server id.
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getE10ServerInfoList();
        for (ServerInfo serverInfo : serverInfoList) {
            try {
                Map<String, String> dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", serverInfo.getId()));
                String url = dbparamsMap.get("url");
                String user = dbparamsMap.get("username");
                // Non-Dameng urls are skipped before the duplicate check, so they never enter
                // urlAndUserSet.
                if (!DamengUrlExtractor.isDamengUrl(url)) {
                    continue;
                }
                //判断重复
                if (urlAndUserSet.contains(url + user)) {
                    // The key is the plain concatenation of url and username, so only the first
                    // server with a given pair is queried.
                    continue;
                }
                if (StringUtils.isBlank(url)) {
                    logger.error("数据库连接url为空，serverId：{}", serverInfo.getId());
                    continue;
                }
                // The pair is marked before the query runs, so if its query throws, later servers
                // with the same pair are still skipped.
                urlAndUserSet.add(url + user);
                String ip = DamengUrlExtractor.extractHostWithDruid(url);
                //查询表信息,一个服务器只需查询一次
                UpDBUtils dbUtils = new UpDBUtils();
                // day binds to the ? in SYSDATE - ?. The query aggregates with no GROUP BY, so it
                // yields one row. With day 7, DATA is 'ok' if any of the connected user's tables
                // has LAST_ANALYZED within the past seven days, and the warning text otherwise.
                dbUtils.executeQuery(serverInfo.getId(), sql, day);

                while (dbUtils.next()) {
                    String data = dbUtils.getString("DATA");
                    // Get-or-create followed by put, so the first row for a host creates its set.
                    Set<String> rsSet = result.get(ip);
                    if (rsSet == null) {
                        rsSet = new HashSet<>();
                    }
                    rsSet.add(data);
                    result.put(ip, rsSet);
                }
            } catch (Exception e) {
                // A failure for one server is logged and the loop continues, keeping results
                // already gathered.
                logger.error("检查数据库统计信息失败", e);
            }
        }

        //检查数据库(公共库)统计信息
        try {
            // The common database is not checked against urlAndUserSet. If it shares a host with a
            // server, its message joins that host's set, where identical strings collapse.
            Map<String, String> dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("assignDatabase", "commondb"));
            String url = dbparamsMap.get("url");
            if (DamengUrlExtractor.isDamengUrl(url)) {
                String ip = DamengUrlExtractor.extractHostWithDruid(url);
                //查询表信息
                UpDBUtils dbUtils = new UpDBUtils();
                dbUtils.executeCommondbSql(sql, true, day);

                while (dbUtils.next()) {
                    String data = dbUtils.getString("DATA");
                    Set<String> rsSet = result.get(ip);
                    if (rsSet == null) {
                        rsSet = new HashSet<>();
                    }
                    rsSet.add(data);
                    result.put(ip, rsSet);
                }
            }
        } catch (Exception e) {
            logger.error("检查数据库(公共库)统计信息失败", e);
        }
        // Hosts whose queries all failed, and non-Dameng hosts, are absent, so an empty map means
        // nothing was checked, not that everything is fine.
        return result;
    }

    /**
     * The query cross-joins three single-row aggregates, so it yields one row per call: connection
     * counts, summed traffic and statement totals over current sessions, and blocked locks.
     * Nothing is inserted on the first sample for a dbName.
     */
    private static void getMetric(Connection conn,String dbName) {
        List<DMDBData> result = new ArrayList<>();
        try {
            ResultSet rs = getResultSet(conn,"select sysdate as now_datetime,b.current_connects,b.connect_acitve,b.connect_idle,a.net_receive_mb,a.net_send_mb,a.select_cnt,a.insert_cnt,a.delete_cnt,a.update_cnt,nvl(c.blocked_cnt,0) as blocked_cnt\n" +
                    "from (select round(sum(net_bytes_r)/1024.0/1024.0,4) as net_receive_mb,round(sum(net_bytes_s)/1024.0/1024.0,4) as net_send_mb,sum(sel_sql_cnt) as select_cnt,sum(ins_sql_cnt) as insert_cnt,sum(del_sql_cnt) as delete_cnt,sum(upd_sql_cnt) as update_cnt from v$sessions s join v$session_stat t on s.sess_id = t.\"SESSID\")a \n" +
                    "cross join (select count(*) as current_connects,count(case when state = 'ACTIVE' then 1 end) as connect_acitve,count(case when state = 'IDLE' then 1 end) as connect_idle from v$sessions)b\n" +
                    "cross join (select count(*) as blocked_cnt from v$lock where blocked = 1)c");
            while (rs.next()) {
                //判断上次有无值
                LastPgdbData = lastDataMap.get(dbName);
                // First sample: the raw values are stored as the baseline and not added to result,
                // so nothing is written this time.
                if (LastPgdbData == null) {
                    //如果上次没有值,把本次的值存进去
                    DMDBData recoveryFileDestVO = new DMDBData();
                    recoveryFileDestVO.setDbName(dbName);
                    recoveryFileDestVO.setCurrentConnects(rs.getString("CURRENT_CONNECTS"));
                    recoveryFileDestVO.setConnectAcitve(rs.getString("CONNECT_ACITVE"));
                    recoveryFileDestVO.setConnectIdle(rs.getString("CONNECT_IDLE"));
                    recoveryFileDestVO.setNetReceiveMb(rs.getString("NET_RECEIVE_MB"));
                    recoveryFileDestVO.setNetSendMb(rs.getString("NET_SEND_MB"));
                    recoveryFileDestVO.setSelectCnt(rs.getString("SELECT_CNT"));
                    recoveryFileDestVO.setInsertCnt(rs.getString("INSERT_CNT"));
                    recoveryFileDestVO.setDeleteCnt(rs.getString("DELETE_CNT"));
                    recoveryFileDestVO.setUpdateCnt(rs.getString("UPDATE_CNT"));
                    recoveryFileDestVO.setBlockedCnt(rs.getString("BLOCKED_CNT"));
                    LastPgdbData = recoveryFileDestVO;
                    lastDataMap.put(dbName, LastPgdbData);
                } else {
                    //如果不是第一次,就相减计算每秒值,并存入数据库
                    DMDBData recoveryFileDestVO = new DMDBData();
                    recoveryFileDestVO.setDbName(dbName);
                    recoveryFileDestVO.setCurrentConnects(rs.getString("CURRENT_CONNECTS"));
                    recoveryFileDestVO.setConnectAcitve(rs.getString("CONNECT_ACITVE"));
                    recoveryFileDestVO.setConnectIdle(rs.getString("CONNECT_IDLE"));
                    String netReceiveMbStr = rs.getString("NET_RECEIVE_MB");
                    String lastNetReceiveMbStr = LastPgdbData.getNetReceiveMb();
                    // If either the current or the previous value is blank, the rate is "0.00"
                    // rather than an exception.
                    if (StringUtils.isNotBlank(netReceiveMbStr) && StringUtils.isNotBlank(lastNetReceiveMbStr)) {
                        // The rate is (current - previous) / 60 at two decimals, HALF_UP. For
                        // example, a receive total going from 4.5 to 10.5 MB gives 6 / 60 = 0.10.
                        // The divisor is fixed, so a longer gap between calls is still divided by
                        // 60.
                        recoveryFileDestVO.setNetReceiveMb(new BigDecimal(netReceiveMbStr).subtract(new BigDecimal(lastNetReceiveMbStr)).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    } else {
                        recoveryFileDestVO.setNetReceiveMb("0.00");
                    }
                    String netSendMbStr = rs.getString("NET_SEND_MB");
                    String lastNetSendMbStr = LastPgdbData.getNetSendMb();
                    if (StringUtils.isNotBlank(netSendMbStr) && StringUtils.isNotBlank(lastNetSendMbStr)) {
                        recoveryFileDestVO.setNetSendMb(new BigDecimal(netSendMbStr).subtract(new BigDecimal(lastNetSendMbStr)).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    } else {
                        recoveryFileDestVO.setNetSendMb("0.00");
                    }
                    String selectCntStr = rs.getString("SELECT_CNT");
                    String lastSelectCntStr = LastPgdbData.getSelectCnt();
                    if (StringUtils.isNotBlank(selectCntStr) && StringUtils.isNotBlank(lastSelectCntStr)) {
                        // For example, SELECT_CNT going from 9000 to 12000 stores 3000 / 60 =
                        // 50.00 selects per second.
                        recoveryFileDestVO.setSelectCnt(new BigDecimal(selectCntStr).subtract(new BigDecimal(lastSelectCntStr)).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    } else {
                        recoveryFileDestVO.setSelectCnt("0.00");
                    }
                    String insertCntStr = rs.getString("INSERT_CNT");
                    String lastInsertCntStr = LastPgdbData.getInsertCnt();
                    if (StringUtils.isNotBlank(insertCntStr) && StringUtils.isNotBlank(lastInsertCntStr)) {
                        recoveryFileDestVO.setInsertCnt(new BigDecimal(insertCntStr).subtract(new BigDecimal(lastInsertCntStr)).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    } else {
                        recoveryFileDestVO.setInsertCnt("0.00");
                    }
                    String deleteCntStr = rs.getString("DELETE_CNT");
                    String lastDeleteCntStr = LastPgdbData.getDeleteCnt();
                    if (StringUtils.isNotBlank(deleteCntStr) && StringUtils.isNotBlank(lastDeleteCntStr)) {
                        recoveryFileDestVO.setDeleteCnt(new BigDecimal(deleteCntStr).subtract(new BigDecimal(lastDeleteCntStr)).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    } else {
                        recoveryFileDestVO.setDeleteCnt("0.00");
                    }
                    String updateCntStr = rs.getString("UPDATE_CNT");
                    String lastUpdateCntStr = LastPgdbData.getUpdateCnt();
                    if (StringUtils.isNotBlank(updateCntStr) && StringUtils.isNotBlank(lastUpdateCntStr)) {
                        recoveryFileDestVO.setUpdateCnt(new BigDecimal(updateCntStr).subtract(new BigDecimal(lastUpdateCntStr)).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    } else {
                        recoveryFileDestVO.setUpdateCnt("0.00");
                    }
                    String blockedCntStr = rs.getString("BLOCKED_CNT");
                    // BLOCKED_CNT is a point-in-time count and is stored as read. A blank value
                    // gives "0.00" instead of an exception.
                    if (StringUtils.isNotBlank(blockedCntStr)) {
                        recoveryFileDestVO.setBlockedCnt(blockedCntStr);
                    } else {
                        recoveryFileDestVO.setBlockedCnt("0.00");
                    }
                    // The counters as read are the baseline for the next sample.
                    DMDBData raw = new DMDBData();
                    raw.setNetReceiveMb(netReceiveMbStr);
                    raw.setNetSendMb(netSendMbStr);
                    raw.setSelectCnt(selectCntStr);
                    raw.setInsertCnt(insertCntStr);
                    raw.setDeleteCnt(deleteCntStr);
                    raw.setUpdateCnt(updateCntStr);
                    raw.setBlockedCnt(blockedCntStr);
                    LastPgdbData = raw;
                    lastDataMap.put(dbName, LastPgdbData);
                    // Only this branch adds to result, so each call writes at most one metric row.
                    result.add(recoveryFileDestVO);
                }
            }
        } catch (Exception e) {
            // A read failure is printed, and any rows already added are still inserted below.
            e.printStackTrace();
        }
        for (DMDBData pgdbData : result) {
            // Inserts run outside the try, after reading has finished.
            dmDataMapper.insert(pgdbData);
        }
    }

    /**
     * Takes up to ten active sessions whose sess_id differs from sessid, ordered by seconds since
     * last_send_time, longest first. A session last sent at 10:00:00 with SYSDATE 10:00:42 gets
     * sql_time 42. Each row becomes one DMDBData with only the session fields set.
     */
    private static void getlowSql(Connection conn,String dbName) {
        List<DMDBData> result = new ArrayList<>();
        try {
            ResultSet rs = getResultSet(conn,"select DATEDIFF(ss,last_send_time,SYSDATE) as sql_time,last_send_time as query_start,user_name as usename,state,clnt_type as client_type,clnt_ip as client_addr,sf_get_session_sql(sess_id) as query_sql from v$sessions where state='ACTIVE' and sess_id!=sessid order by sql_time desc limit 10;");
            while (rs.next()) {
                DMDBData recoveryFileDestVO = new DMDBData();
                recoveryFileDestVO.setDbName(dbName);
                recoveryFileDestVO.setSqlTime(rs.getString("SQL_TIME"));
                recoveryFileDestVO.setQueryStart(rs.getString("QUERY_START"));
                recoveryFileDestVO.setUsername(rs.getString("USENAME"));
                recoveryFileDestVO.setState(rs.getString("state"));
                recoveryFileDestVO.setClientType(rs.getString("CLIENT_TYPE"));
                recoveryFileDestVO.setClientAddr(rs.getString("CLIENT_ADDR"));
                recoveryFileDestVO.setQuerySql(rs.getString("QUERY_SQL"));
                result.add(recoveryFileDestVO);
            }
        } catch (Exception e) {
            // Rows read before a failure are still inserted below.
            e.printStackTrace();
        }
        for (DMDBData pgdbData : result) {
            dmDataMapper.insert(pgdbData);
        }
    }

    /**
     * The grouping is by session SQL text, so cnt counts active sessions per statement, up to ten statements.
     */
    private static void getHightSql(Connection conn,String dbName) {
        List<DMDBData> result = new ArrayList<>();
        try {
            ResultSet rs = getResultSet(conn,"select sf_get_session_sql(sess_id) as query_sql,count(*) as cnt from v$sessions where state='ACTIVE' and sess_id!=sessid  group by sf_get_session_sql(sess_id) order by cnt desc limit 10;");
            while (rs.next()) {
                DMDBData recoveryFileDestVO = new DMDBData();
                recoveryFileDestVO.setDbName(dbName);
                // These rows carry only dbName, querySql2 and cnt, so they are told apart from
                // slow-SQL rows, which use querySql.
                recoveryFileDestVO.setQuerySql2(rs.getString("query_sql"));
                recoveryFileDestVO.setCnt(rs.getString("cnt"));
                result.add(recoveryFileDestVO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (DMDBData pgdbData : result) {
            dmDataMapper.insert(pgdbData);
        }
    }

    /**
     * The statement is not closed here because the returned ResultSet needs it open; callers read
     * it fully before getDMDate closes the connection.
     */
    private static ResultSet getResultSet(Connection conn,String sql) throws SQLException {
        LogUtil.writeLog("oracleMonitor","","请求参数：" + sql);
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        // rs.toString() logs the ResultSet object's string form, not its rows.
        LogUtil.writeLog("oracleMonitor","","返回结果：" + rs.toString());
        return rs;
    }

}
