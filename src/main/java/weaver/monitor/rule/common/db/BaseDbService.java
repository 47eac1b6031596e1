package weaver.monitor.rule.common.db;
import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.H2DatabaseHealthChecker;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.mapper.MonitorMenuMapper;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.mapper.SystemAreaMapper;
import weaver.monitor.rule.common.mapper.ThreadPoolInfoMapper;
import weaver.monitor.springSecrity.config.MD5PasswordEncoder;
import weaver.monitor.util.SpringContextUtil;

public class BaseDbService {
    private static final org.slf4j.Logger log = LoggerFactory.getLogger(BaseDbService.class);
    private static final Logger logger = Logger.getLogger(BaseDbService.class);

    /**
     * Field initializers run before the constructor body, so these beans are already looked up
     * when executeInitSql runs. The lookup happens once, when the singleton is built.
     */
    private JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
    private ServerInfoMapper serverInfoMapper = (ServerInfoMapper) SpringContextUtil.getBean(ServerInfoMapper.class);
    private SystemAreaMapper systemAreaMapper = (SystemAreaMapper) SpringContextUtil.getBean(SystemAreaMapper.class);
    private MonitorMenuMapper monitorMenuMapper = (MonitorMenuMapper) SpringContextUtil.getBean(MonitorMenuMapper.class);
    private ThreadPoolInfoMapper threadPoolInfoMapper = (ThreadPoolInfoMapper) SpringContextUtil.getBean(ThreadPoolInfoMapper.class);


    private final File accountFile = new File(RuntimeUtil.getMonitorAppConf(), "account.config");
    private MD5PasswordEncoder md5PasswordEncoder = new MD5PasswordEncoder();
    //国际化属性配置文件地址
    private String MONITOR_I18N_PATH = RuntimeUtil.getMonitorAppConf() + File.separator + "monitor_i18n.properties";

    /**
     * 18 columns match 18 placeholders, and arguments must follow the column order.
     */
    private final String SQL_INSERT_MEMINFO = "INSERT INTO JVM_MEM_INFO (INFO_TIME,SC," +
            "SU, EC, EU, OC, OU, PC, PU, YGC, YGCT, FGC, FGCT, GCT, CTYPE,MC,MU,SERVERID) VALUES " +
            "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Each fragment starts with the comma that separates it from the previous column. There are 34
     * columns (Name, 31 pool fields, INFO_TIME, SERVERID) and 16 + 18 = 34 placeholders. Adding a
     * column means adding one "?" and one argument in the same position.
     */
    private final String SQL_INSERT_DRUIDPOOL = "INSERT INTO e10druidpoolinfo (Name," +
            "ActiveCount  " +
            ",ActivePeak  " +
            ",ActivePeakTime" +
            ",BlobOpenCount  " +
            ",ClobOpenCount  " +
            ",CommitCount  " +
            ",ErrorCount  " +
            ",ExecuteCount  " +
            ",InitialSize  " +
            ",LogicCloseCount  " +
            ",LogicConnectCount  " +
            ",LogicConnectErrorCount  " +
            ",LoginTimeout  " +
            ",MaxActive  " +
            ",MinIdle  " +
            ",NotEmptyWaitCount  " +
            ",NotEmptyWaitMillis  " +
            ",PSCacheAccessCount  " +
            ",PSCacheHitCount  " +
            ",PSCacheMissCount  " +
            ",PhysicalCloseCount  " +
            ",PhysicalConnectCount  " +
            ",PhysicalConnectErrorCount  " +
            ",PoolingCount  " +
            ",PoolingPeak  " +
            ",PoolingPeakTime" +
            ",QueryTimeout  " +
            ",RollbackCount  " +
            ",StartTransactionCount  " +
            ",TransactionQueryTimeout  " +
            ",WaitThreadCount  " +
            ",INFO_TIME,SERVERID" +
            ") VALUES" +
            " " +
            "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
            ",?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private final String SQL_INSERT_ACCESSLOG = "insert into accesslog(collectTime,counts,url,ip,servername) values (?,?,?,?,?)";
    /**
     * Strict "<" keeps rows stamped exactly at the cutoff.
     */
    private final String SQL_CLEAR_ACCESSLOG = "delete from accesslog where collectTime < ?";

    /**
     * Both ends of the time range are inclusive.
     */
    private final String SQL_QUERY_MEMINFO = "select ID,INFO_TIME,SC,SU, EC, EU, OC, OU, PC, PU, YGC, YGCT, FGC, FGCT, GCT, CTYPE from JVM_MEM_INFO WHERE INFO_TIME>=? AND INFO_TIME<=? AND SERVERID=? ORDER BY INFO_TIME";

