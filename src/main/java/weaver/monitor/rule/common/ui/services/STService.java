/*
 * Collects monitoring samples from one database per call to getSTDate and stores them through
 * STDataMapper. getSTDate checks DBUtil.shouldAttemptConnection, opens a connection, records
 * whether it opened in dbSetting.isNow, then runs three jobs, each gated by a due time in the
 * static nextTime map: session and traffic metrics every minute, and the ten longest-running and
 * the ten most frequent active statements every five minutes. Each job reads rows through
 * getResultSet into STDBData objects and inserts them only after reading ends. The metric job
 * turns cumulative network counters into differences against a per-database baseline held in
 * lastDataByDb.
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
import weaver.monitor.rule.common.entity.STDBData;
import weaver.monitor.rule.common.mapper.STDataMapper;
import weaver.monitor.rule.common.mysql.MysqlUtil;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.SpringContextUtil;

public class STService {
    public OracleData recoveryFileDestVO = new OracleData();
    AppClusterConfig appClusterConfig = AppClusterConfig.getInstance();
    /**
     * Looked up from the Spring context when the class loads, so the context must exist before
     * STService is first touched; the same holds for stDataMapper below.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Run times are keyed by stName and task name, so each database passed as stName keeps its own
     * schedule.
     */
    private static Map<String,LocalDateTime> nextTime = new HashMap<>();
    /**
     * Static, so the baseline carries over between calls. It is kept per database in lastDataByDb.
     */
    private static STDBData LastPgdbData = null;
    private static Map<String,STDBData> lastDataByDb = new HashMap<>();
    private static STDataMapper stDataMapper = (STDataMapper) SpringContextUtil.getBean(STDataMapper.class);


    /**
     * Always returns null, so callers see results only as rows inserted by the jobs. stName is
     * both the db_name matched in dbSetting and the prefix of every schedule key.
     */
    public static Object getSTDate(String url,String name,String paw,String stName) {
        // When DBUtil says no attempt should be made, nothing is run and dbSetting is left
        // unchanged.
        if (!DBUtil.shouldAttemptConnection(stName)) {
            return null;
        }
        Connection conn = MysqlUtil.getInstance().getConnectionForSqlServer(url,name,paw);
        // A failed connection sets isNow to 0; failures of the status update are printed and do
        // not stop the method.
        if (conn ==null){
            try {
                jdbcTemplate.update("update dbSetting set isNow=0 where db_name=?",new Object[]{stName});
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }else {
            try {
                jdbcTemplate.update("update dbSetting set isNow=1 where db_name=?",new Object[]{stName});
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        STDBData pgdbData = new STDBData();
        LocalDateTime now = LocalDateTime.now();
        //定时任务
        //指标
        String metricKey = stName+"指标";
        // The first call for a key runs the job at once and sets its next due time one minute
        // later.
        if(nextTime.get(metricKey)==null){
            getMetric(conn,stName);
            LocalDateTime localDateTime = now.plusMinutes(1);
            nextTime.put(metricKey,localDateTime);
            System.out.println("指标"+"正在收集session_count，下次收集时间"+localDateTime.toString());
        }else{
            // The job runs only when now is strictly after the due time; with due 10:01:00, a call
            // at 10:01:05 runs it and sets 10:02:05, so the schedule follows the actual call
            // times.
            if(now.compareTo(nextTime.get(metricKey))>0){
                getMetric(conn,stName);
                LocalDateTime localDateTime = now.plusMinutes(1);
                nextTime.put(metricKey,localDateTime);
                System.out.println("指标"+"正在收集session_count，下次收集时间"+localDateTime.toString());
            }
            System.out.println("指标"+"正在收集session_count，下次收集时间"+nextTime.get(metricKey).toString());
        }
        //活跃慢sql
        if(nextTime.get(stName+"活跃慢sql")==null){
            getlowSql(conn,stName);
            LocalDateTime localDateTime = now.plusMinutes(5);
            nextTime.put(stName+"活跃慢sql",localDateTime);
            System.out.println("指标"+"正在收集session_count，下次收集时间"+localDateTime.toString());
        }else{
            if(now.compareTo(nextTime.get(stName+"活跃慢sql"))>0){
                getlowSql(conn,stName);
                LocalDateTime localDateTime = now.plusMinutes(5);
                nextTime.put(stName+"活跃慢sql",localDateTime);
                System.out.println("指标"+"正在收集session_count，下次收集时间"+localDateTime.toString());
            }
            System.out.println("指标"+"正在收集session_count，下次收集时间"+nextTime.get(metricKey).toString());
        }
        //活跃高频sql
        if(nextTime.get(stName+"活跃高频sql")==null){
            getHightSql(conn,stName);
            LocalDateTime localDateTime = now.plusMinutes(5);
            nextTime.put(stName+"活跃高频sql",localDateTime);
            System.out.println("指标"+"正在收集session_count，下次收集时间"+localDateTime.toString());
        }else{
            if(now.compareTo(nextTime.get(stName+"活跃高频sql"))>0){
                getHightSql(conn,stName);
                LocalDateTime localDateTime = now.plusMinutes(5);
                nextTime.put(stName+"活跃高频sql",localDateTime);
                System.out.println("指标"+"正在收集session_count，下次收集时间"+localDateTime.toString());
            }
            System.out.println("指标"+"正在收集session_count，下次收集时间"+nextTime.get(metricKey).toString());
        }
        // All three jobs share this one connection, so it is closed only after the last of them
        // has run.
        try {
            conn.close();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }

        return null;
    }



    /**
     * Reads one aggregate row of session counts, commit and rollback totals, network megabytes and
     * blocked waits, and inserts it as a difference against the previous sample.
     */
    private static void getMetric(Connection conn,String dbName){
        List<STDBData> result = new ArrayList<>();
        // Loads this database's baseline into the shared static field; the loop below reads and
        // replaces it.
        LastPgdbData = lastDataByDb.get(dbName);
        try {
            String sql = "SELECT sysdate AS now_datetime,count(*) AS current_connects,count(CASE WHEN \"CURRENT SQL\" IS NOT NULL THEN 1 END) AS connect_acitve,count(CASE WHEN \"CURRENT SQL\" IS NULL THEN 1 END) AS connect_idle,sum(\"SQL COUNT\") AS all_sql_count,sum(\"X COMMIT\") AS com_commit,sum(\"X ROLLBACK\") AS com_rollback,round(sum(\"TOTAL BYTES RECV\")/1024.0/1024.0,4) AS net_receive_mb,round(sum(\"TOTAL BYTES SEND\")/1024.0/1024.0,4) AS net_send_mb,max(nvl(blocked_cnt,0)) AS blocked_cnt FROM v_sys_sessions a CROSS JOIN (SELECT count(*) AS blocked_cnt FROM V$WAIT_CHAINS) b;";
            ResultSet rs = getResultSet(conn,sql);
            while (rs.next()) {
                // The first row read for a database only becomes the baseline and is not
                // inserted, so its first metric run stores nothing.
                if(LastPgdbData == null){
                    STDBData data = new STDBData();
                    data.setDbName(dbName);
                    data.setCurrentConnects(rs.getString("CURRENT_CONNECTS"));
                    data.setConnectAcitve(rs.getString("CONNECT_ACITVE"));
                    data.setConnectIdle(rs.getString("CONNECT_IDLE"));
                    data.setNetReceiveMb(rs.getString("NET_RECEIVE_MB"));
                    data.setNetSendMb(rs.getString("NET_SEND_MB"));
                    data.setBlockedCnt(rs.getString("BLOCKED_CNT"));
                    LastPgdbData = data;
                    continue;
                }
                STDBData data = new STDBData();
                data.setDbName(dbName);
                data.setCurrentConnects(rs.getString("CURRENT_CONNECTS"));
                data.setConnectAcitve(rs.getString("CONNECT_ACITVE"));
                data.setConnectIdle(rs.getString("CONNECT_IDLE"));
                // The received-megabyte counter minus its baseline, divided by 60 to match the
                // one-minute schedule and rounded half-up to two places; e.g. 126.5 after 120.5
                // gives 6.0/60 = 0.10.
                data.setNetReceiveMb(new BigDecimal(rs.getString("NET_RECEIVE_MB")).subtract(new BigDecimal(LastPgdbData.getNetReceiveMb())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                // Sent megabytes use the same difference and division as received megabytes.
                data.setNetSendMb(new BigDecimal(rs.getString("NET_SEND_MB")).subtract(new BigDecimal(LastPgdbData.getNetSendMb())).divide(new BigDecimal("60"), 2, RoundingMode.HALF_UP).toString());
                data.setBlockedCnt(rs.getString("BLOCKED_CNT"));
                // The counters as read are the baseline for the next sample.
                STDBData raw = new STDBData();
                raw.setNetReceiveMb(rs.getString("NET_RECEIVE_MB"));
                raw.setNetSendMb(rs.getString("NET_SEND_MB"));
                raw.setBlockedCnt(rs.getString("BLOCKED_CNT"));
                // The baseline keeps the raw totals rather than the divided values, so the next
                // difference is taken between counters.
                LastPgdbData = raw;
                result.add(data);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // The baseline is stored even on a call that inserted nothing, which is how the first run
        // for a database prepares the second.
        lastDataByDb.put(dbName, LastPgdbData);
        for(STDBData pgdbData : result){
            stDataMapper.insert(pgdbData);
        }
    }

    /**
     * Lists up to ten active sessions ordered by the seconds elapsed since last_send_time, longest
     * first, with user, client and the text returned by sf_get_session_sql.
     */
    private static void getlowSql(Connection conn,String dbName){
        List<STDBData> result = new ArrayList<>();
        try {
            String sql = "select DATEDIFF(ss,last_send_time,SYSDATE) as sql_time,last_send_time as query_start,user_name as usename,state,clnt_type as client_type,clnt_ip as client_addr,sf_get_session_sql(sess_id) as query_sql from v$sessions where state='ACTIVE' and sess_id!=sessid order by sql_time desc limit 10;";
            ResultSet rs = getResultSet(conn,sql);
            // Each row becomes its own STDBData, so one run inserts up to ten records for the
            // database.
            while (rs.next()) {
                STDBData data = new STDBData();
                data.setDbName(dbName);
                data.setSqlTime(rs.getString("SQL_TIME"));
                data.setQueryStart(rs.getString("QUERY_START"));
                data.setUsername(rs.getString("USENAME"));
                data.setState(rs.getString("state"));
                data.setClientType(rs.getString("CLIENT_TYPE"));
                data.setClientAddr(rs.getString("CLIENT_ADDR"));
                data.setQuerySql(rs.getString("QUERY_SQL"));
                result.add(data);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        for(STDBData pgdbData : result){
            stDataMapper.insert(pgdbData);
        }
    }

    /**
     * Groups active sessions by their SQL text and stores the ten texts shared by the most
     * sessions together with their counts.
     */
    private static void getHightSql(Connection conn,String dbName){
        List<STDBData> result = new ArrayList<>();
        try {
            // Counts active sessions per SQL text and keeps the ten highest counts.
            String sql = "select sf_get_session_sql(sess_id) as query_sql,count(*) as cnt from v$sessions where state='ACTIVE' and sess_id!=sessid  group by sf_get_session_sql(sess_id) order by cnt desc limit 10;";
            ResultSet rs = getResultSet(conn,sql);
            while (rs.next()) {
                STDBData data = new STDBData();
                data.setDbName(dbName);
                // These rows fill only querySql2 and cnt, so the three jobs store STDBData rows
                // that differ in which fields are set.
                data.setQuerySql2(rs.getString("query_sql"));
                data.setCnt(rs.getString("cnt"));
                result.add(data);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        for(STDBData pgdbData : result){
            stDataMapper.insert(pgdbData);
        }
    }


    /**
     * Writes the SQL text and the result set's string form to the oracleMonitor log; the caller
     * reads the returned result set, and the statement stays open with it.
     */
    private static ResultSet getResultSet(Connection conn,String sql) throws SQLException {
        LogUtil.writeLog("oracleMonitor","","请求参数："+sql);
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        LogUtil.writeLog("oracleMonitor","","返回结果："+rs.toString());
        return rs;
    }
}
