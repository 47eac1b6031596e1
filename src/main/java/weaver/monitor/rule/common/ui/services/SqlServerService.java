/*
 * Collects monitoring data from SQL Server instances and builds warning lists from them.
 * getSqlServerDate is called for one server: it connects, records in dbSetting.isNow whether the
 * connection worked, then runs the session, running-request and file-size collectors on their own
 * schedules and stores each row through SqlServerDataMapper. The three warning methods each read
 * every dbSetting row whose db_type is "sqlserver", open a fresh connection per server, run one
 * check query, and return one SqlServerDataWaring per reachable server. All SQL goes through
 * getResultSet, which logs the statement before running it.
 */
package weaver.monitor.rule.common.ui.services;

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

import weaver.monitor.bean.SqlServerDataDTO;
import weaver.monitor.bean.SqlServerDataWaring;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.entity.OracleData;
import weaver.monitor.rule.common.entity.SqlServerData;
import weaver.monitor.rule.common.mapper.OracleDataMapper;
import weaver.monitor.rule.common.mapper.SqlServerDataMapper;
import weaver.monitor.rule.common.mysql.MysqlUtil;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.SpringContextUtil;

public class SqlServerService {
    /**
     * Static fields are resolved from the Spring context when the class is first loaded, so the
     * context must be started before any method here is touched, or these lookups run too early.
     */
    private static SqlServerDataMapper sqlServerDataMapper = SpringContextUtil.getBean(SqlServerDataMapper.class);
    public OracleData recoveryFileDestVO = new OracleData();
    AppClusterConfig appClusterConfig = AppClusterConfig.getInstance();
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * The schedule is keyed by dbName and metric name ("session_count", "nowStartSql", "dbBig"),
     * so each server passed to getSqlServerDate has its own due times.
     */
    private static Map<String, LocalDateTime> nextTime = new HashMap<>();

