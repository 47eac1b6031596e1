/*
 * Collects monitoring data from the Oracle databases listed in the dbSetting table of the
 * application's own database, which it reaches through a Spring JdbcTemplate. getOracleDate takes
 * one database's connection details, records whether it is reachable in dbSetting.isNow, runs
 * several dynamic-view queries and inserts one OracleData snapshot through the mapper. The four
 * get...Warings methods each loop over every dbSetting row whose db_type is "oracle", open a
 * connection, run one query and collect one OracleDataWaring per connected database. Every query
 * goes through getResultSet, which logs the SQL text before executing it. Databases rejected by
 * DBUtil.shouldAttemptConnection are skipped before any connection attempt.
 */
package weaver.monitor.rule.common.ui.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.OracleDataDTO;
import weaver.monitor.bean.OracleDataWaring;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.entity.OracleData;
import weaver.monitor.rule.common.mapper.OracleDataMapper;
import weaver.monitor.rule.common.mysql.MysqlUtil;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * The static methods share the two beans below, which are fetched from the Spring context once,
 * when the class is initialised, so the context must be ready before this class is first touched.
 */
public class OracleService {
    public OracleData recoveryFileDestVO=new OracleData();

    AppClusterConfig appClusterConfig =AppClusterConfig.getInstance();

    /**
     * Reads and writes the application's own database (dbSetting); the monitored Oracle instances
     * are reached instead through raw JDBC connections from MysqlUtil.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);


    /**
     * Stores the snapshot that getOracleDate builds.
     */
    private static OracleDataMapper oracleDataMapper = SpringContextUtil.getBean(OracleDataMapper.class);

