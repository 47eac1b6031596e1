/*
 * Collects MySQL monitoring data for each database entry in the local dbSetting table, and stores
 * results through a Spring JdbcTemplate obtained when the class loads. A static initializer tries
 * to create the Mysql_date table and silently ignores any failure, such as the table already
 * existing. monitor is called once per instance: it reads thirteen server status counters and
 * keeps them in lastDateMap. From the second usable call on, it inserts a row of counter
 * differences, each divided by 10, along with the current thread and connection counts. The static
 * methods each scan every dbSetting row of type mysql, connect through MysqlUtil and gather
 * replication status, binary-log settings or running statements; like monitor, they set isNow=0 on
 * a row whose connection fails.
 */
package weaver.monitor.rule.common.mysql;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MysqlDataDTO;
import weaver.monitor.bean.MysqlDataWaring;
import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Callers share one instance obtained from getInstance; the static methods cannot touch its fields
 * and work only through jdbcTemplate and fresh connections.
 */
public class Monitoe_Mysql {

    List<String> list = Arrays.asList(
            "maxmemory_human,mem_fragmentation_ratio",
            "allocator_rss_ratio",
            "used_memory_human",
            "used_memory_rss_human",
            "used_memory_rss",
            "total_commands_processed",
            "instantaneous_ops_per_sec",
            "db0:keys",
            "connected_clients");

    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Static initializers run in source order, so this is assigned before the static block below
     * uses it; the Spring context must therefore be ready before this class is first touched.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);


    /**
     * Holder idiom: the JVM creates the single instance when getInstance first loads this nested
     * class, and class initialization rules make that creation happen once.
     */
    private static class Monitoe_MysqlHolder {
        private static final Monitoe_Mysql mysqlUtil = new Monitoe_Mysql();
    }

    public static Monitoe_Mysql getInstance() {
        return Monitoe_MysqlHolder.mysqlUtil;
    }

    private Monitoe_Mysql() {
    }

    /**
     * 存mysqlName对应的上一次采集值
     */
    Map<String, Long[]> lastDateMap = new HashMap<>();
    /**
     * These fields have the same names as the locals declared in monitor, so monitor reads and
     * writes only its locals and never changes these values.
     */
    long Bytes_received = 0L;   //sql接收字节数
    long Bytes_sent = 0L;       //sql发送字节数
    long Com_commit = 0L;       //commit次数
    long Com_delete = 0L;       //delete次数
    long Com_insert = 0L;       //insert次数
    long Com_rollback = 0L;     //rollback
    long Com_select = 0L;       //select次数
    long Com_update = 0L;       //update次数
    long Questions = 0L;        //发送到服务器的查询数量
    long Slow_queries = 0L;     // 慢查询次数
    long Table_locks_waited = 0L;// 表锁定次数
    long Threads_connected = 0L; //当前连接数
    long Threads_running = 0L;  // 当前线程

    static {
        try {
            // On Oracle, one CREATE statement already includes Com_commit, and the helper call
            // afterwards runs only if that CREATE succeeded, because any exception jumps to the
            // outer catch.
            if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
                String sql = "CREATE TABLE" +
                        " Mysql_date " +
                        "( id INTEGER PRIMARY KEY " +
                        "auto_increment," +
                        " mysqlName VARCHAR (50)," +
                        " msyql_threadRun BIGINT," +
                        " mysql_ThreadsConnected BIGINT" +
                        ",Table_locks_waited BIGINT" +
                        ",Com_rollback BIGINT" +
                        ",Questions BIGINT" ;
                sql += ", Com_select DOUBLE";
                sql += ", Com_update DOUBLE";
                sql += ", Com_delete DOUBLE";
                sql += ", Com_insert DOUBLE";
                sql += ", Slow_queries BIGINT";

                sql += ", Bytes_sent DOUBLE";
                sql += ", Bytes_received DOUBLE";
                sql += ", Com_commit DOUBLE";
                sql += ", times  BIGINT" +
                        " )";
                jdbcTemplate.execute(sql);
                PlatformDBHelper.dbAdaptationActuatorFor_auto_increment
                        ("Mysql_date", "id", jdbcTemplate);
            } else {
                // CREATE and ALTER each sit in their own try, so the ALTER still runs when the
                // table already exists; it adds Com_commit, which this CREATE omits, and fails
                // silently once the column is there.
                try {
                    String sql = "CREATE TABLE" +
                            " Mysql_date " +
                            "(    id            INTEGER      PRIMARY KEY auto_increment," +
                            "    mysqlName     VARCHAR (50)," +
                            "    msyql_threadRun  BIGINT," +
                            "    mysql_ThreadsConnected BIGINT" +
                            ",Table_locks_waited BIGINT" +
                            ",Com_rollback BIGINT" +
                            ",Questions BIGINT" +
                            ", " +
                            " Com_select DOUBLE," +
                            " Com_update DOUBLE," +
                            " Com_delete DOUBLE," +
                            " Com_insert DOUBLE," +
                            "    Slow_queries     BIGINT," +
                            "    Bytes_sent     DOUBLE," +
                            " Bytes_received     DOUBLE,"+
                            "    times         BIGINT )";
                    jdbcTemplate.execute(sql);
                } catch (Exception e) {
                }
                try {
                    String sql = "ALTER TABLE " +
                            "mysql_date " +
                            " ADD" +
                            " COLUMN `Com_commit` DOUBLE " +
                            "NULL " ;
                    jdbcTemplate.execute(sql);
                } catch (Exception e) {

                }

            }
        } catch (Exception e) {
        }
    }

    public void monitor(String url, String name, String paw, String mysqlName) {
        // Previous counters are looked up before anything else; a name not yet seen gets a fresh
        // 13-slot array of nulls, which marks the first pass.
        Long[] lasedata = lastDateMap.get(mysqlName);
        if (lasedata == null) {
            lasedata = new Long[13];
        }
        // When DBUtil.shouldAttemptConnection refuses, the method returns with no database write,
        // and the stored counters stay as they were.
        if (!DBUtil.shouldAttemptConnection(mysqlName)) {
            return;
        }
        Connection conn = MysqlUtil.getInstance().getConnection(url, name, paw);

        // A null connection marks the entry isNow=0 and returns early, so no statistics row is
        // written and lastDateMap keeps the earlier values for the next successful call.
        if (conn == null) {
            try {
                jdbcTemplate.update("update dbSetting set isNow=0 where db_name=?", mysqlName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        try {
            // A successful connection flags the entry isNow=1 before any status is read, so the
            // flag is set even if the status query later fails.
            jdbcTemplate.update("update dbSetting set isNow=1 where db_name=?", mysqlName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The Java matching below compares each returned variable_name exactly with equals, so
            // only rows whose names come back in that exact spelling are picked up.
            ps = conn.prepareStatement("SHOW GLOBAL STATUS WHERE variable_name IN ( 'Threads_connected','threads_running','table_locks_waited','QUESTIONS','com_commit','com_rollback','Com_insert','com_select','com_update','com_delete','Bytes_received','Bytes_sent','Slow_queries')"); // 查询mysql状态
            long Bytes_received = 0,    //sql接收字节数
                    Bytes_sent = 0,         //sql发送字节数
                    Com_commit = 0,         //commit次数
                    Com_delete = 0,         //delete次数
                    Com_insert = 0,         //insert次数
                    Com_rollback = 0,       //rollback
                    Com_select = 0,         //select次数
                    Com_update = 0,         //update次数
                    Questions = 0,          //发送到服务器sql的查询数量
                    Slow_queries = 0,       // 慢查询次数
                    Table_locks_waited = 0,  // 表锁定次数
                    Threads_connected = 0,   //当前连接数
                    Threads_running = 0;    // 当前线程
            rs = ps.executeQuery(); // 执行并得到结果集
            // Each row updates exactly one local, and the ternaries keep every other local
            // unchanged; a counter the server does not return stays 0.
            while (rs.next()) {
                String vname = rs.getString("variable_name");
                Bytes_received = vname.equals("Bytes_received") ? rs.getLong("Value") : Bytes_received;
                Bytes_sent = vname.equals("Bytes_sent") ? rs.getLong("Value") : Bytes_sent;
                Com_commit = vname.equals("Com_commit") ? rs.getLong("Value") : Com_commit;
                Com_delete = vname.equals("Com_delete") ? rs.getLong("Value") : Com_delete;
                Com_insert = vname.equals("Com_insert") ? rs.getLong("Value") : Com_insert;
                Com_rollback = vname.equals("Com_rollback") ? rs.getLong("Value") : Com_rollback;
                Com_select = vname.equals("Com_select") ? rs.getLong("Value") : Com_select;
                Com_update = vname.equals("Com_update") ? rs.getLong("Value") : Com_update;
                Questions = vname.equals("Questions") ? rs.getLong("Value") : Questions;
                Slow_queries = vname.equals("Slow_queries") ? rs.getLong("Value") : Slow_queries;
                Table_locks_waited = vname.equals("Table_locks_waited") ? rs.getLong("Value") : Table_locks_waited;
                Threads_connected = vname.equals("Threads_connected") ? rs.getLong("Value") : Threads_connected;
                Threads_running = vname.equals("Threads_running") ? rs.getLong("Value") : Threads_running;
            }
            // 第一次巡检只存储值
            if (lasedata[0] == null || lasedata[0] == 0) {
            } else {
                // Reached only when slot 0, the previous Bytes_sent, is non-null and non-zero; on
                // a first call, or after a stored Bytes_sent of 0, the values are only saved.
                String sql = "insert into" +
                        " Mysql_date(mysqlName,msyql_threadRun,mysql_ThreadsConnected,Table_locks_waited" +
                        ",Com_rollback"+
                        ",Questions"+
                        ",Com_select"+
                        ",Com_update"+
                        ",Com_delete"+
                        ",Com_insert"+
                        ",Slow_queries"+
                        ",Bytes_sent"+
                        ",Bytes_received"+
                        ",Com_commit"+
                        ",times" +
                        ") " +
                        "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                // Each counter is stored as (current minus previous) / 10 in long arithmetic,
                // which truncates: previous Questions 1000 and current 1250 give 250 / 10 = 25,
                // and a current 1259 also gives 25. A counter lower than its stored value, as
                // after a server restart, yields a negative number. Threads_running and
                // Threads_connected are stored as raw values, and times holds epoch milliseconds.
                jdbcTemplate.update(sql,
                        mysqlName,
                        Threads_running,
                        Threads_connected,
                        (Table_locks_waited - lasedata[11]) / 10,
                        (Com_rollback - lasedata[6]) / 10,
                        (Questions - lasedata[9]) / 10,
                        (Com_select - lasedata[7]) / 10,
                        (Com_update - lasedata[8]) / 10,
                        (Com_delete - lasedata[4]) / 10,
                        (Com_insert - lasedata[5]) / 10,
                        (Slow_queries - lasedata[10]) / 10,
                        (Bytes_sent - lasedata[0]) / 10,
                        (Bytes_received - lasedata[1]) / 10,
                        (Com_commit - lasedata[3]) / 10,
                        System.currentTimeMillis()
                );
            }
            // Slot layout used by the deltas above: 0 Bytes_sent, 1 Bytes_received, 2
            // Threads_running, 3 Com_commit, 4 Com_delete, 5 Com_insert, 6 Com_rollback, 7
            // Com_select, 8 Com_update, 9 Questions, 10 Slow_queries, 11 Table_locks_waited, 12
            // Threads_connected.
            lasedata[0] = Bytes_sent;
            lasedata[1] = Bytes_received;
            lasedata[3] = Com_commit;
            lasedata[4] = Com_delete;
            lasedata[5] = Com_insert;
            lasedata[6] = Com_rollback;
            lasedata[7] = Com_select;
            lasedata[8] = Com_update;
            lasedata[9] = Questions;
            lasedata[10] = Slow_queries;
            lasedata[11] = Table_locks_waited;
            lasedata[12] = Threads_connected;
            lasedata[2] = Threads_running;
            // The array is changed in place, so this put matters only the first time, when it
            // registers the new array under mysqlName.
            lastDateMap.put(mysqlName, lasedata);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // If prepareStatement or executeQuery threw, rs or ps is still null; catching
            // Throwable absorbs the resulting NullPointerException, so the later closes, including
            // conn.close, still run.
            try {
                rs.close();
            } catch (Throwable throwables) {
                throwables.printStackTrace();
            }
            try {
                ps.close();
            } catch (Throwable throwables) {
                throwables.printStackTrace();
            }
            try {
                conn.close();
            } catch (Throwable throwables) {
                throwables.printStackTrace();
            }
        }
    }

    /**
     * mysql_slave主从同步状态告警
     */
    public static List<MysqlDataWaring> getMysqlMasterWarings() {
        List<MysqlDataWaring> mysqlDataWarings = new ArrayList<>();
        // Every dbSetting row is read on each call; rows whose db_type is not exactly "mysql" are
        // skipped.
        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from dbSetting");
        for (Map<String, Object> map : list) {
            List<MysqlDataDTO> mysqlDataDTOS = new ArrayList<>();
            if (!"mysql".equals(map.get("db_type"))) {
                continue;
            }
            // Concatenating with "" turns a null column into the text "null" rather than throwing,
            // so a missing url or credential shows up as a connection failure.
            String url = map.get("url") + "";
            String paw = map.get("paw") + "";
            String name = map.get("name") + "";
            String dbName = map.get("db_name") + "";
            // Refused entries are skipped entirely and get no element in the returned list.
            if (!DBUtil.shouldAttemptConnection(dbName)) {
                continue;
            }
            Connection conn = MysqlUtil.getInstance().getConnection(url, name, paw);
            // As in monitor, a failed connection sets isNow=0, but a successful one does not set
            // isNow back to 1 here.
            if (conn == null) {
                try {
                    jdbcTemplate.update("update dbSetting set isNow=0 where db_name=?", dbName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }
            ResultSet rs = null;
            try {
                // Each row of SHOW SLAVE STATUS becomes one DTO; a server returning no rows, or a
                // query error swallowed below, leaves the list empty or holding only the rows read
                // so far.
                rs = getResultSet(conn, "  SHOW SLAVE STATUS");
                while (rs.next()) {
                    MysqlDataDTO mysqlDataWaring = new MysqlDataDTO();
                    mysqlDataWaring.setSlaveIORunning(rs.getString("Slave_IO_Running"));

                    mysqlDataWaring.setSlaveSQLRunning(rs.getString("Slave_SQL_Running"));

                    mysqlDataWaring.setSecondsBehindMaster(rs.getString("Seconds_Behind_Master"));

                    mysqlDataDTOS.add(mysqlDataWaring);
                }
            } catch (Exception e) {
            }
            try {
                conn.close();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
            // Every connected mysql entry adds one element, even when its DTO list is empty.
            mysqlDataWarings.add(MysqlDataWaring.builder()
                    .mysqlName(dbName)
                    .mysqlData(mysqlDataDTOS).build());

        }
        return mysqlDataWarings;
    }

    /**
     * 复制方式
     */
    public static List<MysqlDataWaring> getMysqlBinLogformatWaring() {
        List<MysqlDataWaring> mysqlDataWarings = new ArrayList<>();
        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from dbSetting");
        for (Map<String, Object> map : list) {
            if (!"mysql".equals(map.get("db_type"))) {
                continue;
            }
            String url = map.get("url") + "";
            String paw = map.get("paw") + "";
            String name = map.get("name") + "";
            String dbName = map.get("db_name") + "";
            if (!DBUtil.shouldAttemptConnection(dbName)) {
                continue;
            }
            Connection conn = MysqlUtil.getInstance().getConnection(url, name, paw);
            if (conn == null) {
                try {
                    jdbcTemplate.update("update dbSetting set isNow=0 where db_name=?", dbName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }
            ResultSet rs = null;
            // A single DTO per instance; if several rows come back, the loop keeps the Value of
            // the last one.
            MysqlDataDTO mysqlDataDTO = new MysqlDataDTO();
            try {
                rs = getResultSet(conn, " SHOW VARIABLES LIKE 'binlog_format';");
                while (rs.next()) {
                    // The binlog_format value is stored through setLogBin, the same field the
                    // log_bin check uses, so readers find either result in that one field.
                    mysqlDataDTO.setLogBin(rs.getString("Value"));
                }
            } catch (Exception e) {
            }
            try {
                conn.close();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
            // The one-element list is added even when the query failed, in which case the DTO
            // carries no value.
            mysqlDataWarings.add(MysqlDataWaring.builder()
                    .mysqlName(dbName)
                    .mysqlData(Arrays.asList(mysqlDataDTO)).build());

        }
        return mysqlDataWarings;
    }

    /**
     * 是否开启了binLog
     */
    public static List<MysqlDataWaring> getMysqlBinLogWaring() {
        List<MysqlDataWaring> mysqlDataWarings = new ArrayList<>();
        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from dbSetting");
        for (Map<String, Object> map : list) {
            if (!"mysql".equals(map.get("db_type"))) {
                continue;
            }
            String url = map.get("url") + "";
            String paw = map.get("paw") + "";
            String name = map.get("name") + "";
            String dbName = map.get("db_name") + "";
            if (!DBUtil.shouldAttemptConnection(dbName)) {
                continue;
            }
            Connection conn = MysqlUtil.getInstance().getConnection(url, name, paw);
            if (conn == null) {
                try {
                    jdbcTemplate.update("update dbSetting set isNow=0 where db_name=?", dbName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }
            ResultSet rs = null;
            MysqlDataDTO mysqlDataDTO = new MysqlDataDTO();
            try {
                // The log_bin Value is copied into the DTO; with no row returned the field stays
                // unset.
                rs = getResultSet(conn, "SHOW VARIABLES LIKE 'log_bin'");
                while (rs.next()) {
                    mysqlDataDTO.setLogBin(rs.getString("Value"));
                }
            } catch (Exception e) {
            }
            try {
                conn.close();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
            mysqlDataWarings.add(MysqlDataWaring.builder()
                    .mysqlName(dbName)
                    .mysqlData(Arrays.asList(mysqlDataDTO)).build());
        }
        return mysqlDataWarings;
    }

    /**
     * 记录正在执行的SQl
     */
    public static void getMysqlThreadSqlWaring() {
        // Nothing is returned; each running statement is only written to the mysqlSqlLog log.
        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from dbSetting");

        for (Map<String, Object> map : list) {
            if (!"mysql".equals(map.get("db_type"))) {
                continue;
            }
            String url = map.get("url") + "";
            String paw = map.get("paw") + "";
            String name = map.get("name") + "";
            String dbName = map.get("db_name") + "";
            if (!DBUtil.shouldAttemptConnection(dbName)) {
                continue;
            }
            Connection conn = MysqlUtil.getInstance().getConnection(url, name, paw);
            if (conn == null) {
                try {
                    jdbcTemplate.update("update dbSetting set isNow=0 where db_name=?", dbName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }
            ResultSet rs = null;
            try {
                // Only sessions with non-null INFO are listed, with the longest-running (largest
                // TIME) first.
                rs = getResultSet(conn, "  SELECT * FROM information_schema.processlist WHERE info IS NOT NULL ORDER BY TIME DESC");
                while (rs.next()) {
                    MysqlDataDTO mysqlDataDTO = new MysqlDataDTO();
                    mysqlDataDTO.setId(rs.getString("ID"));
                    mysqlDataDTO.setUser(rs.getString("USER"));
                    mysqlDataDTO.setHost(rs.getString("HOST"));
                    mysqlDataDTO.setDb(rs.getString("DB"));
                    mysqlDataDTO.setCommand(rs.getString("COMMAND"));
                    mysqlDataDTO.setTime(rs.getString("TIME"));
                    mysqlDataDTO.setState(rs.getString("STATE"));
                    mysqlDataDTO.setInfo(rs.getString("INFO"));
                    // createTime is the moment the row is logged, not when the statement started
                    // on the server.
                    mysqlDataDTO.setCreateTime(new Date());
                    // Each DTO is serialized with fastjson's toJSONString and written as its own
                    // log entry.
                    LogUtil.writeLog("mysqlSqlLog", "", "SQL :" + JSONObject.toJSONString(mysqlDataDTO));
                }
            } catch (Exception e) {
            }
            try {
                conn.close();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
        }

    }

    /**
     * Logs the statement text and the ResultSet's toString (not its rows) to the oracleMonitor
     * log. The returned set depends on the open statement and connection, so callers read it fully
     * before closing the connection.
     */
    private static ResultSet getResultSet(Connection conn, String s) throws SQLException {
        LogUtil.writeLog("oracleMonitor", "", "请求参数：" + s);
        PreparedStatement ps =
                conn.prepareStatement(s);
        ResultSet rs = ps.executeQuery();
        LogUtil.writeLog("oracleMonitor", "", "返回结果：" + rs.toString());
        return rs;
    }
}