    /**
     * 15 columns match 15 placeholders.
     */
    private final String SQL_INSERT_EVENT = "INSERT INTO EVENT_INFO (INFO_TIME, CLUSTER_ID, VERSION, EVENT_NAME, RESULT, EVENT_TYPE, EVENT_DESC, SIGNATURE, PROBLEM_GROUP, EVENT_CLIENT_DESC, EVENT_FILE_PATH,IP,SERVERNAME,option_id,EVENT_LEVEL) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * A count of zero tells the caller to insert rather than update.
     */
    private final String SQL_QUERY_COUNT_CONFIG = "SELECT COUNT(1) FROM CLIENT_CONFIG WHERE CONFIG_KEY=?";
    private final String SQL_INSERT_CONFIG = "INSERT INTO CLIENT_CONFIG (CONFIG_KEY, CONFIG_VALUE, CONFIG_TYPE, CONFIG_DESC, CONFIG_STATUS, CREATE_TIME) VALUES (?,?,?,?,?,?)";
    private final String SQL_UPDATE_CONFIG = "UPDATE CLIENT_CONFIG SET CONFIG_VALUE=?,UPDATE_TIME=? WHERE CONFIG_KEY=?";
    /**
     * When a key has more than one row, the highest ID comes first.
     */
    private final String SQL_QUERY_CONFIG = "SELECT CONFIG_VALUE FROM CLIENT_CONFIG WHERE CONFIG_KEY=? ORDER BY ID DESC";

    /**
     * LIMIT 1 returns only the newest row, or nothing when the table is empty.
     */
    private final String SQL_QUERY_LAST_APP_STATUS = "SELECT ID,INFO_TIME,PID,STATUS FROM APP_STATUS ORDER BY INFO_TIME DESC LIMIT 1";
    private final String SQL_INSERT_APP_STATUS = "INSERT INTO APP_STATUS (INFO_TIME, PID, STATUS) VALUES (?,?,?)";
    private final String SQL_UPDATE_LAST_APP_STATUS = "UPDATE APP_STATUS SET UPDATE_TIME=? WHERE ID=?";

    private final String SQL_QUERY_COUNT_CHANGE_APP = "SELECT COUNT(1) FROM APP_STATUS WHERE INFO_TIME>=? AND INFO_TIME<=?";

    private final String SQL_QUERY_APP_STATUS = "SELECT ID,INFO_TIME,PID,STATUS FROM APP_STATUS ORDER BY INFO_TIME DESC";
    /**
     * Only rows for the pool aliased 'ecology' are returned, newest first.
     */
    private final String SQL_QUERY_POOL = "SELECT ID,INFO_TIME,ALIAS,ACTIVE,AVAILABLE,MAX,SERVED,REFUSED,STARTDATE FROM POOL_INFO WHERE INFO_TIME>=? AND INFO_TIME<=? AND ALIAS='ecology' AND IP=? AND SERVERNAME=? ORDER BY INFO_TIME DESC";
    private final String SQL_INSERT_POOL = "INSERT INTO POOL_INFO (INFO_TIME,ALIAS,ACTIVE,AVAILABLE,MAX,SERVED,REFUSED,STARTDATE,IP,SERVERNAME) VALUES (?,?,?,?,?,?,?,?,?,?)";

    private final String SQL_QUERY_MAXCOUNT_CONCURRENT = "SELECT MAX(THREAD_COUNT) FROM CONCURRENT_INFO WHERE INFO_TIME>=? AND INFO_TIME<=? AND SERVERID=?";
    private final String SQL_QUERY_CONCURRENT = "SELECT ID,INFO_TIME,USER_THREAD_COUNT,WEAVER_THREAD_COUNT,IDLE_THREAD_COUNT,DEAC_LOCK_COUNT,THREAD_COUNT FROM CONCURRENT_INFO WHERE INFO_TIME>=? AND INFO_TIME<=? AND SERVERID=? ORDER BY INFO_TIME";

    private final String SQL_QUERY_DBPOOL = "SELECT name,ID,INFO_TIME,ActiveCount,InitialSize,MaxActive FROM e10druidpoolinfo WHERE INFO_TIME>=? AND INFO_TIME<=? AND SERVERID=? ORDER BY INFO_TIME";
    private final String SQL_QUERY_THREADPOOL = "SELECT * FROM thread_pool_info WHERE create_time>=? AND create_time<=? AND server_id=? ORDER BY create_time";
    /**
     * The strict "id >" lets a caller pass the last ID it saw and get only newer rows. Results are
     * ordered by INFO_TIME, not ID.
     */
    private final String SQL_QUERY_CONCURRENT_OVER_ID = "SELECT ID,INFO_TIME,USER_THREAD_COUNT,WEAVER_THREAD_COUNT,IDLE_THREAD_COUNT,DEAC_LOCK_COUNT,THREAD_COUNT FROM CONCURRENT_INFO WHERE id > ? AND SERVERID=? ORDER BY INFO_TIME";
    private final String SQL_INSERT_CONCURRENT = "INSERT INTO CONCURRENT_INFO (INFO_TIME,USER_THREAD_COUNT,WEAVER_THREAD_COUNT,IDLE_THREAD_COUNT,DEAC_LOCK_COUNT,THREAD_COUNT,SERVERID) VALUES (?,?,?,?,?,?,?)";