    /**
     * url, name and paw are passed unchanged to getConnectionForOracle, and oracleName keys both
     * the skip check and the dbSetting row. Every path that returns gives null; the useful result
     * is the inserted row. Each of the four query blocks has its own empty catch, so if one query
     * fails, its fields stay unset, the later blocks still run and the row is still inserted.
     */
    public static Object getOracleDate(String url, String name, String paw, String oracleName) {
        // 判断oracleName是否在不需要处理的数据库列表中
        if (!DBUtil.shouldAttemptConnection(oracleName)) {
            return null;
        }
        // A null connection means the database could not be opened; the branch below records that
        // and stops before any query.
        Connection conn = MysqlUtil.getInstance().getConnectionForOracle(url, name, paw);
        if (conn==null){
            try {
                // Marks the database unreachable; a failed update is only printed, so the method
                // still returns null normally.
                jdbcTemplate.update("update dbSetting set isNow=0 where db_name=?",oracleName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        else{
            try {
                // Marks the database reachable before querying; a later query failure does not
                // reset this flag.
                jdbcTemplate.update("update dbSetting set isNow=1 where db_name=?",oracleName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        PreparedStatement ps = null;
        ResultSet rs=null;
        // oracleName is set first so that the inserted row names its source even when every query
        // below fails.
        OracleData recoveryFileDestVO=new OracleData();
        recoveryFileDestVO.setOracleName(oracleName);
        // 磁盘占用率   quota配额   reclaimable可回收的
        try {
            // Each /1024/1024/1024 turns bytes into GiB, e.g. a space_limit of 10737418240 gives
            // quota 10. used_percent is a fraction rounded to two places, so 45% use reads 0.45.
            // If space_limit is 0, Oracle raises a divide error, which the empty catch swallows,
            // and these five fields stay unset.
            rs=getResultSet(conn,"SELECT substr(name, 1, 30) name, space_limit/1024/1024/1024 AS quota,\n" +
                    "          space_used/1024/1024/1024 AS used,\n" +
                    "  round(space_used/space_limit,2) used_percent,\n" +
                    "          space_reclaimable/1024/1024/1024 AS reclaimable\n" +
                    "          FROM v$recovery_file_dest  ");
            // With several rows the last one wins; with none the fields stay null.
            while (rs.next()) {
                recoveryFileDestVO.setName(rs.getString("NAME"));
                recoveryFileDestVO.setQuota(rs.getString("QUOTA"));
                recoveryFileDestVO.setUsed(rs.getString("USED"));
                recoveryFileDestVO.setUsedPercent(rs.getString("USED_PERCENT"));
                recoveryFileDestVO.setReclatmable(rs.getString("RECLAIMABLE"));
            }
        } catch (Exception e) {
        }
        // 总的连接数
        try {
            // Counts every session, background ones included, unlike the next query.
            rs=getResultSet(conn,
                    " SELECT count(*)  connNum  FROM V$SESSION ");
            while (rs.next()) {
                recoveryFileDestVO.setConnNum(rs.getString("connNum"));
            }
        } catch (Exception e) {
        }
        //正在使用的session
        try {
            // Counts only ACTIVE sessions that are not background processes, i.e. user work in
            // progress at this moment.
            rs=getResultSet(conn,
                    "SELECT count(*) SESSCOUNT FROM V$SESSION WHERE STATUS='ACTIVE' AND TYPE <> 'BACKGROUND' ");
            while (rs.next()) {
                recoveryFileDestVO.setSesscount(rs.getString("SESSCOUNT"));
            }
        } catch (Exception e) {
        }
        //以下为oracle性能监控提供的参数
        try {
            // V$SYSSTAT values are cumulative since instance start, so two snapshots must be
            // subtracted to get a rate. The join to V$STATNAME gives each statistic's name, and
            // each listed name appears once, so each setter below runs at most once.
            rs=getResultSet(conn,
                    "SELECT b.name, VALUE FROM V$SYSSTAT a, V$STATNAME b where a.STATISTIC#=b.STATISTIC# and b.name in ('logons cumulative','CPU used by this session','consistent gets','db block gets','physical reads','physical writes','execute count',\n" +
                            " 'user commits','redo size','redo write time','redo log space wait time','bytes sent via SQL*Net to client','sorts (memory)','parse count (hard)' ) order by b.name\n ");
            // The name checks are exact and case-sensitive, matching the lower-case names that
            // V$STATNAME returns.
            while (rs.next()) {
                //累计登录次数
                if ("logons cumulative".equals(rs.getString("NAME"))){
                    recoveryFileDestVO.setLogonsCumulative(rs.getString("VALUE"));
                }
                //逻辑读 - BUFFER_GETS
                if ("db block gets".equals(rs.getString("NAME"))){
                    recoveryFileDestVO.setDbBlockGets(rs.getString("VALUE"));
                }
                //物理读 - DISK_READS
                if ("physical reads".equals(rs.getString("NAME"))){
                    recoveryFileDestVO.setPhysicalReads(rs.getString("VALUE"));
                }
                //写 - WRITES
                if ("physical writes".equals(rs.getString("NAME"))){
                    recoveryFileDestVO.setPhysicalWrites(rs.getString("VALUE"));
                }
                //执行次数
                if ("execute count".equals(rs.getString("NAME"))){
                    recoveryFileDestVO.setExecuteCount(rs.getString("VALUE"));
                }
                //用户提交 - USER_TRANSACTIONS
                if ("user commits".equals(rs.getString("NAME"))){
                    recoveryFileDestVO.setUserCommits(rs.getString("VALUE"));
                }
                //REDO输出 - REDO_WRITE
                if ("redo size".equals(rs.getString("NAME"))){
                    recoveryFileDestVO.setRedoSize(rs.getString("VALUE"));
                }
                //硬解析 - HARD_PARSING
                if ("parse count (hard)".equals(rs.getString("NAME"))){
                    recoveryFileDestVO.setParseCountHard(rs.getString("VALUE"));
                }
            }
        } catch (Exception e) {
        }

        // Runs even if every query failed, in which case only oracleName is filled.
        oracleDataMapper.insert(recoveryFileDestVO);

        try {
            conn.close();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;

    }

    /**
     * Returns tablespace usage per database. A database that is skipped or cannot be opened gets
     * no entry. One whose query fails gets an entry with an empty list.
     */
    public static List<OracleDataWaring> getOracleTableWarings() {
        List<OracleDataWaring> oracleDataWarings = new ArrayList<>();

        // Reads every row, including non-Oracle ones, which are filtered out below by an exact,
        // case-sensitive match on db_type.
        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from dbSetting");
        for (Map<String, Object> map : list) {
            if (!"oracle".equals(map.get("db_type"))){
                continue;
            }
            List<OracleDataDTO> oracleDataDTOS = new ArrayList<>();
            // Concatenating with "" turns a null column into the text "null" rather than a null
            // reference, so the connection attempt receives that text.
            String url = map.get("url") + "";
            String paw = map.get("paw") + "";
            String name = map.get("name") + "";
            String dbName = map.get("db_name") + "";
            // 判断oracleName是否在不需要处理的数据库列表中
            if (!DBUtil.shouldAttemptConnection(dbName)) {
                continue;
            }
            Connection conn = MysqlUtil.getInstance().getConnectionForOracle(url, name, paw);
            if (conn==null){
                try {
                    jdbcTemplate.update("update dbSetting set isNow=0 where db_name=?",dbName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }
            ResultSet rs=null;
            try {
                // Subquery a sums the data files per tablespace and takes MAXBYTES for
                // autoextensible files as the growth limit. Subquery b sums the free space. The
                // inner join drops tablespaces that have no free-space rows. Example: 100 GiB
                // allocated, 20 free, limit 200 gives num 100, used 80, idle 120, userpr 40.00.
                // Rows are ordered by used/allocated, not by userpr, so the two orders can differ.
                rs=getResultSet(conn, "SELECT a.tablespace_name \"ECOLOGY\", cnt,\n" +
                        "round(a.bytes / 1024 / 1024 /1024) num,\n" +
                        "round((a.bytes - b.bytes) / 1024 / 1024 /1024) used,\n" +
                        "round((maxbytes-a.bytes+b.bytes) / 1024 / 1024/1024) idle,\n" +
                        "round(((a.bytes - b.bytes) / a.maxbytes) * 100, 2) userpr\n" +
                        "FROM (SELECT tablespace_name, sum(bytes) bytes,count(1) cnt,round(sum(CASE WHEN AUTOEXTENSIBLE='YES' THEN MAXBYTES ELSE BYTES END )) maxbytes\n" +
                        "FROM dba_data_files\n"+
                        "GROUP BY tablespace_name) a,\n" +
                        "(SELECT tablespace_name, sum(bytes) bytes, max(bytes) largest\n" +
                        "FROM dba_free_space\n" +
                        "GROUP BY tablespace_name) b\n" +
                        "WHERE a.tablespace_name = b.tablespace_name\n" +
                        "ORDER BY ((a.bytes - b.bytes) / a.bytes) DESC  ");
                // One DTO per tablespace; the ECOLOGY label comes from the quoted alias on
                // tablespace_name.
                while (rs.next()) {
                    OracleDataDTO oracleDataDTO=new OracleDataDTO();
                    oracleDataDTO.setEcology(rs.getString("ECOLOGY"));
                    oracleDataDTO.setCnt(rs.getString("CNT"));
                    oracleDataDTO.setNum(rs.getString("NUM"));
                    oracleDataDTO.setUsed(rs.getString("USED"));
                    oracleDataDTO.setIdle(rs.getString("IDLE"));
                    oracleDataDTO.setUserpr(rs.getString("USERPR"));
                    oracleDataDTOS.add(oracleDataDTO);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block closes the connection whether or not the query succeeded; the
                // ResultSet is read before this point.
                try {
                    conn.close();
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
            }
            // Added after the finally block, so a failed query still yields an entry for this
            // database, with an empty list.
            oracleDataWarings.add(OracleDataWaring.builder().oracleData(oracleDataDTOS).oracleName(dbName).build());
        }
        return oracleDataWarings;
    }


    /**
     * threshold is in days: an account's message is kept only when its remaining days are fewer
     * than threshold. If threshold is null, unboxing in the comparison throws
     * NullPointerException, which the catch prints, and that database gets an empty message list.
     */
    public static List<OracleDataWaring> getOracleUserMessageWarings(Integer threshold) {
        List<OracleDataWaring> oracleDataWarings = new ArrayList<>();

        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from dbSetting");
        for (Map<String, Object> map : list) {
            if (!"oracle".equals(map.get("db_type"))){
                continue;
            }
            String url = map.get("url") + "";
            String paw = map.get("paw") + "";
            String name = map.get("name") + "";
            String dbName = map.get("db_name") + "";
            // 判断oracleName是否在不需要处理的数据库列表中
            if (!DBUtil.shouldAttemptConnection(dbName)) {
                continue;
            }
            Connection conn = MysqlUtil.getInstance().getConnectionForOracle(url, name, paw);
            if (conn==null){
                try {
                    jdbcTemplate.update("update dbSetting set isNow=0 where db_name=?",dbName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }
            ResultSet rs=null;
            List<String> usersMessages = new ArrayList<>();
            try {
                // The SQL builds the Chinese message text itself. The filter keeps accounts whose
                // expiry is at least one whole day ahead, which excludes null and past expiry
                // dates. Example: an expiry 3.7 days ahead truncates to 3 and yields "用户:APP 将在 3
                // 天后过期".
                rs=getResultSet(conn,"  select \n" +
                        "                       case when expiry_date is not null then '用户:'||username||' 将在 '||trunc(EXPIRY_DATE-sysdate)||' 天后过期' end expiry_date_info\n" +
                        "                       from dba_users\n" +
                        "                       where nvl(trunc(EXPIRY_DATE-sysdate),0)>0 ");
                while (rs.next()) {
                    String expiry_date_info = rs.getString("expiry_date_info");
                    // extractDays reads the day count back out of the message. Taking 3 from the
                    // example and a threshold of 7, 3 < 7, so the message is kept.
                    Integer integer = extractDays(expiry_date_info);
                    if (integer<threshold){
                        usersMessages.add(expiry_date_info);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    conn.close();
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
            }
            // The entry is added even when no account qualifies, giving an empty userMessages
            // list.
            oracleDataWarings.add(OracleDataWaring.builder().oracleName(dbName).userMessages(usersMessages).build());
        }
        return oracleDataWarings;
    }

    /**
     * Runs the same recovery-area query as getOracleDate, but returns each row as a DTO per
     * database instead of storing a snapshot.
     */
    public static List<OracleDataWaring> getOracleUsedPercentWarings() {
        List<OracleDataWaring> oracleDataWarings = new ArrayList<>();

        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from dbSetting");
        for (Map<String, Object> map : list) {
            if (!"oracle".equals(map.get("db_type"))){
                continue;
            }
            List<OracleDataDTO> oracleDataDTOS = new ArrayList<>();
            String url = map.get("url") + "";
            String paw = map.get("paw") + "";
            String name = map.get("name") + "";
            String dbName = map.get("db_name") + "";
            // 判断oracleName是否在不需要处理的数据库列表中
            if (!DBUtil.shouldAttemptConnection(dbName)) {
                continue;
            }
            Connection conn = MysqlUtil.getInstance().getConnectionForOracle(url, name, paw);
            if (conn==null){
                try {
                    jdbcTemplate.update("update dbSetting set isNow=0 where db_name=?",dbName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }
            ResultSet rs=null;
            try {
                // used_percent is again a two-place fraction, not a percentage; a zero space_limit
                // raises an error that is printed, and that database gets an empty list.
                rs=getResultSet(conn,"SELECT substr(name, 1, 30) name, space_limit/1024/1024/1024 AS quota,\n" +
                        "          space_used/1024/1024/1024 AS used,\n" +
                        "  round(space_used/space_limit,2) used_percent,\n" +
                        "          space_reclaimable/1024/1024/1024 AS reclaimable\n" +
                        "          FROM v$recovery_file_dest  ");
                while (rs.next()) {
                    OracleDataDTO oracleDataDTO=new OracleDataDTO();
                    oracleDataDTO.setName(rs.getString("NAME"));
                    oracleDataDTO.setQuota(rs.getString("QUOTA"));
                    oracleDataDTO.setUsed(rs.getString("USED"));
                    oracleDataDTO.setUsedPercent(rs.getString("USED_PERCENT"));
                    oracleDataDTO.setReclatmable(rs.getString("RECLAIMABLE"));
                    oracleDataDTOS.add(oracleDataDTO);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    conn.close();
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
            }
            oracleDataWarings.add(OracleDataWaring.builder().oracleData(oracleDataDTOS).oracleName(dbName).build());
        }
        return oracleDataWarings;
    }

    /**
     * Returns every table's size per database, largest first, with its LOB and index sizes added
     * in; no row limit is applied.
     */
    public static List<OracleDataWaring> getOracleTableTopWarings() {
        List<OracleDataWaring> oracleDataWarings = new ArrayList<>();

        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from dbSetting");
        for (Map<String, Object> map : list) {
            if (!"oracle".equals(map.get("db_type"))){
                continue;
            }
            List<OracleDataDTO> oracleDataDTOS = new ArrayList<>();
            String url = map.get("url") + "";
            String paw = map.get("paw") + "";
            String name = map.get("name") + "";
            String dbName = map.get("db_name") + "";
            // 判断oracleName是否在不需要处理的数据库列表中
            if (!DBUtil.shouldAttemptConnection(dbName)) {
                continue;
            }
            Connection conn = MysqlUtil.getInstance().getConnectionForOracle(url, name, paw);
            if (conn==null){
                try {
                    jdbcTemplate.update("update dbSetting set isNow=0 where db_name=?",dbName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }
            ResultSet rs=null;
            try {
                // B groups table and partition segments by owner and name, skipping names that
                // contain TAB_10000000000. A maps LOB segments to their tables through DBA_LOBS. C
                // counts and sizes index segments through DBA_INDEXES. sum_total treats a missing
                // part as 0, e.g. table 1.5, LOB null, index 0.5 gives 2. The "\n" ending each
                // line matters because "--" comments run to the end of a line. size_LOB is rounded
                // to whole GiB; the other sizes keep two places.
                rs=getResultSet(conn,"SELECT B.*,size_LOB,size_INDEX,INDEX_COUNT,(nvl(size_LOB,0)+nvl(size_INDEX,0)+nvl(size_table,0)) sum_total FROM \n" +
                        "(\n" +
                        "select owner,segment_name,count(partition_name) ,ROUND(sum(bytes)/1024/1024/1024,2) size_TABLE from dba_segments\n" +
                        "where SEGMENT_TYPE IN ('TABLE','TABLE PARTITION')\n" +
                        "and segment_name not like '%TAB_10000000000%'\n" +
                        "GROUP BY owner,segment_name\n" +
                        "order by sum(bytes)/1024/1024/1024  DESC\n" +
                        ") B\n" +
                        "LEFT JOIN \n" +
                        "(\n" +
                        "SELECT TABLE_NAME,A.OWNER,ROUND(SUM(BYTES)/1024/1024/1024) size_LOB FROM\n" +
                        "(\n" +
                        "SELECT OWNER,SEGMENT_NAME,SUM(BYTES) BYTES FROM DBA_SEGMENTS where  SEGMENT_TYPE IN ('LOBSEGMENT','LOB PARTITION')\n" +
                        "GROUP BY OWNER,SEGMENT_NAME\n" +
                        ") A,\n" +
                        "(\n" +
                        "SELECT OWNER,TABLE_NAME,SEGMENT_NAME FROM DBA_LOBS --WHERE SEGMENT_NAME='SYS_LOB0000078622C00008$$'\n" +
                        ") B\n" +
                        "WHERE A.OWNER=B.OWNER\n" +
                        "AND A.SEGMENT_NAME=B.SEGMENT_NAME\n" +
                        "GROUP BY TABLE_NAME,A.OWNER\n" +
                        ") A\n" +
                        "ON A.OWNER=B.OWNER AND A.TABLE_NAME=B.SEGMENT_NAME\n" +
                        "LEFT JOIN\n" +
                        "--INDEX   INDEX PARTITION   LOBINDEX\n" +
                        "(\n" +
                        "SELECT A.OWNER,TABLE_NAME,COUNT(1) INDEX_COUNT,ROUND(SUM(BYTES)/1024/1024/1024,2) size_INDEX\n" +
                        " FROM (SELECT owner,segment_name,sum(bytes) bytes FROM DBA_SEGMENTS group by owner,segment_name \n" +
                        "        ) A,\n" +
                        "(SELECT OWNER,INDEX_NAME,TABLE_NAME FROM DBA_INDEXES ) I\n" +
                        "WHERE  A.SEGMENT_NAME=I.INDEX_NAME\n" +
                        "GROUP BY A.OWNER,TABLE_NAME\n" +
                        ") C\n" +
                        "ON B.OWNER=C.OWNER AND B.SEGMENT_NAME=C.TABLE_NAME\n" +
                        "order by sum_total desc\n ");
                while (rs.next()) {
                    OracleDataDTO oracleDataDTO=new OracleDataDTO();
                    oracleDataDTO.setOwner(rs.getString("OWNER"));
                    oracleDataDTO.setSegmentName(rs.getString("SEGMENT_NAME"));
                    // COUNT(PARTITION_NAME) is the upper-cased label Oracle gives the unaliased
                    // expression in B, so editing that expression means editing this label.
                    oracleDataDTO.setCountPartitionName(rs.getString("COUNT(PARTITION_NAME)"));
                    oracleDataDTO.setSizeTable(rs.getString("SIZE_TABLE"));
                    oracleDataDTO.setSizelob(rs.getString("SIZE_LOB"));
                    oracleDataDTO.setSizeIndex(rs.getString("SIZE_INDEX"));
                    oracleDataDTO.setIndexCount(rs.getString("INDEX_COUNT"));
                    oracleDataDTO.setSumTotal(rs.getString("SUM_TOTAL"));
                    oracleDataDTOS.add(oracleDataDTO);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    conn.close();
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
            }
            oracleDataWarings.add(OracleDataWaring.builder().oracleData(oracleDataDTOS).oracleName(dbName).build());
        }
        return oracleDataWarings;
    }



    /**
     * Splits on "将在", trims what follows and parses the first space-separated token. Example:
     * "用户:APP 将在 12 天后过期" gives " 12 天后过期", then "12", then 12. A missing marker or a non-numeric
     * token gives 999, which passes the caller's check only when the threshold exceeds 999. A null
     * input throws NullPointerException from split.
     */
    public static Integer extractDays(String input) {
        // 分割字符串
        String[] parts = input.split("将在");
        // 检查是否有数字部分
        if (parts.length > 1) {
            // 提取数字部分并去除可能的额外字符（如空格和"天后过期"）
            String numberPart = parts[1].trim().split(" ")[0];
            try {
                // 将字符串转换为整型
                return Integer.parseInt(numberPart);
            } catch (NumberFormatException e) {
                // 如果转换失败，返回默认值999
                return 999;
            }
        }
        // 如果输入字符串不符合预期格式，也返回默认值999
        return 999;
    }
    /**
     * Logs the SQL under the oracleMonitor log name, then prepares it and returns the open
     * ResultSet. Callers read it while the connection is still open, so they must close the
     * connection only after reading.
     */
    private static ResultSet getResultSet(Connection conn,String s) throws SQLException {
        LogUtil.writeLog("oracleMonitor","","请求参数："+s);
        PreparedStatement ps = conn.prepareStatement(s);
        ResultSet rs=ps.executeQuery();
        LogUtil.writeLog("oracleMonitor","","返回结果："+rs.toString());
        return rs;
    }

}
