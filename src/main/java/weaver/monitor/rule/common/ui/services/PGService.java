/*
 * Samples PostgreSQL monitoring data for one named database and stores each sample through
 * PGDataMapper. getPGDate decides whether to try the database, opens a connection and records
 * whether it is reachable in dbSetting.isNow. It then runs up to three collectors on their own
 * timers: getMetric every minute, getSql and getHightSql every five minutes, each querying through
 * getResultSet. Timers and metric baselines live in static maps keyed by database name, so every
 * instance and every call shares them. getPGDate returns null on every path.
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
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.entity.OracleData;
import weaver.monitor.rule.common.entity.PGDBData;
import weaver.monitor.rule.common.mapper.PGDataMapper;
import weaver.monitor.rule.common.mysql.MysqlUtil;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.SpringContextUtil;

public class PGService {
    public OracleData recoveryFileDestVO = new OracleData();
    AppClusterConfig appClusterConfig = AppClusterConfig.getInstance();
    /**
     * Looked up once during class initialization through SpringContextUtil, so the Spring context
     * must be able to supply the bean when this class is first loaded; here it only writes the
     * isNow flag in dbSetting.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Keys are the database name joined with one of three task labels, one per collector; values
     * are the earliest moment after which that collector may run again for that database.
     */
    private static Map<String, LocalDateTime> nextTime = new HashMap<>();

    /**
     * Receives every row that the three collectors build, whether it holds metric deltas, a slow
     * statement or a frequent query.
     */
    private static PGDataMapper pgDataMapper = SpringContextUtil.getBean(PGDataMapper.class);

    /**
     * Working slot for getMetric, filled from lastPgdbDataByDb at its start and copied back at its
     * end; it holds only the database that getMetric is currently sampling.
     */
    private static PGDBData LastPgdbData = null;

    /**
     * Baseline per database name: the raw cumulative counters from the last sample, which the next
     * metric sample subtracts from.
     */
    private static Map<String, PGDBData> lastPgdbDataByDb = new HashMap<>();

    /**
     * url, name and paw open the connection; dbName selects the dbSetting row and prefixes the
     * timer keys. Each call runs only the collectors whose timers are due.
     */
    public static Object getPGDate(String url, String name, String paw, String dbName) {
        // When DBUtil says not to try this database, neither the isNow flag nor any timer changes.
        if (!DBUtil.shouldAttemptConnection(dbName)) {
            return null;
        }
        Connection conn = MysqlUtil.getInstance().createPostgreSQLConnection(url, name, paw);
        // An unreachable database is marked isNow=0 and nothing is collected; its timers are left
        // as they were, so any overdue task runs on the next successful call.
        if (conn == null) {
            try {
                jdbcTemplate.update("update dbSetting set isNow=0 where db_name=?", new Object[]{dbName});
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        try {
            // A failed flag update is only printed, and collection still goes ahead.
            jdbcTemplate.update("update dbSetting set isNow=1 where db_name=?", new Object[]{dbName});
        } catch (Exception e) {
            e.printStackTrace();
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        // One timestamp serves all three timers, so tasks that first run together stay aligned. If
        // the first call is at 10:00:00, all three run; metrics are next due at 10:01:00 and the
        // SQL tasks at 10:05:00.
        LocalDateTime now = LocalDateTime.now();
        // Each task keeps its next due time per database in the static nextTime map. It runs on the first call,
        // then only once now is strictly later than the stored time. The next due time counts from
        // this run's now, not from the old due time.
        if (nextTime.get(dbName + "指标") == null) {
            // 首次执行，立即计算下次执行时间
            getMetric(conn,dbName);
            // A call at exactly 10:01:00 is not strictly later and is skipped; a call at 10:01:30
            // runs and moves the due time to 10:02:30, so the interval drifts with the caller's
            // timing.
            LocalDateTime localDateTime = now.plusMinutes(1);
            nextTime.put(dbName + "指标", localDateTime); // 下次执行时间设置为1分钟后

            System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
        } else {
            if (now.compareTo(nextTime.get(dbName + "指标")) > 0) {
                getMetric(conn,dbName);
                LocalDateTime localDateTime = now.plusMinutes(1);
                nextTime.put(dbName + "指标", localDateTime); // 下次执行时间设置为1分钟后

                System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
            }
            // Printed on every call after the first, so a call that just ran the task prints the
            // new due time twice.
            System.out.println("指标正在收集session_count，下次收集时间" + nextTime.get(dbName + "指标").toString());
        }

        // Active slow statements: the same due-time pattern as above with a five-minute interval.
        if(nextTime.get(dbName + "活跃慢sql") == null){
            // 首次执行，立即计算下次执行时间
            getSql(conn,dbName);
            LocalDateTime localDateTime = now.plusMinutes(5);
            nextTime.put(dbName + "活跃慢sql", localDateTime); // 下次执行时间设置为5分钟后

            System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
        } else {
            if (now.compareTo(nextTime.get(dbName + "活跃慢sql")) > 0) {
                getSql(conn,dbName);
                LocalDateTime localDateTime = now.plusMinutes(5);
                nextTime.put(dbName + "活跃慢sql", localDateTime); // 下次执行时间设置为5分钟后

                System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
            }
            System.out.println("指标正在收集session_count，下次收集时间" + nextTime.get(dbName + "活跃慢sql").toString());
        }

        // Most frequent active statements, also on a five-minute interval, independent of the
        // slow-statement timer.
        if(nextTime.get(dbName + "活跃高频SQ") == null){
            // 首次执行，立即计算下次执行时间
            getHightSql(conn,dbName);
            LocalDateTime localDateTime = now.plusMinutes(5);
            nextTime.put(dbName + "活跃高频SQ", localDateTime); // 下次执行时间设置为5分钟后

            System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
        } else {
            if (now.compareTo(nextTime.get(dbName + "活跃高频SQ")) > 0) {
                getHightSql(conn,dbName);
                LocalDateTime localDateTime = now.plusMinutes(5);
                nextTime.put(dbName + "活跃高频SQ", localDateTime); // 下次执行时间设置为5分钟后

                System.out.println("指标正在收集session_count，下次收集时间" + localDateTime.toString());
            }
            System.out.println("指标正在收集session_count，下次收集时间" + nextTime.get(dbName + "活跃高频SQ").toString());
        }

        // The connection is closed only after all three tasks, because each of them reads through
        // it.
        try {
            conn.close();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }

    /**
     * Reads one row of database-wide counters plus live connection and lock counts. It keeps the
     * first sample only as a baseline, and later turns each cumulative counter into a per-second
     * rate that it inserts.
     */
    private static void getMetric(Connection conn,String dbName) {
        List<PGDBData> result = new ArrayList<>();
        ResultSet rs = null;
        // Starts from this database's own baseline, so several databases sampled in turn do not
        // share one baseline.
        LastPgdbData = lastPgdbDataByDb.get(dbName);
        try {
            // The cross joins combine the pg_stat_database row of the connected database with its
            // connection counts by state and with the number of ungranted locks in pg_locks.
            // Blocks read are converted to MB by multiplying by block_size, and temp bytes are
            // converted to MB, both rounded to two places.
            rs = getResultSet(conn, "select stats_reset::timestamp(0) as stats_begintime,\n" +
                    "now()::timestamp(0) as now_datetime,\n" +
                    "datname as database_name,\n" +
                    "current_connects,\n" +
                    "connect_acitve,\n" +
                    "connect_idle,\n" +
                    "connect_idle_in_trans,\n" +
                    "round(cast(blks_read as numeric)*cast(current_setting('block_size') as numeric)/1024.0/1024.0,2) as read_size_mb,\n" +
                    "xact_commit as com_commit,\n" +
                    "xact_rollback as com_rollback,\n" +
                    "tup_returned as select_return,\n" +
                    "tup_fetched as select_fetch,\n" +
                    "tup_inserted as com_insert,\n" +
                    "tup_updated as com_update,\n" +
                    "tup_deleted as com_delete,\n" +
                    "temp_files,\n" +
                    "round(temp_bytes/1024.0/1024.0,2) as temp_mb,\n" +
                    "deadlocks,\n" +
                    "blocked_cnt\n" +
                    "from pg_stat_database a cross join (\n" +
                    "select count(*) as current_connects,count(case when state='active' then 1 end) as connect_acitve,count(case when state='idle' then 1 end) as connect_idle,count(case when state='idle in transaction' then 1 end) as connect_idle_in_trans\n" +
                    "from pg_stat_activity where datname=current_database() group by datname\n" +
                    ")b cross join (select count(*) as blocked_cnt from pg_locks where granted='f')c where datname =current_database();\n" +
                    ";");
            while (rs.next()) {
                // The first sample of each database only becomes the baseline in LastPgdbData.
                // Nothing is inserted until a later run has a value to subtract from.
                if (LastPgdbData == null){
                    // 第一次收集只记录基准值，不入库。
                    PGDBData row = new PGDBData();
                    row.setDbName(dbName);
                    row.setStatsBeginTime(rs.getTimestamp("stats_begintime"));
                    row.setNowDatetime(rs.getTimestamp("now_datetime"));
                    row.setDatabaseName(rs.getString("database_name"));
                    row.setCurrentConnects(rs.getString("current_connects"));
                    row.setConnectAcitve(rs.getString("connect_acitve"));
                    row.setConnectIdle(rs.getString("connect_idle"));
                    row.setConnectIdleInTrans(rs.getString("connect_idle_in_trans"));
                    row.setReadSizeMb(rs.getString("read_size_mb"));
                    row.setComCommit(rs.getString("com_commit"));
                    row.setComRollback(rs.getString("com_rollback"));
                    row.setSelectReturn(rs.getString("select_return"));
                    row.setSelectFetch(rs.getString("select_fetch"));
                    row.setComInsert(rs.getString("com_insert"));
                    row.setComUpdate(rs.getString("com_update"));
                    row.setComDelete(rs.getString("com_delete"));
                    row.setTempFiles(rs.getString("temp_files"));
                    row.setTempMb(rs.getString("temp_mb"));
                    row.setDeadlocks(rs.getString("deadlocks"));
                    row.setBlockedCnt(rs.getString("blocked_cnt"));
                    LastPgdbData = row;
                } else {
                    PGDBData row = new PGDBData();
                    row.setDbName(dbName);
                    row.setStatsBeginTime(rs.getTimestamp("stats_begintime"));
                    row.setNowDatetime(rs.getTimestamp("now_datetime"));
                    row.setDatabaseName(rs.getString("database_name"));
                    // Connection counts are current values, not running totals, so they are stored
                    // as read.
                    row.setCurrentConnects(rs.getString("current_connects"));
                    row.setConnectAcitve(rs.getString("connect_acitve"));
                    row.setConnectIdle(rs.getString("connect_idle"));
                    row.setConnectIdleInTrans(rs.getString("connect_idle_in_trans"));
                    // Counters are cumulative in pg_stat_database, so each one is the change
                    // against LastPgdbData divided by 60, a per-second rate over the one-minute
                    // schedule, kept to 2 places with HALF_UP. With com_commit 12000 held from the
                    // previous sample and 12600 now, (12600 - 12000) / 60 = 10.00.
                    row.setReadSizeMb(new BigDecimal(rs.getString("read_size_mb")).subtract(new BigDecimal(LastPgdbData.getReadSizeMb())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    row.setComCommit(new BigDecimal(rs.getString("com_commit")).subtract(new BigDecimal(LastPgdbData.getComCommit())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    row.setComRollback(new BigDecimal(rs.getString("com_rollback")).subtract(new BigDecimal(LastPgdbData.getComRollback())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    row.setSelectReturn(new BigDecimal(rs.getString("select_return")).subtract(new BigDecimal(LastPgdbData.getSelectReturn())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    row.setSelectFetch(new BigDecimal(rs.getString("select_fetch")).subtract(new BigDecimal(LastPgdbData.getSelectFetch())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    row.setComInsert(new BigDecimal(rs.getString("com_insert")).subtract(new BigDecimal(LastPgdbData.getComInsert())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    row.setComUpdate(new BigDecimal(rs.getString("com_update")).subtract(new BigDecimal(LastPgdbData.getComUpdate())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    row.setComDelete(new BigDecimal(rs.getString("com_delete")).subtract(new BigDecimal(LastPgdbData.getComDelete())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    // temp_files and deadlocks are differenced and divided by 60 in the same way
                    // as the other counters.
                    row.setTempFiles(new BigDecimal(rs.getString("temp_files")).subtract(new BigDecimal(LastPgdbData.getTempFiles())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    row.setTempMb(new BigDecimal(rs.getString("temp_mb")).subtract(new BigDecimal(LastPgdbData.getTempMb())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    row.setDeadlocks(new BigDecimal(rs.getString("deadlocks")).subtract(new BigDecimal(LastPgdbData.getDeadlocks())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                    // blocked_cnt counts locks waiting right now, so it is stored as read and not
                    // differenced.
                    row.setBlockedCnt(rs.getString("blocked_cnt"));
                    // The counters as read are the baseline for the next sample.
                    PGDBData raw = new PGDBData();
                    // The baseline holds only counter fields, because the delta code reads nothing
                    // else from it.
                    raw.setReadSizeMb(rs.getString("read_size_mb"));
                    raw.setComCommit(rs.getString("com_commit"));
                    raw.setComRollback(rs.getString("com_rollback"));
                    raw.setSelectReturn(rs.getString("select_return"));
                    raw.setSelectFetch(rs.getString("select_fetch"));
                    raw.setComInsert(rs.getString("com_insert"));
                    raw.setComUpdate(rs.getString("com_update"));
                    raw.setComDelete(rs.getString("com_delete"));
                    raw.setTempFiles(rs.getString("temp_files"));
                    raw.setTempMb(rs.getString("temp_mb"));
                    raw.setDeadlocks(rs.getString("deadlocks"));
                    raw.setBlockedCnt(rs.getString("blocked_cnt"));
                    LastPgdbData = raw;
                    result.add(row);
                }
            }
        } catch (Exception e) {
            // An exception is printed and not thrown again; if it happens before the baseline is
            // replaced, the old baseline is kept and that sample adds no row.
            e.printStackTrace();
        }
        // Stored even when nothing is inserted, so the baseline from a first run is there for the
        // next call.
        lastPgdbDataByDb.put(dbName, LastPgdbData);
        // Inserted after reading ends, at most one row per run, since the query is limited to the
        // current database.
        for (PGDBData pgdbData : result) {
            pgDataMapper.insert(pgdbData);
        }
    }

    /**
     * Takes up to ten active sessions other than this connection, longest running first, with
     * sql_time being now minus query_start read as text.
     */
    private static void getSql(Connection conn,String dbName) {
        List<PGDBData> result = new ArrayList<>();
        ResultSet rs = null;
        try {
            rs = getResultSet(conn, "SELECT now()-query_start as sql_time,query_start,usename,state,application_name as client_type,client_addr,query as query_sql FROM pg_stat_activity WHERE pid != pg_backend_pid() and state = 'active' order by sql_time desc limit 10;");
            while (rs.next()) {
                PGDBData row = new PGDBData();
                row.setDbName(dbName);
                row.setSqlTime(rs.getString("sql_time"));
                row.setQueryStart(rs.getString("query_start"));
                row.setUsername(rs.getString("usename"));
                row.setState(rs.getString("state"));
                row.setClientType(rs.getString("client_type"));
                row.setClientAddr(rs.getString("client_addr"));
                row.setQuerySql(rs.getString("query_sql"));
                result.add(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Rows read before a failure in the loop are still inserted.
        for (PGDBData pgdbData : result) {
            pgDataMapper.insert(pgdbData);
        }
    }

    /**
     * Groups active sessions other than this connection by statement text and keeps the ten texts
     * run by the most sessions; three sessions running the same text give cnt 3.
     */
    private static void getHightSql(Connection conn, String dbName) {
        List<PGDBData> result = new ArrayList<>();
        ResultSet rs = null;
        try {
            rs = getResultSet(conn, "select query,count(*) as cnt FROM pg_stat_activity WHERE pid != pg_backend_pid() and state = 'active' group by query order by cnt desc limit 10;");
            while (rs.next()) {
                PGDBData row = new PGDBData();
                row.setDbName(dbName);
                row.setQuery(rs.getString("query"));
                row.setCnt(rs.getString("cnt"));
                result.add(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (PGDBData pgdbData : result) {
            pgDataMapper.insert(pgdbData);
        }
    }

    /**
     * Logs the SQL under the oracleMonitor key, runs it as a prepared statement and returns the
     * open result set for the caller to iterate. The second log line records the result set
     * object's toString, not its rows. SQLException is passed up to the calling collector's catch
     * block.
     */
    private static ResultSet getResultSet(Connection conn, String s) throws SQLException {
        LogUtil.writeLog("oracleMonitor","","请求参数："+s);
        PreparedStatement ps = conn.prepareStatement(s);
        ResultSet rs = ps.executeQuery();
        LogUtil.writeLog("oracleMonitor","","返回结果："+rs.toString());
        return rs;
    }



}