    /**
     * The dash and space are quoted literals, so output looks like yyyy-MM-dd HH:mm:ss.
     */
    private static final String DATE_FORMAT_PATTERN = "yyyy'-'MM'-'dd' 'HH:mm:ss";
    private static final StringBuffer INSERT_EXP_SB = new StringBuffer();
    private static final StringBuffer QUERY_CURRENT_EXP_SB = new StringBuffer();
    private static final StringBuffer QUERY_EXP_SB = new StringBuffer();

    public static boolean isRestart=false;//判断是否是重启
    private final static String SQL_INSERT_USEREXP;
    private final static String SQL_QUERY_CURRENT_USEREXP;
    private final static String SQL_QUERY_USEREXP;
    // 查询指定日期范围的信息
    private final String SQL_QUERY_USEREXP_CHART = "SELECT ID,INFO_TIME,EXP,EXP_TIME,PSTATUS FROM USER_EXP_INFO WHERE INFO_TIME>=? AND INFO_TIME<=?  and IP=? and SERVERNAME=?  ORDER BY INFO_TIME DESC";

    private final String SQL_QUERY_RESTARTLIST = "select * from restart_info order by ID desc";
    private final String SQL_QUERY_RESTARTLISTBYSERVERID = "SELECT * FROM restart_info where serverId=?";

    private final String SQL_DEL_RESTARTLIST = "DELETE  FROM restart_info WHERE ID=?";
    private final String SQL_INSERT_RESTARTLIST = "INSERT INTO restart_info(date,times,isrepate,state) values(?,?,?,?)";
    private final String SQL_INSERT_RESTARTLIST_SID = "INSERT INTO restart_info(serverId,date,times,isrepate,state) values(?,?,?,?,?)";
    private final String SQL_UPDATESTATE_RESTARTLIST = "UPDATE  restart_info SET state=? WHERE ID=?";
    private final String SQL_UPDATESTATEDATE_RESTARTLIST = "UPDATE  restart_info SET date=?,state=? WHERE ID=?";

    //根据时间查询
    private final String SQL_QUERY_RESTARTBYDATE = "SELECT * FROM restart_info WHERE (date like ? or isrepate=0 ) AND state=1";

    public static final DecimalFormat DECIMAL_FORMAT;

    //h2数据库状态自检
    private static H2DatabaseHealthChecker h2DatabaseHealthChecker;


    /**
     * Private so that instances come only from the holder.
     */
    private BaseDbService() {
        executeInitSql();
        if (!"1".equals(SystemSetting.getProperty("clearDirtyNginxDirWin"))) {
            List<MachineInfo> machineInfoList = MachineInfoManager.getInstance().getEnableMachineInfo();
            if (null != machineInfoList && machineInfoList.size() > 0) {
                for (MachineInfo machineinfo : machineInfoList) {
                    String machineName = machineinfo.getMachineName();
                    String ip = machineinfo.getIp();
                    Map<String, Object> clearDirtyNginxDirparamMap = new HashMap<String, Object>();
                    // Machines whose name contains this text are skipped and get no cleanup
                    // request.
                    if (machineName.contains("运维平台主节点")) {

                    } else {
                        // Calls go one machine after another inside the constructor, so the first
                        // caller of getInstance waits for all of them. The two limits work out to
                        // 600000 and 5000.
                        try {
                            clearDirtyNginxDirparamMap.put("ip", ip);
                            HttpClient.doPostSecurityByIp("clearDirtyNginxDir", "e-monitor-robot-server", ip, clearDirtyNginxDirparamMap, 10 * 60 * 1000, 5 * 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
            // The flag is set even when some machines failed, because each failure is caught per
            // machine. After that the cleanup is never attempted again while the setting reads
            // "1".
            SystemSetting.setProperty("clearDirtyNginxDirWin", "1");
        }

    }

    /**
     * Holder idiom: the JVM builds the instance on the first getInstance call, exactly once and
     * thread-safely. The constructor's database setup and remote calls all run inside that first
     * call.
     */
    private static class BaseDbServiceHolder {
        private static final BaseDbService baseDbService = new BaseDbService();
    }

    public static BaseDbService getInstance() {
        return BaseDbServiceHolder.baseDbService;
    }

}
