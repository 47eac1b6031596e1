/*
 * Reads server monitoring samples (memory, disk IO, file handles, ports, users, threads, network,
 * load average, CPU detail, server and process handles) from per-metric tables through a Spring
 * JdbcTemplate. Each capture method formats the start and end Dates into strings and runs a
 * parameterized query bounded inclusively on INFO_TIME. All but one of them also filter by IP or
 * server id, and they return the raw rows as column-to-value maps. On any Throwable the capture
 * methods log a warning and return null, so callers must tell null (failure) apart from an empty
 * list (no matching rows). One shared instance comes from getInstance, and the JdbcTemplate is
 * looked up from the Spring context when that instance is built.
 */
package weaver.monitor.rule.common.serverOperation;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.FileInfo;
import weaver.monitor.rule.common.entity.IOInfo;
import weaver.monitor.rule.common.entity.LoadAvgInfo;
import weaver.monitor.rule.common.entity.MemInfo;
import weaver.monitor.rule.common.entity.NetInfo;
import weaver.monitor.rule.common.entity.PortInfo;
import weaver.monitor.rule.common.entity.ThreadInfo;
import weaver.monitor.rule.common.entity.UserInfo;
import weaver.monitor.util.SpringContextUtil;

public class ServerHelper {

    /**
     * Quoted literals keep the dashes, the space and the colons fixed, and every field is
     * zero-padded with 24-hour HH, so 3:05:07 pm renders its time part as "15:05:07". Strings in
     * this shape are the bounds bound to INFO_TIME in every range query below.
     */
    private static final String DATE_FORMAT_PATTERN = "yyyy'-'MM'-'dd' 'HH:mm:ss";

    /**
     * 采集内存数据
     */
    public List<Map<String, Object>> captureMemDatas(Date start, Date end, String ip) {
        try {
            // A new SimpleDateFormat is made per call because that class keeps mutable formatting
            // state, and this object is one instance shared by all callers. A null start or end
            // makes format throw, and the catch turns that into a null return.
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            String startDate = sdf.format(start);
            String endDate = sdf.format(end);
            List<Map<String, Object>> memInfoList = null;
            // Both bounds are inclusive, so a sample stamped exactly at end is returned.
            // JdbcTemplate binds the three values in order to the placeholders, and a query that
            // matches no rows yields an empty list, not null.
            memInfoList = jdbcTemplate.queryForList("select * from MEM_INFO where INFO_TIME>=? AND INFO_TIME<=? AND IP=?", new Object[]{startDate, endDate, ip});
            return memInfoList;
        } catch (Throwable t) {
            logger.warn("captureMemDatas error,sql: {} ,msg: {}", new Object[]{"select * from MEM_INFO where INFO_TIME>=" + start + " AND INFO_TIME<=" + end, t.getMessage()});
        }
        // Reached only after a failure, so null here means the query did not run or did not
        // complete.
        return null;
    }

    /**
     * Maps a MEM_INFO row to MemInfo by column label: id, info_time, memUsage and swapUsage. A SQL
     * NULL in a numeric column becomes 0 through getInt and getFloat.
     */
    private RowMapper<MemInfo> memInfoRowMapper = new RowMapper<MemInfo>() {
        @Override
        public MemInfo mapRow(ResultSet rs, int i) throws SQLException {
            MemInfo mem = new MemInfo();
            mem.setId(rs.getInt("id"));
            mem.setInfoTime(rs.getString("info_time"));
            mem.setMemUsage(rs.getFloat("memUsage"));
            mem.setSwapUsage(rs.getFloat("swapUsage"));
            return mem;
        }
    };