    private static OracleDataMapper oracleDataMapper = SpringContextUtil.getBean(OracleDataMapper.class);
    /**
     * Always returns null; its work is the side effects. Connection failure sets isNow=0 and
     * returns early, while success sets isNow=1 first. On the first call for a dbName every
     * collector runs. Later calls run a collector only once the current time is strictly after its
     * stored due time. Example: a session collection at 10:00:00 sets the due time to 10:01:00, a
     * call at 10:00:30 skips it, and a call at 10:01:05 collects and moves the due time to
     * 10:02:05.
     */
    public static Object getSqlServerDate(String url, String name, String paw,String dbName) {

        // Asked before connecting so that a server with recent errors costs no connection attempt;
        // nothing is written to dbSetting in that case.
        if (!DBUtil.shouldAttemptConnection(dbName)) {
            // 近期有报错时跳过连接
           return  null;
        }


        Connection conn = MysqlUtil.getInstance().getConnectionForSqlServer(url, name, paw);

        if (conn == null) {
            try {
                // isNow=0 marks the server as unreachable in dbSetting; a failure of this update
                // is only printed, and the method still returns null.
                jdbcTemplate.update("update dbSetting set isNow=0 where db_name=?", dbName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        try {
            // Done before any collection, so isNow shows the server as reachable even if the
            // queries that follow fail.
            jdbcTemplate.update("update dbSetting set isNow=1 where db_name=?", dbName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        // A single timestamp taken here is compared against all three due times and used to
        // compute each new due time, so the schedules advance from the start of this call.
        LocalDateTime now=LocalDateTime.now();
        String sessionKey = dbName + ":session_count";
        String nowStartKey = dbName + ":nowStartSql";
        String dbBigKey = dbName + ":dbBig";
        // No entry means this dbName has not been collected yet in this JVM, so the first call
        // always collects.
        if(nextTime.get(sessionKey)==null){
            getSessionCount(conn,dbName);
            // Session counts are rescheduled one minute ahead, measured from this call rather than
            // from the previous due time, so the interval can drift later with irregular calls.
            LocalDateTime localDateTime=now.plusMinutes(1);
            nextTime.put(sessionKey,localDateTime);
            System.out.println("session_count正在收集session_count，下次收集时间"+localDateTime.toString());
        }else {
            if(now.compareTo(nextTime.get(sessionKey))>0){
                getSessionCount(conn,dbName);
                LocalDateTime localDateTime=now.plusMinutes(1);
                nextTime.put(sessionKey,localDateTime);
                System.out.println("session_count正在收集session_count，下次收集时间"+localDateTime.toString());
            }
            // Printed on every call that already has a schedule, even right after rescheduling, so
            // it always shows the current due time.
            System.out.println("session_count正在收集session_count，下次收集时间"+nextTime.get(sessionKey).toString());
        }
        if(nextTime.get(nowStartKey)==null){
            nowStartSql(conn,dbName);
            LocalDateTime localDateTime=now.plusMinutes(1);
            nextTime.put(nowStartKey,localDateTime);
            System.out.println("nowStartSql正在收集nowStartSql，下次收集时间"+localDateTime.toString());
        }else {
            if(now.compareTo(nextTime.get(nowStartKey))>0){
                nowStartSql(conn,dbName);
                LocalDateTime localDateTime=now.plusMinutes(1);
                nextTime.put(nowStartKey,localDateTime);
                System.out.println("nowStartSql正在收集nowStartSql，下次收集时间"+localDateTime.toString());
            }
            System.out.println("nowStartSql正在收集nowStartSql，下次收集时间"+nextTime.get(nowStartKey).toString());
        }
        if(nextTime.get(dbBigKey)==null){
            dbBigSql(conn,dbName);
            // File sizes are rescheduled one day ahead, unlike the one-minute interval of the
            // other two collectors.
            LocalDateTime localDateTime=now.plusDays(1);
            nextTime.put(dbBigKey,localDateTime);
            System.out.println("nowStartSql正在收集dbBig，下次收集时间"+localDateTime.toString());
        }else {
            if(now.compareTo(nextTime.get(dbBigKey))>0){
                dbBigSql(conn,dbName);
                LocalDateTime localDateTime=now.plusDays(1);
                nextTime.put(dbBigKey,localDateTime);
                System.out.println("nowStartSql正在收集dbBig，下次收集时间"+localDateTime.toString());
            }
            System.out.println("nowStartSql正在收集dbBig，下次收集时间"+nextTime.get(dbBigKey).toString());
        }


        try {
            // The collectors have already read their result sets by this point, so closing here is
            // what ends them; the connection is opened and closed once per call.
            conn.close();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }

        return null;
    }

    /**
     * Counts processes per database from sys.sysprocesses, with only database_id 5 and above
     * included, largest first. Each row becomes one SqlServerData tagged with the monitored
     * dbName. If reading fails partway, the error is printed and the rows read so far are still
     * inserted, because the insert loop is outside the try.
     */
    private static void getSessionCount(Connection conn,String dbName) {
        ResultSet rs;
        List<SqlServerData> result = new ArrayList<>();
        try {
            rs = getResultSet(conn,"select b.name, count(*) session_count\n" +
                    "  from sys.sysprocesses a, sys.databases b\n" +
                    " where a.dbid = b.database_id\n" +
                    "   and b.database_id >= 5\n" +
                    " group by b.name\n" +
                    " order by 2 desc");
            while (rs.next()) {
                SqlServerData data = new SqlServerData();
                data.setSqlserverName(dbName);
                data.setName(rs.getString("name"));
                data.setSessionCount(rs.getString("session_count"));
                result.add(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (SqlServerData sqlServerData : result) {
            // Each row is inserted individually; an exception from the mapper is not caught here
            // and passes up to getSqlServerDate.
            sqlServerDataMapper.insert(sqlServerData);
        }
    }private static void nowStartSql(Connection conn,String dbName) {
        ResultSet rs;
        List<SqlServerData> result = new ArrayList<>();
        try {
            try {
                rs = getResultSet(conn,"SELECT session_Id,\n" +
                        "       DB_NAME(sp.dbid) as name,\n" +
                        "       er.STATUS,\n" +
                        "       wait_type,\n" +
                        "       lastwaittype,\n" +
                        "       waittime,\n" +
                        "       qt.TEXT,\n" +
                        "       program_name,\n" +
                        "       Hostname,\n" +
                        "       start_time\n" +
                        "  FROM sys.dm_exec_requests er\n" +
                        " INNER JOIN sys.sysprocesses sp\n" +
                        "    ON er.session_id = sp.spid\n" +
                        " CROSS APPLY sys.dm_exec_sql_text(er.sql_handle) AS qt\n" +
                        " WHERE session_Id > 50 ");
                while (rs.next()) {
                    SqlServerData data = new SqlServerData();
                    data.setSqlserverName(dbName);
                    data.setName(rs.getString("name"));
                    data.setSessionId(rs.getString("session_Id"));
                    data.setStatus(rs.getString("STATUS"));
                    data.setWaitType(rs.getString("wait_type"));
                    data.setLastwaittype(rs.getString("lastwaittype"));
                    // The text field is stored as an empty string; the selected TEXT column, and
                    // also waittime and start_time, are not read into the entity.
                    data.setText("");
                    data.setProgramName(rs.getString("program_name"));
                    data.setHostName(rs.getString("Hostname"));
                    result.add(data);
                }
            } catch (Exception e) { // 捕获数据库中的错误

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (SqlServerData sqlServerData : result) {
            sqlServerDataMapper.insert(sqlServerData);
        }
    }
    /**
     * Lists files from sys.sysfiles with their size turned into a string ending in " MB". Example:
     * size 1280 gives 1280 * 8192 / 1024 / 1024 = 10, stored as "10 MB". Called by
     * getSqlServerDate at most about once a day per server.
     */
    private static void dbBigSql(Connection conn,String dbName) {
        ResultSet rs;
        List<SqlServerData> result = new ArrayList<>();
        try {
            try {
                rs = getResultSet(conn,"select name,\n" +
                        "       filename,\n" +
                        "       convert(varchar, convert(float, size) * (8192.0 / 1024.0) / 1024) +\n" +
                        "       ' MB' as 'sizes'\n" +
                        "  from sys.sysfiles ");
                while (rs.next()) {
                    SqlServerData data = new SqlServerData();
                    data.setSqlserverName(dbName);
                    data.setName(rs.getString("name"));
                    data.setDbFileName(rs.getString("filename"));
                    // sizes is already text from the query, with the " MB" suffix, and is stored
                    // unchanged.
                    data.setDbFileNameSize(rs.getString("sizes"));
                    result.add(data);
                }
            } catch (Exception e) { // 捕获数据库中的错误

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (SqlServerData sqlServerData : result) {
            sqlServerDataMapper.insert(sqlServerData);
        }
    }


    /**
     * One entry per sqlserver row in dbSetting that passed the skip check and connected. Its list
     * holds the single back value, or is empty if the check query failed, so callers must handle
     * both.
     */
    public static List<SqlServerDataWaring> getSqlServerDBBackWarings() {
        List<SqlServerDataWaring> sqlServerDataWarings=new ArrayList<>();
        // 查询所有记录
        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from dbSetting");
        for (Map<String, Object> map : list) {
            List<SqlServerDataDTO> sqlServerDataDTOS=new ArrayList<>();

            if(!"sqlserver".equals(map.get("db_type"))){
                continue;
            }
            // Concatenating with "" turns a missing column into the text "null" instead of a null
            // reference.
            String url = map.get("url")+"";
            String paw =  map.get("paw") +"";
            String name =  map.get("name") +"";
            String dbName =  map.get("db_name") +"";
            if (!DBUtil.shouldAttemptConnection(dbName)) {
                // 近期有报错时跳过连接
                continue;
            }


            Connection conn = MysqlUtil.getInstance().getConnectionForSqlServer(url, name, paw);

            if (conn == null) {

                try {
                    jdbcTemplate.update("update dbSetting set isNow=0 where db_name=?", dbName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }
            // 从 url 中取出 DatabaseName
            String[] params = url.split(";");
            String database_name = null;
            for (String param : params) {
                if (param.startsWith("DatabaseName=")) {
                    database_name=param.split("=")[1];
                    break;
                }
            }
            ResultSet rs = null;

            try{
                // back is '1' when at least one full backup ('D') for the database finished within
                // the last three days. With no such rows sum(1) is NULL, the case test fails, and
                // back is '0'. Quotes in the name are doubled, so O'Brien is sent as O''Brien; a
                // null name is sent as the text "null".
                rs = getResultSet(conn," select case when cnt>=1 then  '1' else '0' end as back\n" +
                        "    from (\n" +
                        "         SELECT sum(1) cnt,MAX(backup_finish_date) backupdate\n" +
                        "        FROM msdb.dbo.backupmediafamily\n" +
                        "   INNER JOIN msdb.dbo.backupset ON msdb.dbo.backupmediafamily.media_set_id = msdb.dbo.backupset.media_set_id\n" +
                        "   WHERE msdb.dbo.backupset.type = 'D'\n" +
                        "   and backup_finish_date>=GETDATE()-3\n" +
                        "   and database_name='"+String.valueOf(database_name).replace("'", "''")+"'\n" +
                        "   ) a");
                while(rs.next()) {
                    SqlServerDataDTO sqlServerDataDTO= new SqlServerDataDTO();
                    sqlServerDataDTO.setBack(rs.getString("back"));
                    sqlServerDataDTOS.add(sqlServerDataDTO);
                }
            }catch (Exception e){

            }
            try {
                conn.close();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
            // Added even when the query failed, so a reachable server always has an entry,
            // possibly with an empty list.
            sqlServerDataWarings.add(SqlServerDataWaring.builder().sqlServerDataDTOS(sqlServerDataDTOS).sqlserverName(dbName).build());

        }
        return sqlServerDataWarings;
    }

    /**
     * Same loop and entry rules as getSqlServerDBBackWarings, but the check reports the used space
     * of the LOG-type files of the database named in the connection URL.
     */
    public static List<SqlServerDataWaring> getSqlServerLogNumWarings() {
        List<SqlServerDataWaring> sqlServerDataWarings=new ArrayList<>();
        // 查询所有记录
        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from dbSetting");
        for (Map<String, Object> map : list) {
            List<SqlServerDataDTO> sqlServerDataDTOS=new ArrayList<>();

            if(!"sqlserver".equals(map.get("db_type"))){
                continue;
            }
            String url = map.get("url")+"";
            String paw =  map.get("paw") +"";
            String name =  map.get("name") +"";
            String dbName =  map.get("db_name") +"";
            if (!DBUtil.shouldAttemptConnection(dbName)) {
                // 近期有报错时跳过连接
                continue;
            }


            Connection conn = MysqlUtil.getInstance().getConnectionForSqlServer(url, name, paw);

            if (conn == null) {

                try {
                    jdbcTemplate.update("update dbSetting set isNow=0 where db_name=?", dbName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }

            ResultSet rs = null;
            try{
                // spaceusermb is the used page count divided by 128, to one decimal. Example: 2560
                // used pages give 20.0, returned as lognum "20.0". A database with several log
                // files gives one row per file, and so several DTOs in the list.
                rs = getResultSet(conn," select  convert(varchar,spaceusermb) as lognum,getdate()\n" +
                        "    from (SELECT cast(a.[size]*1.0/128 as decimal(12,1)) AS  fileseizemb,CAST( fileproperty(s.name,'SpaceUsed')/(8*16.0) AS DECIMAL(12,1)) AS spaceusermb\n" +
                        "      FROM sys.database_files  a\n" +
                        "   INNER JOIN sys.sysfiles AS s ON a.[file_id]=s.fileid\n" +
                        "   LEFT JOIN sys.dm_db_file_space_usage b ON a.[file_id]=b.[file_id]\n" +
                        "   where type_desc='LOG' ) A; ");
                while(rs.next()) {
                    SqlServerDataDTO sqlServerDataDTO= new SqlServerDataDTO();
                    sqlServerDataDTO.setLognum(rs.getString("lognum"));
                    sqlServerDataDTOS.add(sqlServerDataDTO);
                }
            }catch (Exception e){

            }
            try {
                conn.close();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }

            sqlServerDataWarings.add(SqlServerDataWaring.builder().sqlServerDataDTOS(sqlServerDataDTOS).sqlserverName(dbName).build());

        }
        return sqlServerDataWarings;
    }

    /**
     * Same loop and entry rules as the other warning methods; the check returns up to ten user
     * tables ordered by size.
     */
    public static List<SqlServerDataWaring> getSqlServerBigTableWarings() {
        List<SqlServerDataWaring> sqlServerDataWarings=new ArrayList<>();
        // 查询所有记录
        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from dbSetting");
        for (Map<String, Object> map : list) {
            List<SqlServerDataDTO> sqlServerDataDTOS=new ArrayList<>();

            if(!"sqlserver".equals(map.get("db_type"))){
                continue;
            }
            String url = map.get("url")+"";
            String paw =  map.get("paw") +"";
            String name =  map.get("name") +"";
            String dbName =  map.get("db_name") +"";
            if (!DBUtil.shouldAttemptConnection(dbName)) {
                // 近期有报错时跳过连接
                continue;
            }


            Connection conn = MysqlUtil.getInstance().getConnectionForSqlServer(url, name, paw);

            if (conn == null) {

                try {
                    jdbcTemplate.update("update dbSetting set isNow=0 where db_name=?", dbName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }

            ResultSet rs = null;
            try{
                // sizegb sums total_pages, multiplies by 8 and divides by 1024 twice, then casts
                // with no decimals. Example: 262144 pages give 262144 * 8 / 1024 / 1024 = 2.
                // Tables named dt-something, shipped objects and object ids 255 and below are
                // excluded.
                rs = getResultSet(conn,"  SELECT top 10\n" +
                        "    t.NAME AS TableName,\n" +
                        "    s.Name AS SchemaName,\n" +
                        "    CAST(ROUND(((SUM(a.total_pages) * 8) / 1024.0/1024), 2) AS NUMERIC(36, 0)) AS sizegb\n" +
                        "FROM \n" +
                        "    sys.tables t\n" +
                        "INNER JOIN      \n" +
                        "    sys.indexes i ON t.OBJECT_ID = i.object_id\n" +
                        "INNER JOIN \n" +
                        "    sys.partitions p ON i.object_id = p.OBJECT_ID AND i.index_id = p.index_id\n" +
                        "INNER JOIN \n" +
                        "    sys.allocation_units a ON p.partition_id = a.container_id\n" +
                        "LEFT OUTER JOIN \n" +
                        "    sys.schemas s ON t.schema_id = s.schema_id\n" +
                        "WHERE \n" +
                        "    t.NAME NOT LIKE 'dt%' \n" +
                        "    AND t.is_ms_shipped = 0\n" +
                        "    AND i.OBJECT_ID > 255 \n" +
                        "GROUP BY \n" +
                        "    t.Name, s.Name, p.Rows\n" +
                        "ORDER BY \n" +
                        "    3 desc; ");
                while(rs.next()) {
                    SqlServerDataDTO sqlServerDataDTO= new SqlServerDataDTO();
                    sqlServerDataDTO.setTableName(rs.getString("TableName"));
                    sqlServerDataDTO.setSchemaName(rs.getString("SchemaName"));
                    sqlServerDataDTO.setSizegb(rs.getString("sizegb"));
                    sqlServerDataDTOS.add(sqlServerDataDTO);
                }
            }catch (Exception e){

            }
            try {
                conn.close();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
            // Results stay as strings from getString; no threshold is applied here, so deciding
            // what counts as a warning is left to the caller.
            sqlServerDataWarings.add(SqlServerDataWaring.builder().sqlServerDataDTOS(sqlServerDataDTOS).sqlserverName(dbName).build());

        }
        return sqlServerDataWarings;
    }

    /**
     * Logs the SQL, runs it as a prepared statement with no parameters, and logs the result set
     * object's text, not its rows. The caller reads the returned ResultSet while the connection is
     * still open, and closing the connection ends it.
     */
    private static ResultSet getResultSet(Connection conn,String sql) throws SQLException {
        LogUtil.writeLog("oracleMonitor", "", "请求参数：" + sql);
        PreparedStatement ps = conn.prepareStatement(sql);
// 查询，并获得返回结果
        ResultSet rs = ps.executeQuery();
        LogUtil.writeLog("oracleMonitor", "", "返回结果：" + rs.toString());
        return rs;
    }
}
