package weaver.monitor.rule.common.db;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import weaver.monitor.core.H2DatabaseHealthChecker;
import weaver.monitor.log.Logger;
import weaver.monitor.monitorX.bean.DruidPoolInfo;
import weaver.monitor.monitorX.bean.MemInfo;
import weaver.monitor.rule.common.base.BaseConst;
import weaver.monitor.rule.common.serverOperation.PoolStatistics;
import weaver.monitor.util.SpringContextUtil;

public class BaseDbService {

    private static final Logger logger = Logger.getLogger(BaseDbService.class);
    /**
     * Looked up once per instance, from the Spring context, at construction.
     */
    private JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    private static final StringBuffer INSERT_EXP_SB = new StringBuffer();
    private static final StringBuffer QUERY_CURRENT_EXP_SB = new StringBuffer();
    private static final StringBuffer QUERY_EXP_SB = new StringBuffer();
    private static final String SQL_INSERT_USEREXP;
    private static final String SQL_QUERY_CURRENT_USEREXP;
    private static final String SQL_QUERY_USEREXP;

    /**
     * Keeps at most two fraction digits and drops trailing zeros, so 3.14159 becomes "3.14" and
     * 12.50 becomes "12.5".
     */
    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("##.##");

    private static H2DatabaseHealthChecker h2DatabaseHealthChecker;

    static{
        // The P and PS column lists are built in the same order in all three statements. The two
        // queries start with ID and leave out IP and SERVERNAME, so result positions differ from
        // insert positions.
        INSERT_EXP_SB.append("INSERT INTO USER_EXP_INFO (IP,SERVERNAME,INFO_TIME,EXP,EXP_TIME,STATUS,CTYPE,UNUSUAL_P_COUNT,LOW_P_COUNT,TOTAL_P_COUNT");
        for(int i=0;i<BaseConst.DEFAULT_EXP_URL_COUNT;i++){
            INSERT_EXP_SB.append(",P").append(i+1);
        }
        for(int i=0;i<BaseConst.DEFAULT_EXP_URL_COUNT;i++){
            INSERT_EXP_SB.append(",PS").append(i+1);
        }
        INSERT_EXP_SB.append(",PSTATUS) VALUES (?");
        // The placeholder count must equal the column count: ten fixed columns, N for P, N for PS
        // and one for PSTATUS make 2N+11, and the leading "?" plus 2N+10 more gives the same. With
        // N = 5 that is 21 and 21.
        for(int i=0;i<BaseConst.DEFAULT_EXP_URL_COUNT*2+10;i++){
            INSERT_EXP_SB.append(",?");
        }
        INSERT_EXP_SB.append(")");

        QUERY_CURRENT_EXP_SB.append("SELECT ID,INFO_TIME,EXP,EXP_TIME,STATUS,CTYPE,UNUSUAL_P_COUNT,LOW_P_COUNT,TOTAL_P_COUNT");
        for(int i=0;i<BaseConst.DEFAULT_EXP_URL_COUNT;i++){
            QUERY_CURRENT_EXP_SB.append(",P").append(i+1);
        }
        for(int i=0;i<BaseConst.DEFAULT_EXP_URL_COUNT;i++){
            QUERY_CURRENT_EXP_SB.append(",PS").append(i+1);
        }
        // Returns at most one row, the newest by INFO_TIME.
        QUERY_CURRENT_EXP_SB.append(",PSTATUS FROM USER_EXP_INFO ORDER BY INFO_TIME DESC LIMIT 1");

        QUERY_EXP_SB.append("SELECT ID,INFO_TIME,EXP,EXP_TIME,STATUS,CTYPE,UNUSUAL_P_COUNT,LOW_P_COUNT,TOTAL_P_COUNT");
        for(int i=0;i<BaseConst.DEFAULT_EXP_URL_COUNT;i++){
            QUERY_EXP_SB.append(",P").append(i+1);
        }
        for(int i=0;i<BaseConst.DEFAULT_EXP_URL_COUNT;i++){
            QUERY_EXP_SB.append(",PS").append(i+1);
        }
        QUERY_EXP_SB.append(",PSTATUS FROM USER_EXP_INFO WHERE INFO_TIME>=? AND INFO_TIME<=? AND STATUS=? ORDER BY INFO_TIME DESC");

        SQL_INSERT_USEREXP = INSERT_EXP_SB.toString();
        SQL_QUERY_CURRENT_USEREXP = QUERY_CURRENT_EXP_SB.toString();
        SQL_QUERY_USEREXP = QUERY_EXP_SB.toString();
        // Runs when the class loads, so the Spring context must already be available at that
        // point.
        h2DatabaseHealthChecker = (H2DatabaseHealthChecker) SpringContextUtil.getBean(H2DatabaseHealthChecker.class);
    }