    /**
     * 采集磁盘数据
     */
    public List<Map<String, Object>> captureIODatas(Date start, Date end, String ip) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            String startDate = sdf.format(start);
            String endDate = sdf.format(end);
            List<Map<String, Object>> ioInfoList = null;
            // Unlike the other queries, this one lists its columns and uses DISTINCT. Because id
            // is not selected, rows that match in time, device, read, write and ip collapse into
            // one map. The backticks quote read and write as identifiers in MySQL syntax.
            ioInfoList = jdbcTemplate.queryForList("select distinct info_time,device,`read`,`write`,ip from IO_INFO  where INFO_TIME>=? AND INFO_TIME<=? AND IP=?", new Object[]{startDate, endDate, ip});
            return ioInfoList;
        } catch (Throwable t) {
            logger.warn("captureIODatas error,sql: {} ,msg: {}", new Object[]{"select * from IO_INFO where INFO_TIME>=" + start + " AND INFO_TIME<=" + end, t.getMessage()});
        }
        return null;
    }

    /**
     * Reads the read and write columns as floats, alongside the device name. Like the other
     * mappers, it expects an id column in the result set, or getInt throws SQLException.
     */
    private RowMapper<IOInfo> ioInfoRowMapper = new RowMapper<IOInfo>() {
        @Override
        public IOInfo mapRow(ResultSet rs, int i) throws SQLException {
            IOInfo io = new IOInfo();
            io.setId(rs.getInt("id"));
            io.setInfoTime(rs.getString("info_time"));
            io.setDevice(rs.getString("device"));
            io.setRead(rs.getFloat("read"));
            io.setWrite(rs.getFloat("write"));

            return io;
        }
    };

    /**
     * 采集文件句柄
     */
    public List<Map<String, Object>> captureFileDatas(Date start, Date end, String ip) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            String startDate = sdf.format(start);
            String endDate = sdf.format(end);
            List<Map<String, Object>> fileInfoList = null;
            // Follows the same range-and-IP pattern over FILEHANDLER_INFO. Because it uses SELECT
            // *, each map carries every column the table has, keyed by column label.
            fileInfoList = jdbcTemplate.queryForList("select * from FILEHANDLER_INFO   where INFO_TIME>=? AND INFO_TIME<=? AND IP=?", new Object[]{startDate, endDate, ip});
            return fileInfoList;
        } catch (Throwable t) {
            logger.warn("captureFileDatas error,sql: {} ,msg: {}", new Object[]{"select * from FILEHANDLER_INFO where INFO_TIME>=" + start + " AND INFO_TIME<=" + end, t.getMessage()});
        }
        return null;
    }

    /**
     * Builds FileInfo from the id, info_time, max and cur columns, with max and cur read as ints.
     */
    private RowMapper<FileInfo> fileInfoRowMapper = new RowMapper<FileInfo>() {
        @Override
        public FileInfo mapRow(ResultSet rs, int i) throws SQLException {
            FileInfo file = new FileInfo();
            file.setId(rs.getInt("id"));
            file.setInfoTime(rs.getString("info_time"));
            file.setMax(rs.getInt("max"));
            file.setCur(rs.getInt("cur"));
            return file;
        }
    };

    /**
     * 采集端口数数据
     */
    public List<Map<String, Object>> capturePortDatas(Date start, Date end, String ip) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            String startDate = sdf.format(start);
            String endDate = sdf.format(end);
            List<Map<String, Object>> portInfoList = null;
            portInfoList = jdbcTemplate.queryForList("select * from PORT_INFO  where INFO_TIME>=? AND INFO_TIME<=? AND IP=?", new Object[]{startDate, endDate, ip});
            return portInfoList;
        } catch (Throwable t) {
            logger.warn("capturePortDatas error,sql: {} ,msg: {}", new Object[]{"select * from PORT_INFO where INFO_TIME>=" + start + " AND INFO_TIME<=" + end, t.getMessage()});
        }
        return null;
    }

    /**
     * A single-count mapper that reads ports as an int, plus id and info_time.
     */
    private RowMapper<PortInfo> portInfoRowMapper = new RowMapper<PortInfo>() {
        @Override
        public PortInfo mapRow(ResultSet rs, int i) throws SQLException {
            PortInfo port = new PortInfo();
            port.setId(rs.getInt("id"));
            port.setInfoTime(rs.getString("info_time"));
            port.setPorts(rs.getInt("ports"));
            return port;
        }
    };

    /**
     * 采集用户数据
     */
    public List<Map<String, Object>> captureUserDatas(Date start, Date end, String ip) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            String startDate = sdf.format(start);
            String endDate = sdf.format(end);
            List<Map<String, Object>> userInfoList = null;
            userInfoList = jdbcTemplate.queryForList("select * from USER_INFO   where INFO_TIME>=? AND INFO_TIME<=? AND IP=?", new Object[]{startDate, endDate, ip});
            return userInfoList;
        } catch (Throwable t) {
            logger.warn("capturePortDatas error,sql: {} ,msg: {}", new Object[]{"select * from USER_INFO  where INFO_TIME>=" + start + " AND INFO_TIME<=" + end, t.getMessage()});
        }
        return null;
    }

    /**
     * Maps id, info_time and the users count into UserInfo. The thread and port mappers follow the
     * same three-column shape.
     */
    private RowMapper<UserInfo> userRowMapper = new RowMapper<UserInfo>() {
        @Override
        public UserInfo mapRow(ResultSet rs, int i) throws SQLException {
            UserInfo user = new UserInfo();
            user.setId(rs.getInt("id"));
            user.setInfoTime(rs.getString("info_time"));
            user.setUsers(rs.getInt("users"));
            return user;
        }
    };

    /**
     * 采集线程数
     */
    public List<Map<String, Object>> captureThreadDatas(Date start, Date end, String ip) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            String startDate = sdf.format(start);
            String endDate = sdf.format(end);
            List<Map<String, Object>> threadInfoList = null;
            // Same inclusive range and IP filter over THREAD_INFO, returning every column of each
            // matching row.
            threadInfoList = jdbcTemplate.queryForList("select * from THREAD_INFO where INFO_TIME>=? AND INFO_TIME<=? AND IP=?", new Object[]{startDate, endDate, ip});
            return threadInfoList;
        } catch (Throwable t) {
            logger.warn("capturePortDatas error,sql: {} ,msg: {}", new Object[]{"select * from THREAD_INFO  where INFO_TIME>=" + start + " AND INFO_TIME<=" + end, t.getMessage()});
        }
        return null;
    }

    private RowMapper<ThreadInfo> threadInfoRowMapper = new RowMapper<ThreadInfo>() {
        @Override
        public ThreadInfo mapRow(ResultSet rs, int i) throws SQLException {
            ThreadInfo thread = new ThreadInfo();
            thread.setId(rs.getInt("id"));
            thread.setInfoTime(rs.getString("info_time"));
            thread.setThreads(rs.getInt("threads"));
            return thread;
        }
    };

    /**
     * 采集网络数据
     */
    public List<Map<String, Object>> captureNetDatas(Date start, Date end, String ip) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            String startDate = sdf.format(start);
            String endDate = sdf.format(end);
            List<Map<String, Object>> netInfoList = null;
            netInfoList = jdbcTemplate.queryForList("select * from NET_INFO  where INFO_TIME>=? AND INFO_TIME<=? AND IP=?", new Object[]{startDate, endDate, ip});
            return netInfoList;
        } catch (Throwable t) {
            logger.warn("capturePortDatas error,sql: {} ,msg: {}", new Object[]{"select * from NET_INFO  where INFO_TIME>=" + start + " AND INFO_TIME<=" + end, t.getMessage()});
        }
        return null;
    }

    /**
     * Fills NetInfo with the interface string from ifface and the rxkb and txkb columns read as
     * floats.
     */
    private RowMapper<NetInfo> netInfoRowMapper = new RowMapper<NetInfo>() {
        @Override
        public NetInfo mapRow(ResultSet rs, int i) throws SQLException {
            NetInfo net = new NetInfo();
            net.setId(rs.getInt("id"));
            net.setInfoTime(rs.getString("info_time"));
            net.setIfFace(rs.getString("ifface"));
            net.setRxKB(rs.getFloat("rxkb"));
            net.setTxKB(rs.getFloat("txkb"));
            return net;
        }
    };

    /**
     * 采集负载
     */
    public List<Map<String, Object>> captureLoadAvgDatas(Date start, Date end, String ip) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            String startDate = sdf.format(start);
            String endDate = sdf.format(end);
            List<Map<String, Object>> loadAvgInfoList = null;
            // Same inclusive range over LOADAVG_INFO. This method returns raw maps, while
            // getLoadAvgNow below returns typed LoadAvgInfo objects.
            loadAvgInfoList = jdbcTemplate.queryForList("select * from LOADAVG_INFO  where INFO_TIME>=? AND INFO_TIME<=? AND IP=?", new Object[]{startDate, endDate, ip});
            return loadAvgInfoList;
        } catch (Throwable t) {
            logger.warn("capturePortDatas error,sql: {} ,msg: {}", new Object[]{"select * from LOADAVG_INFO   where INFO_TIME>=" + start + " AND INFO_TIME<=" + end, t.getMessage()});
        }
        return null;
    }

    /**
     * 获取最新的负载信息
     */
    public List<LoadAvgInfo> getLoadAvgNow(Map<String, Object> requestBody) {
        // The derived table l2 holds, for each IP, its largest INFO_TIME, and joining back on both
        // IP and INFO_TIME keeps only the newest sample per IP. If one IP has two rows with that
        // same latest time, both are returned. No time range or IP filter applies here, and there
        // is no try/catch, so database errors reach the caller instead of becoming null.
        List<LoadAvgInfo> queryForList = jdbcTemplate.query("select l1.* from "
                + "(SELECT max(INFO_TIME) INFO_TIME,IP FROM LOADAVG_INFO group by IP) l2 inner join LOADAVG_INFO l1 on l2.IP = l1.IP and l2.INFO_TIME= l1.INFO_TIME", loadAvgInfoRowMapper);
        return queryForList;
    }

    /**
     * Used by getLoadAvgNow. It reads loadAvg1, loadAvg5 and loadAvg15 as floats, and ACTIVE,
     * total and lastpid as ints.
     */
    private RowMapper<LoadAvgInfo> loadAvgInfoRowMapper = new RowMapper<LoadAvgInfo>() {
        @Override
        public LoadAvgInfo mapRow(ResultSet rs, int i) throws SQLException {
            LoadAvgInfo loadAvg = new LoadAvgInfo();
            loadAvg.setId(rs.getInt("id"));
            loadAvg.setInfoTime(rs.getString("info_time"));
            loadAvg.setLoadAvg1(rs.getFloat("loadAvg1"));
            loadAvg.setLoadAvg5(rs.getFloat("loadAvg5"));
            loadAvg.setLoadAvg15(rs.getFloat("loadAvg15"));
            loadAvg.setActive(rs.getInt("ACTIVE"));
            loadAvg.setTotal(rs.getInt("total"));
            loadAvg.setLastPid(rs.getInt("lastpid"));
            return loadAvg;
        }
    };

    /**
     * Static, so it is initialized with the class, before any instance exists or any catch block
     * logs through it.
     */
    private final static Logger logger = Logger.getLogger(ServerHelper.class);

    /**
     * Resolved once, when the singleton is constructed, so the Spring context must be able to
     * supply a JdbcTemplate bean by the first getInstance call. Every query method reuses this one
     * template.
     */
    private final JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Private so that instances come only from the holder below.
     */
    private ServerHelper() {
    }

    /**
     * The JVM initializes this nested class on its first access from getInstance, so the singleton
     * and its JdbcTemplate lookup happen lazily and only once.
     */
    private static class ServerHelperHolder {
        private static final ServerHelper serverHelper = new ServerHelper();
    }


    /**
     * Every call returns the same instance, and the first call triggers its construction.
     */
    public static ServerHelper getInstance() {
        return ServerHelperHolder.serverHelper;
    }

    /**
     * 查询cpu详细信息
     */
    public List<Map<String, Object>> captureCpuDetailDatas(Date start, Date end, String ip) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            String startDate = sdf.format(start);
            String endDate = sdf.format(end);
            List<Map<String, Object>> cpuDetailInfoList = null;
            // Returns only the listed CPU columns, in ascending INFO_TIME order, so callers can
            // treat the list as a time series for one IP. ID is not selected here, unlike in the
            // all-IP overload.
            cpuDetailInfoList = jdbcTemplate.queryForList("select INFO_TIME, US, SY, NI, ID_VAL, WA, HI, SI, ST, IP from CPU_DETAIL_INFO where INFO_TIME>=? AND INFO_TIME<=? AND IP=? order by INFO_TIME", new Object[]{startDate, endDate, ip});
            return cpuDetailInfoList;
        } catch (Throwable t) {
            logger.warn("captureCpuDetailDatas error,sql: {} ,msg: {}", new Object[]{"select * from CPU_DETAIL_INFO where INFO_TIME>=" + start + " AND INFO_TIME<=" + end, t.getMessage()});
        }
        return null;
    }

    /**
     * 查询所有IP的cpu详细信息
     */
    public List<Map<String, Object>> captureCpuDetailDatas(Date start, Date end) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            String startDate = sdf.format(start);
            String endDate = sdf.format(end);
            List<Map<String, Object>> cpuDetailInfoList = null;
            // Has no IP filter, so rows from every IP interleave, sorted only by INFO_TIME. Each
            // map includes ID and IP, which lets callers group the rows afterwards.
            cpuDetailInfoList = jdbcTemplate.queryForList("select ID,INFO_TIME, US, SY, NI, ID_VAL, WA, HI, SI, ST, IP from CPU_DETAIL_INFO where INFO_TIME>=? AND INFO_TIME<=? order by INFO_TIME", new Object[]{startDate, endDate});
            return cpuDetailInfoList;
        } catch (Throwable t) {
            logger.warn("captureCpuDetailDatas error,sql: {} ,msg: {}",
                    new Object[]{"select * from CPU_DETAIL_INFO where INFO_TIME>=" + start + " AND INFO_TIME<=" + end, t.getMessage()});
        }
        return null;
    }

    /**
     * 查询服务器句柄数
     */
    public List<Map<String, Object>> captureServerHandleDatas(Date start, Date end, String ip) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            String startDate = sdf.format(start);
            String endDate = sdf.format(end);
            List<Map<String, Object>> serverHandleInfoList = null;
            // Selects current and max handle counts for one IP from server_handle_info, ordered by
            // INFO_TIME ascending.
            serverHandleInfoList = jdbcTemplate.queryForList("select INFO_TIME, CURRENT_HANDLES, MAX_HANDLES, IP from server_handle_info where INFO_TIME>=? AND INFO_TIME<=? AND IP=? order by INFO_TIME", new Object[]{startDate, endDate, ip});
            return serverHandleInfoList;
        } catch (Throwable t) {
            logger.warn("captureServerHandleDatas error,sql: {} ,msg: {}", new Object[]{"select * from server_handle_info where INFO_TIME>=" + start + " AND INFO_TIME<=" + end, t.getMessage()});
        }
        return null;
    }

    /**
     * 查询进程句柄数
     */
    public List<Map<String, Object>> captureProcessHandleDatas(Date start, Date end, String serverId) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            String startDate = sdf.format(start);
            String endDate = sdf.format(end);
            List<Map<String, Object>> processHandleDatas = null;
            // Filters on SERVER_ID instead of IP, so serverId must match that column's stored
            // value. Each row names one process by PID and PROCESS_NAME, so rows for several
            // processes may share one INFO_TIME.
            processHandleDatas = jdbcTemplate.queryForList("select INFO_TIME, SERVER_ID, PID, PROCESS_NAME, CURRENT_HANDLES, MAX_HANDLES, IP from process_handle_info where INFO_TIME>=? AND INFO_TIME<=? AND SERVER_ID=? order by INFO_TIME", new Object[]{startDate, endDate, serverId});
            return processHandleDatas;
        } catch (Throwable t) {
            logger.warn("captureProcessHandleDatas error,sql: {} ,msg: {}",
                    new Object[]{"select * from process_handle_info where INFO_TIME>=" + start + " AND INFO_TIME<=" + end, t.getMessage()});
        }
        return null;
    }
}