    /**
     * 按行读取 initDashBoard.sql 脚本
     */
    private List<String> initSqlFile(){
        List<String> rs = new ArrayList<>();
        try {
            // The file is resolved next to this class and read as UTF-8. On IOException the method
            // returns an empty list.
            rs = IOUtils.readLines(BaseDbService.class.getResourceAsStream("initDashBoard.sql"),"utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rs;
    }

    public void insertDruidPoolInfo(DruidPoolInfo poolInfo, String serverId) {
        if(poolInfo==null) {
            return;
        }
        // SimpleDateFormat is not thread-safe, so a new one is built for each call. INFO_TIME is
        // stored as text in this pattern, and the row mappers parse it back with the same pattern.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
        String dateStr = sdf.format(System.currentTimeMillis());
        jdbcTemplate.update("INSERT INTO e10druidpoolinfo (Name,ActiveCount  ,ActivePeak  ,ActivePeakTime,"
                + "BlobOpenCount  ,ClobOpenCount  ,CommitCount  ,ErrorCount  ,ExecuteCount  ,"
                + "InitialSize  ,LogicCloseCount  ,LogicConnectCount  ,LogicConnectErrorCount  ,"
                + "LoginTimeout  ,MaxActive  ,MinIdle  ,NotEmptyWaitCount  ,NotEmptyWaitMillis  ,"
                + "PSCacheAccessCount  ,PSCacheHitCount  ,PSCacheMissCount  ,PhysicalCloseCount  ,"
                + "PhysicalConnectCount  ,PhysicalConnectErrorCount  ,PoolingCount  ,PoolingPeak  ,"
                + "PoolingPeakTime ,QueryTimeout  ,RollbackCount  ,StartTransactionCount  ,"
                + "TransactionQueryTimeout  ,WaitThreadCount  ,INFO_TIME,SERVERID) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                poolInfo.getName(),
                poolInfo.getActiveCount(),
                poolInfo.getActivePeak(),
                poolInfo.getActivePeakTime(),
                poolInfo.getBlobOpenCount(),
                poolInfo.getClobOpenCount(),
                poolInfo.getCommitCount(),
                poolInfo.getErrorCount(),
                poolInfo.getExecuteCount(),
                poolInfo.getInitialSize(),
                poolInfo.getLogicCloseCount(),
                poolInfo.getLogicConnectCount(),
                poolInfo.getLogicConnectErrorCount(),
                poolInfo.getLoginTimeout(),
                poolInfo.getMaxActive(),
                poolInfo.getMinIdle(),
                poolInfo.getNotEmptyWaitCount(),
                poolInfo.getNotEmptyWaitMillis(),
                poolInfo.getPSCacheAccessCount(),
                poolInfo.getPSCacheHitCount(),
                poolInfo.getPSCacheMissCount(),
                poolInfo.getPhysicalCloseCount(),
                poolInfo.getPhysicalConnectCount(),
                poolInfo.getPhysicalConnectErrorCount(),
                poolInfo.getPoolingCount(),
                poolInfo.getPoolingPeak(),
                poolInfo.getPoolingPeakTime(),
                poolInfo.getQueryTimeout(),
                poolInfo.getRollbackCount(),
                poolInfo.getStartTransactionCount(),
                poolInfo.getTransactionQueryTimeout(),
                poolInfo.getWaitThreadCount(),
                dateStr,serverId);
    }



    public void insertMemInfo(MemInfo mem, String serverId) {
        if(mem==null) {
            return;
        }
        // A sample with survivor used, survivor committed and eden committed all zero is treated
        // as empty, and no row is written.
        if(mem.getSUsed()==0&&mem.getSCommitted()==0&&mem.getECommitted()==0) {
            return;
        }
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
        // The row is stamped with the sample's own time, while insertDruidPoolInfo stamps the time
        // of insertion.
        String dateStr = sdf.format(new Date(mem.getCurrentTime()));
        jdbcTemplate.update("INSERT INTO JVM_MEM_INFO (INFO_TIME,SC,SU, EC, EU, OC, OU, PC, PU, YGC, YGCT, FGC, FGCT, GCT, CTYPE,MC,MU,SERVERID) VALUES "
                        + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", dateStr, mem.getSCommitted(), mem.getSUsed(), mem.getECommitted(),
                mem.getEUsed(), mem.getTCommitted(), mem.getTUsed(),
                mem.getPCommitted(), mem.getPUsed(), mem.getYGC(), mem.getYGCT(), mem.getFGC(), mem.getFGCT(), mem.getYGCT()
                        + mem.getFGCT(), mem.getCtype(),mem.getMc(),mem.getMu(),serverId);
    }

    public List<MemInfo> queryMemInfo(Date start, Date end, String serverId) {
        try{
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
            String startStr = sdf.format(start);
            String endStr = sdf.format(end);
            // Mappers read by position, so this column order must match memInfoRowMapper. MC, MU
            // and SERVERID are not selected, and the mapper skips ID (1) and GCT (15).
            return jdbcTemplate.query("select ID,INFO_TIME,SC,SU, EC, EU, OC, OU, PC, PU, YGC, YGCT, FGC, FGCT, GCT, CTYPE from JVM_MEM_INFO WHERE INFO_TIME>=? AND INFO_TIME<=? AND SERVERID=? ORDER BY INFO_TIME",
                    new Object[]{startStr, endStr,serverId},memInfoRowMapper);
        }catch (Exception e){
            // Returns null rather than an empty list on any failure, so callers must check for
            // null.
            logger.warn("queryMemInfo error, {}", e.getMessage());
            return null;
        }
    }


    public List<Map<String, Object>> queryMemJstatInfo(Date start, Date end,Double rangeHour,String ip,String servername){
        try{

            SimpleDateFormat sdf=new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
            String startStr = sdf.format(start);
            String endStr = sdf.format(end);

            // One hour or less returns every row. Longer ranges keep only rows whose ID is a
            // multiple of the truncated hours, so 6.5 keeps IDs divisible by 6, and 1.5 keeps
            // every row. A null rangeHour fails on unboxing and ends in the catch, which returns
            // null.
            if(rangeHour <= 1.0) {
                return jdbcTemplate.queryForList("select INFO_TIME,O from JVM_MEM_INFO_JSTATE " +
                        "WHERE INFO_TIME>=? AND INFO_TIME<=? AND IP=? AND SERVERNAME=? ORDER BY INFO_TIME", startStr,
                        endStr,ip,servername);
            }
            String sql="select INFO_TIME,O from JVM_MEM_INFO_JSTATE  "
                    + "WHERE INFO_TIME>=? AND INFO_TIME<=? and ID%?=0 and IP=? and SERVERNAME=? "
                    + "ORDER BY INFO_TIME";
            return jdbcTemplate.queryForList(sql,startStr,endStr,rangeHour.intValue(),ip,servername);

        }catch (Exception e){
            logger.warn("queryMemJstatInfo error, {}", e.getMessage());
            return null;
        }
    }






    public List<Map<String, Object>> queryRestartInfo(){
        try{

            return jdbcTemplate.queryForList("select * from restart_info order by ID desc");
        }catch (Exception e){
            logger.warn("Restart error, {}", e.getMessage());
            return null;
        }
    }

    public List<Map<String, Object>> queryRestartInfoByDate(String DATE){
        try{

            // Matches rows whose date contains DATE anywhere, or rows with isrepate = 0, and in
            // both cases only rows with state = 1.
            return jdbcTemplate.queryForList("SELECT * FROM restart_info WHERE (date like ? or isrepate=0 ) AND state=1",
                    "%"+DATE+"%");
        }catch (Exception e){
            logger.warn("Restart error, {}", e.getMessage());
            return null;
        }
    }



    public String restartDel(int id) {
        try{

            int result = jdbcTemplate.update("DELETE  FROM restart_info WHERE ID=?", id);

            // Returns the number of deleted rows as text, "0" when no row has that ID.
            return result+"";
        }catch (Exception e){
            logger.warn("Restart error, {}", e.getMessage());
            return null;
        }
    }
    public String restartSave(String serverId,String date,String times,int isrepart) {

        try{
            //首先查询计划重启条数
            int counts = jdbcTemplate.queryForObject("SELECT COUNT(1) FROM restart_info where serverId=?",new Object[] {serverId},Integer.class);
            int result = 0;
            // Each serverId may hold at most five restart entries. A full list returns "2", a
            // successful insert returns the update count, normally "1", and any exception returns
            // null.
            if (counts >= 5) {
                //添加失败
                result = 2;
            } else {
                //写入到数据库
                result = jdbcTemplate.update("INSERT INTO restart_info(serverId,date,times,isrepate,state) values(?,?,?,?,?)",
                        serverId, date, times, isrepart, 1);


            }
            return result+"";
        }catch (Exception e){
            logger.warn("Restart error, {}", e.getMessage());
            return null;
        }

    }




    private RowMapper<ConcurrentInfo> concurrentInfoRowMapper = new RowMapper<ConcurrentInfo>(){
        @Override
        public ConcurrentInfo mapRow(ResultSet rs, int i) throws SQLException {
            // A row that fails to map is logged and returned as null, so the resulting list may
            // contain null entries.
            try{
                ConcurrentInfo c = new ConcurrentInfo();
                SimpleDateFormat sdf=new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
                c.setId(rs.getLong(1));
                c.setInfoTime(sdf.parse(rs.getString(2)));
                c.setUserThreadCount(rs.getInt(3));
                c.setWeaverThreadCount(rs.getInt(4));
                c.setIdleThreadCount(rs.getInt(5));
                c.setDeadlockCount(rs.getInt(6));
                c.setThreadCount(rs.getInt(7));
                return c;
            }catch (Exception e){
                logger.warn("ConcurrentInfo row mapper error, {}", e.getMessage());
                return null;
            }
        }
    };

    private RowMapper<PoolStatistics> poolInfoRowMapper = new RowMapper<PoolStatistics>() {
        @Override
        public PoolStatistics mapRow(ResultSet resultSet, int i) throws SQLException {
            try{
                SimpleDateFormat sdf=new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
                PoolStatistics p = new PoolStatistics();
                p.setId(resultSet.getLong(1));
                // Both date columns must be text in the insert pattern, or the row becomes null.
                p.setSnapshotDate(sdf.parse(resultSet.getString(2)));
                p.setAlias(resultSet.getString(3));
                p.setActive(resultSet.getInt(4));
                p.setAvailable(resultSet.getInt(5));
                p.setMax(resultSet.getInt(6));
                p.setServed(resultSet.getInt(7));
                p.setRefused(resultSet.getInt(8));
                p.setStartDate(sdf.parse(resultSet.getString(9)));
                return p;
            }catch (Exception e){
                logger.warn("PoolStatistics row mapper error, {}", e.getMessage());
                return null;
            }
        }
    };


    private RowMapper<MemInfo> memInfoRowMapper = new RowMapper<MemInfo>(){
        @Override
        public MemInfo mapRow(ResultSet rs, int i) throws SQLException {
            try{
                SimpleDateFormat sdf=new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
                MemInfo mem = new MemInfo();
                // Column 2 is parsed back to epoch milliseconds so that it matches what
                // insertMemInfo formats.
                mem.setCurrentTime(sdf.parse(rs.getString(2)).getTime());
                mem.setSCommitted(rs.getLong(3));
                mem.setSUsed(rs.getLong(4));
                mem.setECommitted(rs.getLong(5));
                mem.setEUsed(rs.getLong(6));
                mem.setTCommitted(rs.getLong(7));
                mem.setTUsed(rs.getLong(8));
                mem.setPCommitted(rs.getLong(9));
                mem.setPUsed(rs.getLong(10));
                mem.setYGC(rs.getLong(11));
                mem.setYGCT(rs.getLong(12));
                mem.setFGC(rs.getLong(13));
                mem.setFGCT(rs.getLong(14));
                mem.setCtype(rs.getInt(16));
                return mem;
            }catch (Exception e){
                logger.warn("JvmMemInfo row mapper error, {}", e.getMessage());
                return null;
            }
        }
    };


}
