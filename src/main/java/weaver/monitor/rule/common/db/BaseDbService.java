package weaver.monitor.rule.common.db;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.Const;
import weaver.monitor.common.PlatformDBType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.H2DatabaseHealthChecker;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.dbmanager.api.EmbeddedDbRestorer;
import weaver.monitor.i18n.cache.LabelComInfo4CN;
import weaver.monitor.i18n.common.CreateLabelJsonThread;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.monitorX.bean.DruidPoolInfo;
import weaver.monitor.monitorX.bean.MemInfo;
import weaver.monitor.rule.common.base.BaseConst;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.MonitorMenu;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.SystenArea;
import weaver.monitor.rule.common.entity.ThreadPoolInfo;
import weaver.monitor.rule.common.mapper.MonitorMenuMapper;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.mapper.SystemAreaMapper;
import weaver.monitor.rule.common.mapper.ThreadPoolInfoMapper;
import weaver.monitor.rule.common.response.DBPoolRes;
import weaver.monitor.rule.common.serverOperation.PoolStatistics;
import weaver.monitor.rule.common.system.SystemInfoService;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.rule.common.util.JarUtils;
import weaver.monitor.springSecrity.config.MD5PasswordEncoder;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.TableFieldCheckUtil;

/**
 * Holds the seed SQL for the monitoring tables: warning options, monitoring datasources, warning
 * ways, operations and after-operations. The method shown only appends SQL text to a list. Nothing
 * in it opens a connection or runs a statement.
 */
/**
 * @description: 初始化数据库
 */
/**
 * Holds the schema bootstrap for the monitor database. The only database access made while
 * building is in the container branch of createTable; every other step is text queued for a later
 * executor.
 */
/**
 * 客户端数据库存取
 *
 */
/**
 * Builds the list of schema statements the monitor database needs at startup. For new container
 * deployments it also deduplicates machine rows directly in the database. Creating an instance
 * requires a Spring context that already holds a JdbcTemplate.
 */
/**
 * Holds the schema statements for the install, merge and configuration-check tables, kept as
 * ordered SQL strings for the caller to run.
 */
public class BaseDbService {
    private static final org.slf4j.Logger log = LoggerFactory.getLogger(BaseDbService.class);
    private static final Logger logger = Logger.getLogger(BaseDbService.class);

    /**
     * Field initializers run before the constructor body, so these beans are already looked up
     * when executeInitSql runs. The lookup happens once, when the singleton is built.
     */
    private JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
    private ServerInfoMapper serverInfoMapper = (ServerInfoMapper) SpringContextUtil.getBean(ServerInfoMapper.class);
    private ThreadPoolInfoMapper threadPoolInfoMapper = (ThreadPoolInfoMapper) SpringContextUtil.getBean(ThreadPoolInfoMapper.class);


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

    private void executeInitSql() {
        //清除用户
        try {
            // Dropping these users applies only to MySQL; any failure, including a user that does
            // not exist, is ignored so startup goes on.
            if (JdbcTemplateUtil.DataBaseName.isMysql()) {
                JdbcTemplate jdbcTemplate_root = new JdbcTemplate(DruidDataSourceManager.getDataSource("com.mysql.cj.jdbc.Driver", "jdbc:mysql://127.0.0.1:3308/sys?useUnicode=true&useSSL=false&characterEncoding=utf8&serverTimezone=Asia/Shanghai", "root", "<db-root-password>"));
                jdbcTemplate_root.execute("drop user dbsync;");
                jdbcTemplate_root.execute("drop user klj;");
            }
        } catch (Exception e1) {
        }
        //判断数据库类型，如果数据库不是oracle或pg，那么直接使用初始化
        Enum type = PlatformDBHelper.getDbType();
        List<String> initSqls = new ArrayList<>();
        // Filled before the branch, so both database families run these install statements.
        serverInstallTables(initSqls,true);
        if(type!= PlatformDBType.ORACLE && type!=PlatformDBType.PG){
            logger.info("初始化数据库");
            createTable(initSqls,jdbcTemplate,false);
            // The statements run in list order, each in its own try, so one failing statement does
            // not stop the rest.
            initSqls.addAll(this.initSqlFile());
            for(String sql:initSqls) {
                try {
                    jdbcTemplate.execute(sql);
                } catch (Exception e1) {
                }
            }
            // A fresh list, so the first batch is not executed a second time.
            initSqls = new ArrayList<>();
            initSqlInformation(initSqls);
            for(String sql:initSqls) {
                try {
                    jdbcTemplate.execute(sql);
                } catch (Exception e1) {
                }
            }
            MonitorSettingManager.getInstance().addSetting(MonitorSettingManager.MonitorSettingsName.H2_CONSOLE_ENABLE,"false");
            // 默认开启cmd
            MonitorSettingManager.getInstance().addSetting(MonitorSettingManager.MonitorSettingsName.CMD_CONSOLE_ENABLE,"true");
            MonitorSettingManager.getInstance().addSetting(MonitorSettingManager.MonitorSettingsName.BASE_DATA_CONSOLE_ENABLE,"true");
            MonitorSettingManager.getInstance().addSetting(MonitorSettingManager.MonitorSettingsName.SYSTEM_SETTING_CONSOLE_ENABLE,"true");
            MonitorSettingManager.getInstance().addSetting(MonitorSettingManager.MonitorSettingsName.CONSOLE_ENABLE,"true");
            MonitorSettingManager.getInstance().addSetting(MonitorSettingManager.MonitorSettingsName.START_BATCH_MAX_NUM,"50");
            logger.info("初始化国际化数据");
            // 判断i18n开关是不是开启状态
            Properties properties=new Properties();
            FileInputStream fileInputStream=null;
            try {
                fileInputStream = new FileInputStream(MONITOR_I18N_PATH);
                properties.load(fileInputStream);
                String multilingual_switch =properties.getProperty("multilingual_switch");
                logger.info("国际化开关值multilingual_switch："+multilingual_switch);
                // Created outside the Runnable so the background thread can capture them.
                LabelComInfo4CN labelComInfo4CN= new LabelComInfo4CN();
                CreateLabelJsonThread createLabelJsonThread=new CreateLabelJsonThread();
                // Only the value "1" runs the script in a background thread and then refreshes the
                // label cache and label JSON files; any other value, or a missing property, runs
                // it synchronously with no refresh.
                if ("1".equals(multilingual_switch)){
                    //开一个子线程 跑国际化数据
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            executeI18nScript();
                            //更新labelbase缓存
                            labelComInfo4CN.removeLabelCache();
                            // 更新label.JSON文件
                            try {
                                createLabelJsonThread.createAllLabelFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();
                }else {
                    executeI18nScript();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fileInputStream!=null){
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            //判断启动的时候数据库备份是否需要恢复
            if (h2DatabaseHealthChecker.isDamageRecoveryMark() ) {
                EmbeddedDbRestorer restorer = new EmbeddedDbRestorer();
                try {
                    restorer.restoreLatest(jdbcTemplate);
                } catch (Exception e1) {
                    throw new RuntimeException(e1);
                }
            }
            logger.info("初始化触发器");
            initMonitorTrigger();
        }else{
            // Oracle and PG get only the install statements plus these; no settings, i18n data or
            // triggers are set up here.
            addExecuteInitSql(initSqls);
            for (String sql : initSqls) {
                try {
                    jdbcTemplate.execute(sql);
                } catch (Throwable t) {
                    logger.error("basedbservice init sql ", t.getMessage());
                }
            }
        }
    }

    /**
     * Every drop and create has its own try, so a missing trigger or a failed create never blocks
     * the next step. Drops come first so each create does not meet an existing trigger.
     */
    private void initMonitorTrigger() {
        //删除触发器
        try {
            serverInfoMapper.deleteUpdateTrigger();
        } catch (Exception e) {
        }
        try {
            serverInfoMapper.deleteUpdateContainerTrigger();
        } catch (Exception e) {
        }
        //创建触发器


        if(!ContainerUtil.isNewContainerDeploy()){
            if(PlatformConfigHelper.isXC()&& JdbcTemplateUtil.DataBaseName.isMysql()){

                try {
                    serverInfoMapper.createUpdateTriggerForXC();
                } catch (Exception e) {
                }

            }else{
                try {
                    serverInfoMapper.createUpdateTrigger();
                } catch (Exception e) {
                }
            }


        }else{
            try {
                serverInfoMapper.createUpdateContainerTrigger();
            } catch (Exception e) {
            }
        }



        // The insert triggers follow the same drop-then-choose order as the update triggers above.
        try {
            serverInfoMapper.deleteInsertTrigger();
        } catch (Exception e) {
        }
        try {
            serverInfoMapper.deleteInsertContainerTrigger();
        } catch (Exception e) {
        }
        //创建触发器
        if(!ContainerUtil.isNewContainerDeploy()){
            if(PlatformConfigHelper.isXC()&& JdbcTemplateUtil.DataBaseName.isMysql()){
                try {
                    serverInfoMapper.createInsertTriggerForXC();
                } catch (Exception e) {
                }
            }else{
                try {
                    serverInfoMapper.createInsertTrigger();
                } catch (Exception e) {
                }
            }

        }else{
            try {
                serverInfoMapper.createInsertContainerTrigger();
            } catch (Exception e) {
            }
        }


        // The server info trigger is always dropped and recreated, whatever the deploy type.
        try {
            serverInfoMapper.dropServerInfoTrigger();
        } catch (Exception e) {
        }
        try {
            serverInfoMapper.createUpdateServerInfoTrigger();
        } catch (Exception e) {
        }
    }

    /**
     * 国际化脚本执行步骤：
     * 直接读取jar包地址去搜索文件路径
     * 跳过已记录执行过的脚本，执行其余脚本
     * 执行完毕后记录脚本名称到i18n_sqlupgradeloginfo
     */
    public void executeI18nScript() {
        logger.info("国际化数据开始");
        String scriptPath = "initDB/" + JdbcTemplateUtil.getDataBaseName().toLowerCase() + "/*.sql";// 只读取当前数据库相关的文件
        // For example, a database name of "MySQL" gives "initDB/mysql/". Entries are matched with
        // contains, so this segment may appear anywhere in the entry path.
        String presentDB = "initDB/" + JdbcTemplateUtil.getDataBaseName().toLowerCase() + "/";
        //按日生成
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        // 读取每一行
        String readline = "";
        //一个字符串缓存
        String sqlstr = "";
        String linepara1 = ";";
        List<String> executedSql = new ArrayList<>();
        // 从表里查询关于已经执行过得脚本名称
        String sql0 = "select distinct scriptname from i18n_sqlupgradeloginfo where delete_type=0";
        try {
            List<Map<String, Object>> haveBeenExecuted = jdbcTemplate.queryForList(sql0);
            for (Map<String, Object> map : haveBeenExecuted) {
                String scname = (String) map.get("scriptname");
                if (scname != null && !"".equals(scname)) {
                    executedSql.add(scname.trim());
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }

        //jar包读取方式读取它下面的文件
        JarFile jarFile;
        try {
            // Takes the text after "file:" and before "!" of the resource URL. For example,
            // "file:/app/lib/x.jar!/pkg/" gives "/app/lib/x.jar". The class is expected to be
            // loaded from a jar.
            jarFile = new JarFile(JarUtils.class.getResource("").getFile().split("file:")[1].split("!")[0]);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Enumeration<JarEntry> entrys = jarFile.entries();// jar文件中所有的文件和文件夹
        scriptPath.substring(0, scriptPath.lastIndexOf("/") + 1);// 路径前缀，结果未使用
        //遍历所有的jarEntry
        while (entrys.hasMoreElements()) {
            JarEntry jar = entrys.nextElement();
            String name = jar.getName();// 这个就是具体的文件名称
            // The skip check uses the full entry name, the same form written to the log below.
            if (!executedSql.contains(name)) {//根据脚本名称判断是否存在已经执行直接过滤
                if (name.endsWith(".sql") && name.contains(presentDB)) {
                    //字符串清空
                    sqlstr = "";
                    boolean excuteRes = true;
                    BufferedReader is = null;
                    try {
                        is = new BufferedReader(new InputStreamReader(JarUtils.class.getClassLoader().getResourceAsStream(name), "UTF-8"));
                    } catch (Exception e) {
                        //文件句柄生成失败，文件读取失败，日志记录
                        excuteRes = false;
                        logger.error(e.getMessage(),e);
                    }
                    try {
                        // A statement ends only on a line that is exactly ";" after trimming. A
                        // semicolon at the end of a text line stays in the statement. Lines
                        // starting with "--" are dropped, and the rest are joined with single
                        // spaces.
                        while ((readline = is.readLine()) != null) {
                            logger.info("启动中，正在初始化i18n国际化脚本，请稍等...");
                            //readline去除前后空格
                            readline = readline.trim();
                            if (readline.equalsIgnoreCase(linepara1)) {
                                if (sqlstr.trim().equals("")) {
                                    continue;
                                } else {
                                    //直接更新数据
                                    try {
                                        // A failing statement is logged and discarded, and the
                                        // file still counts as run.
                                        jdbcTemplate.execute(sqlstr);
                                        sqlstr = "";
                                    } catch (Exception e) {
                                        logger.error("##ExeuteError1.sql##===>File:" + name);
                                        sqlstr = "";
                                    }
                                }
                            } else {
                                if (readline != null) {
                                    //判断注释
                                    if(!readline.startsWith("--")){
                                        sqlstr = sqlstr + " " + readline;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A read error stops this file, but its log row is still written below.
                        logger.error("##ExeuteError2.sql##===>File:" + name);
                    } finally {
                        // 关闭资源文件
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                logger.error(e.getMessage(),e);
                            }
                        }
                    }
                    //最终写入脚本执行成功生成日志
                    String create_time = format.format(date);
                    // excuteRes turns false only when the file cannot be opened. A file whose
                    // statements failed is still logged and is not retried on the next start.
                    if (excuteRes) {
                        String insertLog = "insert into i18n_sqlupgradeloginfo(create_time,delete_type,scriptname) values('" + create_time + "','" + 0 + "','" + name + "')";
                        try {
                            jdbcTemplate.execute(insertLog);
                        } catch (Exception e) {
                            logger.error("##ERROR3##===File:" + name);
                            logger.error(e.getMessage(),e);
                        }
                    }
                }
            }
        }
        logger.info("国际化数据结束");
    }

    /**
     * initSqls must be a non-null, mutable list. Statements are only ever appended, never removed
     * or reordered. Several updates below have an effect only when they run after the insert of
     * the same id, so whatever runs the list must keep its order. The text uses MySQL syntax:
     * backtick-quoted names, CONCAT, multi-row VALUES, and AUTO_INCREMENT and COMMENT in the table
     * definition. Another SQL dialect would reject parts of it.
     */
    private void initSqlInformation(List<String> initSqls) {
        // 服务器负载阈值按CPU核数计算，取不到核数时使用默认值
        String cpuInfoHigh = "'50'";
        String cpuInfoMiddle = "'20'";
        String cpuInfoLow = "'10'";
        // No exception leaves this block, so the rest of the seed list is always built, whether or
        // not the core count could be read.
        try {
            // parseInt reads getCpu() as a decimal int. A null, empty or non-numeric value makes
            // it throw NumberFormatException, which the catch below absorbs, and the three
            // defaults stay in place.
            Integer cpuCount = Integer.parseInt(new SystemInfoService().getSystemInfo().getCpu());
            // A core count of zero or less also keeps the defaults, so thresholds are never '0' or
            // negative.
            if (cpuCount != null && cpuCount > 0) {
                // Thresholds scale as 5x, 3x and 1x the core count. For example, 4 cores gives
                // high '20', middle '12', low '4', and 16 cores gives '80', '48', '16'. The
                // multiplication is plain int arithmetic, so only a count above Integer.MAX_VALUE
                // / 5 would wrap.
                cpuInfoHigh = "'" + (5 * cpuCount) + "'";
                cpuInfoMiddle = "'" + (3 * cpuCount) + "'";
                cpuInfoLow = "'" + cpuCount + "'";
            }
        } catch (Throwable e1) {
            // Catching Throwable also covers Errors raised while building SystemInfoService. Only
            // the stack trace is printed, and the server-load row falls back to '50', '20', '10'.
            e1.printStackTrace();
        }

        // Every warn_center_option insert uses this column order. The high, middle and low
        // thresholds are quoted strings, and the three frequency columns follow as bare numbers.
        // datasource_id names a monitor_datasource id that is inserted further down the list. Here
        // datasource '3' is the pool-usage percentage, so this row warns at 70, 80 and 90 percent.
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('8022acdf-e57c-4f69-918a-23aba8294e39', '应用连接数已使用百分比告警', null, 1, '应用连接数已使用百分比', '1', null,"
                + " '3', 1, '90', '80', '70', 300, 500, 600, '2022-04-21 18:12:21', '2022-06-16 18:13:05', 1);");
        // This is a message-type option. The high column carries the alert text instead of a
        // number, and middle and low are null, so only one level exists for it.
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('fbe78c06-859b-8fce-6269-7dca9f9185be', '用户在运维平台停止服务', null, 1, '用户在运维平台停止服务', '1', null,"
                + " '18', 1, '服务已停止!', null, null, 300, 500, 600, '2023-06-15 11:16:00', '2023-06-15 11:16:02', 1);");
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('faa85548-6200-4438-986d-3e0d7f45085d', '应用总线程数告警', null, 1, '应用总线程数告警', '1', null,"
                + " '2', 1, '1000', '800', '500', 300, 500, 600, '2022-04-21 18:06:56', '2022-06-16 17:51:45', 1);");
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('e5aa16d7-c501-41ec-adcf-9d802653187b', '服务访问状态告警', null, 1, '服务访问状态告警', '2', null, '15', " +
                "1, '服务无法访问!', null, null, 300, 500, 600, '2022-06-30 15:02:17', '2022-06-30 15:02:20', 1);");
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('d59f15ae-3287-4be6-9466-364cc132908f', '服务器登录用户数', null, 1, '服务器登录用户数', '2', null, '10', " +
                "2, '10', '8', '6', 300, 500, 600, '2022-06-06 15:00:03', '2022-06-06 15:00:05', 1);");
        // This is the only statement whose values depend on the running machine. The three
        // threshold strings are concatenated as they stand, with no extra quoting. For 4 cores the
        // VALUES part reads 2, '20', '12', '4', 300, ...
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('ce236e6e-9771-4c2a-907f-c62c5e96f434', '服务器负载', null, 1, '服务器负载', '2', null, '9', " +
                "2, " + cpuInfoHigh + ", " + cpuInfoMiddle + ", " + cpuInfoLow + ", 300, 500, 600, '2022-06-06 14:59:13', '2022-06-06 14:59:15', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('c819b712-97f3-4f57-a4c4-9c2fc3f55fd1', '服务器内存使用率(%)', null, 1, '服务器内存使用率(%)', '2', null, '6', " +
                "2, '95', '92', '90', 300, 500, 600, '2022-06-06 14:56:35', '2022-06-06 14:56:38', 1);");

        // This writes the same 95/92/90 thresholds the insert above uses. A default row (def=1)
        // that already existed before this list ran therefore ends up matching a new one. Rows
        // with def other than 1 keep their own values.
        initSqls.add("update warn_center_option set low='90',middle='92',high='95' where id='c819b712-97f3-4f57-a4c4-9c2fc3f55fd1' and def=1");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('c6ded94c-714b-4732-828e-0fdb80fb441d', 'mysql数据库日志状态', null, 1, 'mysql数据库日志状态', '2', null, '16', " +
                "0, 'mysql 日志没有开启！这可能会导致数据丢失，请及时处理！', null, null, 300, 500, 600, '2022-07-01 15:56:56', '2022-07-01 15:56:59', 1);");

        // This must stay after the insert of c6ded94c. On a fresh table it then overrides that
        // insert's high text and high_frequency, so the final row carries 'Mysql BinLog检测到异常！' and
        // 86400. There is no def filter, so the row is rewritten whatever its def value.
        initSqls.add("update warn_center_option set high_frequency=86400,high='Mysql BinLog检测到异常！' where id='c6ded94c-714b-4732-828e-0fdb80fb441d' ");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('ab437264-f01a-47f4-865c-c8755e00579c', '服务器端口打开数', null, 1, '服务器端口打开数', '2', null, " +
                "'13', 2, '40000', '35000', '30000', 300, 500, 600, '2022-06-06 15:03:35', '2022-06-06 15:03:37', 1);");
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('930af63d-9f32-4381-8508-82459e28b1bc', '服务器磁盘读取速度(kb/s)', null, 1, '服务器磁盘读取速度(kb/s)'," +
                " '1', null, '7', 2, '200000', '150000', '100000', 300, 500, 600, '2022-06-06 14:57:43', '2022-06-06 14:57:46', 1);");
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('0fc991b1-d77d-4e5a-98ab-56c464c9a1de', '服务器磁盘写入速度(kb/s)', null, 1, '服务器磁盘写入速度(kb/s)', '1', null, " +
                "'8', 2, '200000', '150000', '100000', 300, 500, 600, '2022-06-06 14:58:30', '2022-06-06 14:58:33', 1);");
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('6f57ef66-5b9b-1a21-2594-c0fab14400b7', '代理失联告警', null, 1, '代理失联告警', '1', null, '20', 2, '代理失联,请检查！', null, null, 300, 500, 600, '2023-06-15 15:46:11', '2023-06-15 15:46:13', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('52d10070-f406-3469-e55f-cdbe0aa46842', '操作系统杀服务进程告警', null, 1, '操作系统杀服务进程告警', '2', null, '17', 1, '进程被操作系统kill！', null, null, 300, 500, 600, '2023-06-15 00:47:34', '2023-06-15 00:47:35', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('4b25c836-9439-4e73-a782-52085a49f4c6', '服务器网络接收速度(kb/s)', null, 1, '服务器网络接收速度(kb/s)', '1', null, " +
                "'11', 2, '20000', '18000', '17000', 300, 500, 600, '2022-06-06 15:00:58', '2022-06-06 15:01:00', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('4b20d24d-9bd9-4bdf-8e8c-d3d19cd8e90b', '服务器cpu使用率(%)', null, 1, '服务器cpu使用率(%)', '2', null, '5', " +
                "2, '90', '85', '80', 300, 500, 600, '2022-06-06 14:55:50', '2022-06-06 14:55:52', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('3e9c9936-eb94-4f36-92ae-ea369401fd8a', '服务器磁盘空间使用率(%)', null, 1, '服务器磁盘空间使用率(%)', '2', null, '4', " +
                "2, '90', '85', '80', 300, 500, 600, '2022-06-06 00:32:36', '2022-06-06 00:34:53', 1);");

        // This option is seeded with enable 0, unlike its neighbours, so it exists but does not
        // fire until someone turns it on.
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('2e8dfc75-52a7-2926-3367-37df2116d087', '服务异常停止告警', null, 0, '用户未在运维平台操作停止服务，但服务进程已停止', '1', null, '19', 1, '服务异常停止！', null, null, 300, 500, 600, '2023-06-15 14:59:13', '2023-06-15 14:59:15', 1);");

        //GC频繁
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('28bd97ea-8067-46e7-8dfb-694111c1a508', 'JVM-FGC频繁', null, 1, 'JVM-FGC频繁', '1', null, '1', " +
                "1, '5', '4', '3', 300, 500, 600, '2022-04-21 17:44:09', '2022-04-21 17:44:09', 1);");

        //服务核心配置文件发生变动
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('eb883399-a37c-a835-b8d7-d7a2f5a2c50b', '服务核心配置文件发生变动', null, 1, '服务核心配置文件发生变动', '2', null, '22', " +
                "1, ',', null, null, 300, 500, 600, '2023-08-02 10:57:44', '2023-08-02 10:57:46', 1);");

        // The warn_way_id lists such as '2,3,4,5' refer to the warn_center_warn_way ids seeded
        // near the end of the method. Because this insert comes before the CONCAT update further
        // down, its value becomes '2,3,4,5,6' once that update runs.
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('3334b139-143b-4f9e-9875-d11408486227', '数据库表大小告警(GB)', null, 1, '数据库表大小告警(单位:GB)', '2,3,4,5', null, '33',\n" +
                "        0, '100', '70', '50', 300, 500, 600, '2023-12-12 10:41:59', '2023-12-12 10:42:02', 1);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('082c434b-e504-4f84-84fd-7863383e3d85', '周边服务状态异常告警', null, 1, '周边服务状态异常告警', '2,3,4,5', null, '34', 3, '服务状态异常!', null, null, 300, 500, 600, '2023-06-15 11:16:00', '2023-06-15 11:16:02', 1);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('b7a0b475-e7b4-4b8e-a263-5be333426c54', 'nfs挂载告警', null, 1, 'nfs挂载告警', '2,3,4,5', null, '35', 2, 'nfs挂载告警', null, null, 300, 500, 600, '2024-03-15 10:44:11', '2024-03-15 10:44:12', 1)");

        // This sets warn_name, description and high to the same text as the insert, so a row with
        // this id that existed with different texts is brought in line. A new row is left
        // unchanged.
        initSqls.add("update warn_center_option set warn_name='nfs挂载告警',description='nfs挂载告警',high='nfs挂载告警' where id='b7a0b475-e7b4-4b8e-a263-5be333426c54'");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('780a0796-c189-421d-8eca-2e2b64e5220a', '服务进程权限异常', null, 1, '服务进程权限异常', '2,3,4,5', null, '36', 1,\n" +
                "        '服务进程权限异常', null, null, 300, 500, 600, '2024-03-15 10:44:11', '2024-03-15 10:44:12', 1);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('a09a3bbd-d375-baa0-39ff-10251e6291ac', '服务数据库连接状态', null, 1, '服务数据库连接状态', '2,3,4,5', null, '37', 1, '服务数据库无法连接', null, null, 300, 500, 600, '2024-05-08 10:14:30', '2024-05-08 10:14:32', 1);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('feab4add-d381-de13-8e44-17889459927b', '服务器根目录及临时目录磁盘占用', null, 1, '服务器根目录及临时目录磁盘占用', '2,3,4,5', null, '38', 2, '90', null, null, 300, 500, 600, '2024-05-20 15:56:17', '2024-05-20 16:10:25', 1);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('6b2b27a8-c406-747d-74ee-1ba2d974108a', '服务目录文件权限告警', null, 1, '服务所在目录两层目录权限', '2,3,4,5', null, '39', 4, '服务目录权限异常', null, null, 300, 500, 600, '2024-06-24 17:25:32', '2024-06-24 17:25:35', 1);");

        // This row's three frequencies differ from each other (360 / 1000 / 1000) rather than
        // following the common 300 / 500 / 600 pattern. It points at datasource '101', whose class
        // name is rewritten after it is inserted.
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('8a9c98ce-2180-c9c3-fe62-1b7d500a970f', '日志关键字告警', null, 1, '日志关键字告警', '2,3,4,5', null, '101', 1, '日志存在错误信息', null, null, 360, 1000, 1000, '2024-06-29 18:11:37', '2024-06-29 18:11:39', 1)");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('ee259db8-0c4f-2c4e-226b-0e71256fd5f3', 'Oracle数据库表空间使用率(%)', null, 1, 'Oracle数据库表空间使用率(%)', '2,3,4,5',\n" +
                "        null, '201', 0, '95', '92', '90', 86400, 86400, 86400, '2023-12-12 10:41:59', '2023-12-12 10:42:02', 1)");

        // From here on some inserts list the deleted column and set it to 0. Inserts that leave
        // the column out take whatever default the table defines for it.
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('812d0e3e-9e51-4a1d-8710-00075bfb49dc', 'Oracle数据库归档空间使用率(%)', null, 1, 'Oracle数据库归档空间使用率(%)', '2,3,4,5', null, '203', 0, '97', '95', '92', 3600, 3600, 3600, '2023-12-12 10:41:59', '2024-09-10 15:18:02', 1, 0);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('336cb7f9-f8fe-c323-f7fc-008ba1cc9d89', 'SqlServer备份未开启', null, 1, 'SqlServer备份未开启', '2,3,4,5', null, '204', 0, 'SqlServer备份未开启', null, null, 86400, 30, 30, '2024-11-22 10:41:59', '2024-11-22 10:41:59', 1, 0)");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('f8cab4b3-126e-e09c-c308-2b4f012ef3e2', 'SqlServer事务日志大小（单位M）', null, 1, 'SqlServer事务日志大小（单位M）', '2,3,4,5', null, '205', 0, '153600', '133120', '102400', 86400, 86400, 86400, '2024-11-22 10:42:59', '2024-11-22 10:42:59', 1, 0)");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('82a01f58-fbc3-1c57-a6cd-73c079edaecb', '达梦数据库未定时收集统计信息', null, 1, '达梦数据库未定时收集统计信息', '2,3,4,5,6', null, '206', 0,\n" +
                "        '达梦数据库未定时收集统计信息', null, null, 86400, 86400, 86400, '2024-09-12 15:17:35', '2024-09-12 15:17:37', 1, 0)");
        // The description says the threshold is the number of days left. high '10' is therefore
        // the smallest value, and the order runs opposite to the percentage rows: 10 days left is
        // the most severe level and 30 the least.
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('6ba24a82-f029-d99b-ff2e-a28aaf0c9e4d', 'Oracle数据库用户即将过期', null, 1, 'Oracle数据库用户即将过期（阈值为剩余天数）',\n" +
                "        '2,3,4,5', null, '202', 0, '10', '20', '30', 86400, 86400, 86400, '2023-12-12 10:41:59', '2024-09-10 14:29:03',\n" +
                "        1)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('2bf6dbca-8c1b-dbd8-4222-1f7445a43018', 'Nfs挂载目录权限', null, 1, 'Nfs挂载目录权限与服务进程用户权限是否一致',\n" +
                "        '2,3,4,5', null, '41', 1, '权限异常', null, null, 300, 500, 600, '2024-09-12 15:17:35', '2024-09-12 15:17:37',\n" +
                "        1)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('9d82601e-eb9b-4851-dd43-ceb8bc6df9e4', '服务P90-Http平均响应时间告警', null, 1, '服务P90-Http平均响应时间告警',\n" +
                "        '1,2,3,4,5', null, '102', 1,\n" +
                "        '5000', '3500', '3000', 1800, 1800, 1800, '2025-03-13 17:40:29', '2025-03-13 17:40:29', 1, 0)");
        // The match is on the exact string triple high '1000', middle '800', low '700'. Only a row
        // still holding those values is moved to 5000/3500/3000 with all frequencies at 1800. A
        // row whose thresholds were changed to anything else is left as it is. Running the
        // statement twice changes nothing more.
        initSqls.add("update warn_center_option set high='5000',middle='3500',low='3000',high_frequency=1800,middle_frequency=1800,low_frequency=1800 where id='9d82601e-eb9b-4851-dd43-ceb8bc6df9e4' and high='1000' and middle='800' and low='700'");
        // This sets warn_way_id to 1 and the disk write thresholds to the same
        // 200000/150000/100000 the insert uses. The numbers are written unquoted here, while the
        // inserts quote them.
        initSqls.add("update warn_center_option set warn_way_id=1,high=200000,middle=150000,low=100000 where id='0fc991b1-d77d-4e5a-98ab-56c464c9a1de';");
        initSqls.add("update warn_center_option set warn_way_id=1 where id='27f9d371-4641-4b30-b6db-aeb7c9f44175';");
        initSqls.add("update warn_center_option set warn_way_id=1 where id='4b25c836-9439-4e73-a782-52085a49f4c6';");
        initSqls.add("update warn_center_option set warn_way_id=1,high=200000,middle=150000,low=100000 where id='930af63d-9f32-4381-8508-82459e28b1bc';");
        initSqls.add("update warn_center_option set warn_way_id=1 where id='ab437264-f01a-47f4-865c-c8755e00579c';");
        initSqls.add("update warn_center_option set warn_way_id=1 where id='d59f15ae-3287-4be6-9466-364cc132908f';");
        // Matching is by substring, so every warn_way_id containing the character 2 but not 6 gets
        // ',6' appended. For example, '2' becomes '2,6', '1,2' becomes '1,2,6' and '2,3,4,5'
        // becomes '2,3,4,5,6', while '1' and anything already containing 6 are untouched. Each
        // result contains 6, so the statement is idempotent. It only reaches rows that exist when
        // it runs; rows inserted later in this list keep their literal values.
        initSqls.add("UPDATE warn_center_option\n" +
                "SET warn_way_id =\n" +
                "        CASE\n" +
                "            WHEN warn_way_id NOT LIKE '%6%' AND warn_way_id LIKE '%2%' THEN\n" +
                "                CONCAT(warn_way_id, ',6')\n" +
                "            ELSE\n" +
                "                warn_way_id\n" +
                "            END\n" +
                "WHERE warn_way_id NOT LIKE '%6%' AND warn_way_id LIKE '%2%';");
        // This rewrites the FGC option's name and description to the same text the insert uses, so
        // an existing row with other texts is aligned.
        initSqls.add("update warn_center_option set warn_name='JVM-FGC频繁',description='JVM-FGC频繁' where id='28bd97ea-8067-46e7-8dfb-694111c1a508';");
        // This runs after the inserts of 4b25c836, 0fc991b1, 930af63d and d59f15ae, all of which
        // insert with enable 1. The final state of those rows is therefore disabled.
        initSqls.add("update warn_center_option set enable=0 where id='4b25c836-9439-4e73-a782-52085a49f4c6';");
        initSqls.add("update warn_center_option set enable=0 where id='27f9d371-4641-4b30-b6db-aeb7c9f44175';");
        initSqls.add("update warn_center_option set enable=0 where id='0fc991b1-d77d-4e5a-98ab-56c464c9a1de';");
        initSqls.add("update warn_center_option set enable=0 where id='930af63d-9f32-4381-8508-82459e28b1bc';");
        initSqls.add("update warn_center_option set enable=0 where id='d59f15ae-3287-4be6-9466-364cc132908f';");


        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('27f9d371-4641-4b30-b6db-aeb7c9f44175', '服务器网络发送速度(kb/s)', null, 1, '服务器网络发送速度(kb/s)', '1', null, " +
                "'12', 2, '20000', '18000', '17000', 300, 500, 600, '2022-06-06 15:01:45', '2022-06-06 15:01:47', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('1c2e6be1-1cd8-4dc9-a8fc-eda3e45eb530', '服务器时间差告警(s)', null, 1, '服务器时间差告警(s)', '2', null, '14', " +
                "2, '180', '120', '60', 300, 500, 600, '2022-06-30 14:45:09', '2022-06-30 14:45:12', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('fbe78c06-859b-8fce-6269-7dca9f9185be', '用户在运维平台停止服务', null, 1, '用户在运维平台停止服务', '1', null, '18', 1, " +
                "'服务已停止!', null, null, 30, 500, 600, '2023-06-15 11:16:00', '2023-06-16 17:26:55', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('cdfd89c9-3d53-f3a6-d8ca-3ce8b58d0d44', 'JVM内存溢出告警', null, 1, 'JVM内存溢出告警', '2', null, '21', " +
                "1, 'JVM内存溢出!', null, null, 30, 180, 600, '2023-07-13 17:57:00', '2023-07-13 17:57:01', 1);");

        //服务核心配置文件发生变动告警恢复
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('c4ccf13e-9f91-8c8e-e2a9-b6ef99902b27', '服务核心配置文件修改告警恢复', null, 1, '服务核心配置文件修改告警恢复', '1', null, '23', " +
                "1, ',', null, null, 300, 500, 600, '2023-06-15 11:16:00', '2023-06-15 11:16:02', 1);");

        initSqls.add("delete from warn_center_option where id in ('3d93fb08-5116-feb4-20b3-a8d8273ee4eb','a510c3de-3414-c08b-0fda-b952d7f185fd','6e3777bf-f20e-fbed-6550-ceed90e5bd8c')");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('17f2d4f9-7855-1e9a-e666-cff8ae0b8b31', 'RedisQPS', null, 1, 'RedisQPS', '2', null, '30', " +
                "3, '300000', '250000', '200000', 300, 500, 600, '2023-08-28 15:45:21', '2023-08-28 15:45:22', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('1d0a7f6e-3b8b-fbd3-a670-7f4fa5d18eb4', 'RabbitMQ内存百分比(%)', null, 1, 'RabbitMQ内存百分比(%)', '2', null, '27', " +
                "3, '100', '90', '80', 300, 500, 600, '2023-08-28 09:42:49', '2023-08-28 09:42:54', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('483aa654-a865-386a-7005-f4fc2fa47679', 'Mysql线程数', null, 1, 'Mysql线程数', '2', null, '31', " +
                "0, '100', '80', '70', 300, 500, 600, '2023-08-28 17:58:56', '2023-08-28 17:58:58', 1);");

        // category 0 is the value the insert already uses. This brings a pre-existing row with
        // another category to 0.
        initSqls.add("UPDATE warn_center_option SET category = 0 WHERE id='483aa654-a865-386a-7005-f4fc2fa47679'");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('4cc086be-c014-87bc-90d7-0a03c1675998', 'Redis客户端连接数', null, 1, 'Redis客户端连接数', '2', null, '29', " +
                "3, '20000', '18000', '15000', 300, 500, 600, '2023-08-28 15:43:42', '2023-08-28 15:43:44', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('b2dd99dd-0721-e74c-9a18-8816159ea275', 'Redis内存百分比(%)', null, 1, 'Redis内存百分比(%)', '2', null, '28', " +
                "3, '100', '95', '90', 300, 500, 600, '2023-08-28 14:45:36', '2023-08-28 14:45:39', 1);");

        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, " +
                "category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) " +
                "VALUES ('f147cb24-e274-4099-95a0-15632c09f362', 'Nacos-AccessLog被开启', null, 1, 'nacos请求日志(accessLog)被开启，可能导致占用大量磁盘空间', '2', null, '32', " +
                "3, 'nacos请求日志(accessLog)被开启，可能导致占用大量磁盘空间,请及时关闭！', null, null, 10800, 3600, 1800, '2023-11-02 14:02:43', '2023-11-02 14:02:44', 1);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('3334b139-143b-4f9e-9875-d11408486227', '数据库表大小告警(GB)', null, 1, '数据库表大小告警(单位:GB)', '2,3,4,5', null, '33',\n" +
                "        0, '100', '70', '50', 300, 500, 600, '2023-12-12 10:41:59', '2023-12-12 10:42:02', 1);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('082c434b-e504-4f84-84fd-7863383e3d85', '周边服务状态异常告警', null, 1, '周边服务状态异常告警', '2,3,4,5', null, '34', 3, '服务状态异常!', null, null, 300, 500, 600, '2023-06-15 11:16:00', '2023-06-15 11:16:02', 1);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('b7a0b475-e7b4-4b8e-a263-5be333426c54', 'nfs挂载告警', null, 1, 'nfs挂载告警', '2,3,4,5', null, '35', 2, 'nfs挂载告警', null, null, 300, 500, 600, '2024-03-15 10:44:11', '2024-03-15 10:44:12', 1)");

        initSqls.add("update warn_center_option set warn_name='nfs挂载告警',description='nfs挂载告警',high='nfs挂载告警' where id='b7a0b475-e7b4-4b8e-a263-5be333426c54'");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('5312a427-ec17-4569-9470-27bd70f38de4', '服务器编码设置错误', null, 1, '服务器编码设置错误', '2,3,4,5', null, '40', 2, '服务器编码应设置为en_US.UTF-8', null, null, 86400, 500, 600, '2024-04-10 12:00:00', '2024-03-15 12:00:00', 1)");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('a09a3bbd-d375-baa0-39ff-10251e6291ac', '服务数据库连接状态', null, 1, '服务数据库连接状态', '2,3,4,5', null, '37', 1, '服务数据库无法连接', null, null, 300, 500, 600, '2024-05-08 10:14:30', '2024-05-08 10:14:32', 1);");

        // This sets high_frequency to the same 86400 the insert of 5312a427 uses. Here it is
        // written as a quoted string, whereas the insert gives it as a number.
        initSqls.add("UPDATE warn_center_option SET high_frequency = '86400' WHERE id = '5312a427-ec17-4569-9470-27bd70f38de4';");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('780a0796-c189-421d-8eca-2e2b64e5220a', '服务进程权限异常', null, 1, '服务进程权限异常', '2,3,4,5', null, '36', 1,\n" +
                "        '服务进程权限异常', null, null, 300, 500, 600, '2024-03-15 10:44:11', '2024-03-15 10:44:12', 1);");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('feab4add-d381-de13-8e44-17889459927b', '服务器根目录及临时目录磁盘占用', null, 1, '服务器根目录及临时目录磁盘占用', '2,3,4,5', null, '38', 2, '90', null, null, 300, 500, 600, '2024-05-20 15:56:17', '2024-05-20 16:10:25', 1);");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('6b2b27a8-c406-747d-74ee-1ba2d974108a', '服务目录文件权限告警', null, 1, '服务所在目录两层目录权限', '2,3,4,5', null, '39', 4, '服务目录权限异常', null, null, 300, 500, 600, '2024-06-24 17:25:32', '2024-06-24 17:25:35', 1);");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('8a9c98ce-2180-c9c3-fe62-1b7d500a970f', '日志关键字告警', null, 1, '日志关键字告警', '2,3,4,5', null, '101', 1, '日志存在错误信息', null, null, 360, 1000, 1000, '2024-06-29 18:11:37', '2024-06-29 18:11:39', 1)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('ee259db8-0c4f-2c4e-226b-0e71256fd5f3', 'Oracle数据库表空间使用率(%)', null, 1, 'Oracle数据库表空间使用率(%)', '2,3,4,5',\n" +
                "        null, '201', 0, '95', '92', '90', 86400, 86400, 86400, '2023-12-12 10:41:59', '2023-12-12 10:42:02', 1)");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('812d0e3e-9e51-4a1d-8710-00075bfb49dc', 'Oracle数据库归档空间使用率(%)', null, 1, 'Oracle数据库归档空间使用率(%)', '2,3,4,5', null, '203', 0, '97', '95', '92', 3600, 3600, 3600, '2023-12-12 10:41:59', '2024-09-10 15:18:02', 1, 0);");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('336cb7f9-f8fe-c323-f7fc-008ba1cc9d89', 'SqlServer备份未开启', null, 1, 'SqlServer备份未开启', '2,3,4,5', null, '204', 0, 'SqlServer备份未开启', null, null, 86400, 30, 30, '2024-11-22 10:41:59', '2024-11-22 10:41:59', 1, 0)");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('f8cab4b3-126e-e09c-c308-2b4f012ef3e2', 'SqlServer事务日志大小（单位M）', null, 1, 'SqlServer事务日志大小（单位M）', '2,3,4,5', null, '205', 0, '153600', '133120', '102400', 86400, 86400, 86400, '2024-11-22 10:42:59', '2024-11-22 10:42:59', 1, 0)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('82a01f58-fbc3-1c57-a6cd-73c079edaecb', '达梦数据库未定时收集统计信息', null, 1, '达梦数据库未定时收集统计信息', '2,3,4,5,6', null, '206', 0,\n" +
                "        '达梦数据库未定时收集统计信息', null, null, 86400, 86400, 86400, '2024-09-12 15:17:35', '2024-09-12 15:17:37', 1, 0)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('6ba24a82-f029-d99b-ff2e-a28aaf0c9e4d', 'Oracle数据库用户即将过期', null, 1, 'Oracle数据库用户即将过期（阈值为剩余天数）',\n" +
                "        '2,3,4,5', null, '202', 0, '10', '20', '30', 86400, 86400, 86400, '2023-12-12 10:41:59', '2024-09-10 14:29:03',\n" +
                "        1)");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def)\n" +
                "VALUES ('2bf6dbca-8c1b-dbd8-4222-1f7445a43018', 'Nfs挂载目录权限', null, 1, 'Nfs挂载目录权限与服务进程用户权限是否一致',\n" +
                "        '2,3,4,5', null, '41', 1, '权限异常', null, null, 300, 500, 600, '2024-09-12 15:17:35', '2024-09-12 15:17:37',\n" +
                "        1)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable,\n" +
                "                                           description, warn_way_id, rule_id, datasource_id, category, high, middle, low,\n" +
                "                                           high_frequency, middle_frequency, low_frequency, create_time, modify_time, def)\n" +
                "           VALUES ('bc30b475-e7b4-4b8e-a263-5be333426c56', '检查内置容器化数据库', null, 1, '检查是不是使用了内置容器化数据库，如果使用了且不是E10TEST用户，需要告警提醒', '1',\n" +
                "                   null, '42', 0, '检测到应用当前使用的数据库是内置容器化数据库，有宕机风险，建议更换数据库，如有疑问，请联系王明、李华', null, null, 43200, 43200, 43200, '2024-03-15\n" +
                "           10:44:11', '2024-03-15 10:44:12', 1)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('9d82601e-eb9b-4851-dd43-ceb8bc6df9e4', '服务P90-Http平均响应时间告警', null, 1, '服务P90-Http平均响应时间告警',\n" +
                "        '1,2,3,4,5', null, '102', 1,\n" +
                "        '5000', '3500', '3000', 1800, 1800, 1800, '2025-03-13 17:40:29', '2025-03-13 17:40:29', 1, 0)");
        initSqls.add("update warn_center_option set high='5000',middle='3500',low='3000',high_frequency=1800,middle_frequency=1800,low_frequency=1800 where id='9d82601e-eb9b-4851-dd43-ceb8bc6df9e4' and high='1000' and middle='800' and low='700'");

        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('dfabf9f1-f121-b1d9-1efc-e5dd0e35f9ee', 'RabbitMQ消息堆积量', null, 1,\n" +
                "        'RabbitMQ消息堆积量', '2,3,4,5', null, '43', 3, '200000', '150000', '100000', 300, 500, 600,\n" +
                "        '2024-05-20 15:56:17', '2025-08-12 14:08:18', 1, 0)");
        // category 3 matches the insert above. This moves an existing RabbitMQ backlog row to
        // category 3 as well.
        initSqls.add("update warn_center_option set category=3 where id='dfabf9f1-f121-b1d9-1efc-e5dd0e35f9ee'");
        // The three ES rows that follow are the ones seeded with def 0. Statements filtered on
        // def=1, like the memory threshold update earlier, do not reach them.
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('dc8307c5-7550-e13d-9ccd-09806ecda399', 'ES堆内存使用率', null, 1, 'ES堆内存使用率', '1', null,\n" +
                "        '44', 3, '100', '98', '97', 300, 500, 600, '2024-05-20 15:56:17', '2025-08-12 14:08:18', 0, 0)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('e5c8a872-97cf-b4ec-e5de-17bf0fef6ea3', 'ES读取平均耗时', null, 1, 'ES读取平均耗时', '1', null,\n" +
                "        '45', 3, '100', '80', '60', 300, 500, 600, '2024-05-20 15:56:17', '2025-08-12 14:08:18', 0, 0)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('cdd081ff-c9df-5cdf-1b78-bb16b90e47e9', 'ES写入平均耗时', null, 1, 'ES写入平均耗时', '1', null,\n" +
                "        '46', 3, '100', '80', '60', 300, 500, 600, '2024-05-20 15:56:17', '2025-08-12 14:08:18', 0, 0)");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('8f132b5c-8679-075f-e210-c4dca4b49131', 'ES健康状态', null, 1, 'ES健康状态',\n" +
                "        '2,3,4,5', null, '47', 3, 'ES健康状态异常', null, null, 300, 500, 600, '2024-09-12 15:17:35', '2024-09-12 15:17:37',\n" +
                "        1, 0)");
        // The container status option and its datasource row '49' are each guarded by their own
        // call to ContainerUtil.isNewContainerDeploy(). Both calls must return the same result for
        // this option to have a datasource to point at. When the call returns false, neither row
        // is appended.
        if (ContainerUtil.isNewContainerDeploy()) {
            initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('68260739-7bce-f9a5-ac1e-647f167d21e3', '容器状态异常告警', null, 1, '容器状态异常告警', '2,3,4,5,6', null, '49', 1, '容器状态异常告警', null, null, 300, 500, 600, '2024-09-12 15:17:35', '2025-09-04 15:29:00', 1, 0)");
        }
        // This option points at datasource '48', which reads the raw ActiveCount rather than a
        // percentage. Its thresholds 150/100/80 are connection counts, not percent.
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id,\n" +
                "                                          datasource_id, category, high, middle, low, high_frequency, middle_frequency,\n" +
                "                                          low_frequency, create_time, modify_time, def, deleted)\n" +
                "VALUES ('a384c5d7-f07a-917a-c64a-67de0969ec6f', '应用活动连接数告警', null, 1, '应用端数据库活动连接数告警', '1,2,3,4,5,6',\n" +
                "        null, '48', 1, '150', '100', '80', 300, 500, 600, '2026-01-06 18:11:16', '2026-01-06 18:11:16', 1, 0)");
        //二开服务文件告警
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('c175bea5-89fd-489e-848c-a137e5004915', '二开服务文件告警', null, 1, '二开服务文件告警', '1,2', null, '501', 0, '二开服务文件告警', null, null, 10800, 3600, 3600, '2025-07-28 10:44:11', '2025-07-28 10:44:12', 1)");
        // Here all three frequencies are 300, so every level repeats at the same interval.
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('ed60fe48-4869-0f25-a9db-e4c09e19c5bc', 'Mysql数据库磁盘满告警', null, 1, 'Mysql数据库磁盘满告警，通过执行sql判断是否抛出空间满异常进行告警', '1,2,3,4,5,6', null, '207', 0, 'Mysql数据库磁盘满', null, null, 300, 300, 300, '2024-03-15 10:44:11', '2024-03-15 10:44:12', 1, 0)");
        // jvm元空间使用率告警
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('b9acf7ed-0c02-9154-7648-15ba193420fb', '服务JVM元空间使用率告警(%)', null, 1, 'java服务的jvm元空间使用率告警，单位%', '1,2,3,4,5,6', null, '50', 1, '90', '95', '98', 300, 500, 600, '2025-03-13 17:40:29', '2025-03-13 17:40:29', 1, 0)");
        // The filter needs both the option id and the old datasource_id 49, so only the metaspace
        // option is moved to datasource 50. The container status option also holds datasource_id
        // '49' but has a different id, so it keeps pointing at 49. The matching fix for
        // monitor_datasource further down keys on datasource_name for the same reason, so the
        // container_status datasource keeps id 49.
        initSqls.add("update warn_center_option set datasource_id=50 where id='b9acf7ed-0c02-9154-7648-15ba193420fb' and datasource_id=49");
        // CPU IO等待
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, table_name, fields, time_field, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('53', 4, 'cpu_wa', 'monitor_db', 'cpu_detail_info', 'wa', 'INFO_TIME', 'IP', 'CPU IO等待(wa%)', 'CPU IO等待(wa%)', 1, 1, '2026-06-03 10:00:00', '2026-06-03 10:00:00');");
        // These thresholds are 30/20/15 on the wa% value of datasource '53'. Frequencies grow from
        // 300 to 600 to 1200 as severity drops.
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('9d3a5e61-3c7d-4f21-a3b5-7e8f9c01d345', 'CPU IO等待(wa%)', null, 1, 'CPU IO等待(wa%)', '1,2,3,4,5,6', null, '53', 2, '30', '20', '15', 300, 600, 1200, '2026-06-03 10:00:00', '2026-06-03 10:00:00', 1);");
        // This must run after the insert of c175bea5, which is seeded with 10800/3600/3600. On a
        // fresh table all three frequencies end at 43200, and an existing row is moved to 43200
        // too.
        initSqls.add("update warn_center_option set high_frequency='43200', middle_frequency='43200', low_frequency ='43200'  where id = 'c175bea5-89fd-489e-848c-a137e5004915'");

        // 监控项基线数据
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('1', 3, 'e10_jvm_data', 'monitor_db', null, null, null, null, 'JVM_MEM_INFO', 'FGC', 'INFO_TIME', null, null, 'SERVERID', 'JVM内存FGC次数', 'JVM内存FGC次数', 1, 1, '2022-04-21 17:30:23', '2022-04-21 17:30:26');");
        // class_name is the prefix 'rule-WarningRule/' followed by a fully qualified class name.
        // The package part has to match the class's real package exactly as spelled, including the
        // 'dfault' segment.
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('10', 1, 'server_loginCount', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.LoginCountServerWarning', 'machine_id', '服务器登录数', '服务器登录数', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('11', 1, 'server_net_read', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.NetReadServerWarning', 'machine_id', '服务器网络读取速度', '服务器网络读取速度', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('12', 1, 'server_net_write', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.NetWriteServerWarning', 'machine_id', '服务器网络写入速度', '服务器网络写入速度', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('13', 1, 'server_portCount', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.PortCountServerWarning', 'machine_id', '服务器端口打开数', '服务器端口打开数', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('14', 1, 'server_time', null, null, null, null, null, null, 'WrongTime', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.SystemTimeWarning', 'machine_id', '服务器时间', '服务器时间', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('15', 1, 'e10_access', null, null, null, null, null, null, '', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.AppAccessStatusWarning', 'SERVERID', '服务访问状态', '服务访问状态', 2, 1, '2022-06-30 14:59:53', '2022-06-30 14:59:55');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('16', 1, 'database_mysqllog', null, null, null, null, null, null, '', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.MysqlLogWarning', '', 'mysql日志状态', 'mysql日志状态', 2, 1, '2022-06-30 14:59:53', '2022-06-30 14:59:55');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('17', 1, 'system_log_event', 'monitor_db', null, null, null, null, 'system_log_event', null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.SystemKillProcessWarning', 'server_id', '操作系统杀服务进程', '操作系统杀服务进程', 2, 1, '2023-06-15 00:46:00', '2023-06-15 09:36:03');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('18', 1, 'operationlog', 'monitor_db', null, null, null, null, 'operationlog', null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.UserOnMonitorStopServerWarning', 'server_id', '用户在运维平台停止服务', '用户在运维平台停止服务', 2, 1, '2023-06-15 11:13:47', '2023-06-15 11:13:48');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('19', 1, 'appStopStatus', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.AppStopStatusWarning', 'server_id', '服务异常停止', '服务异常停止', 2, 1, '2023-06-15 14:58:24', '2023-06-15 14:58:27');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('2', 4, 'e10_thread', 'monitor_db', null, null, null, null, 'CONCURRENT_INFO', 'WEAVER_THREAD_COUNT', 'INFO_TIME', null, null, 'SERVERID', '应用总线程数', '应用总线程数', 1, 1, '2022-04-21 17:40:29', '2022-04-21 17:40:31');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('20', 1, 'monitoragent', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.MonitorAgentLoseWarning', 'machine_id', '代理状态', '代理状态', 2, 1, '2023-06-15 15:45:31', '2023-06-15 15:45:32');");
        // fields is an expression, not a column. It yields the used share of the pool as a
        // percentage. For example, ActiveCount 40 with MaxActive 50 gives 80, which reaches the
        // middle threshold '80' of option 8022acdf.
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('3', 5, 'e10_DB_pool', 'monitor_db', null, null, null, null, 'e10druidpoolinfo', '100*ActiveCount/MaxActive', 'INFO_TIME', null, null, 'SERVERID', '应用已用连接数百分比', '应用已用数据库连接数百分比', 1, 1, '2022-04-21 18:11:16', '2022-04-21 18:11:19');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('4', 1, 'server_disk', null, null, null, null, null, null, 'disk', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.DiskWarnData', 'machine_id', '服务器磁盘空间', '服务器磁盘空间', 1, 1, '2022-06-06 00:31:24', '2022-06-06 00:31:28');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('5', 1, 'server_cpu', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.CpuServerWarning', 'machine_id', '服务器cpu', '服务器cpu', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('6', 1, 'server_mem', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.MemServerWarning', 'machine_id', '服务器内存', '服务器内存', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('7', 1, 'server_disk_read', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.DiskReadServerWarning', 'machine_id', '服务器磁盘读速度', '服务器磁盘读速度', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('8', 1, 'server_disk_write', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.DiskWriteServerWarning', 'machine_id', '服务器磁盘写速度', '服务器磁盘写速度', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('9', 1, 'server_loadAvg', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.LoadAvgServerWarning', 'machine_id', '服务器负载', '服务器负载', 1, 1, '2022-06-06 01:55:02', '2022-06-06 01:55:05');");

        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('21', 1, 'e10_jvm_oom', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.JvmOOMWarning', 'SERVERID', 'JVM内存溢出', 'JVM内存溢出', 2, 1, '2023-07-13 17:52:41', '2023-07-13 17:52:43');");

        //服务核心配置文件发生变动
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('22', 1, 'core_config_change_log', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.CoreConfigWarning', 'SERVERID', '服务核心配置文件修改日志', '服务核心配置文件修改日志', 3, 1, '2023-08-02 10:48:48', '2023-08-02 10:48:51');");
        //服务核心配置文件发生变动告警恢复
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('23', 1, 'core_config_change_recover', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.CoreConfigWarningRecover', 'SERVERID', '服务核心配置文件修改告警恢复', '服务核心配置文件修改告警恢复', 4, 1, '2023-08-02 10:48:48', '2023-08-02 10:48:51');");
        //停用('24','25','26')数据源
        initSqls.add("update monitor_datasource set enable=0 where id in ('24','25','26')");

        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('27', 1, 'around_server_mq_mem', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.MqMemWarning', 'SERVERID', 'RabbitMQ内存占用', 'RabbitMQ内存占用', 1, 1, '2023-08-28 09:37:54', '2023-08-28 09:37:56');");

        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('28', 1, 'around_server_redis_mem', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.RedisMemWarning', 'SERVERID', 'Mysql内存占用', 'Mysql内存占用', 1, 1, '2023-08-28 14:36:39', '2023-08-28 14:36:42');");

        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('29', 1, 'around_server_redis_client', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.RedisClientWarning', 'SERVERID', 'Redis客户端连接数', 'Redis客户端连接数', 1, 1, '2023-08-28 14:38:52', '2023-08-28 14:38:53');");

        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('30', 1, 'around_server_redis_qps', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.RedisQPSWarning', 'SERVERID', 'RedisQPS', 'RedisQPS', 1, 1, '2023-08-28 14:40:05', '2023-08-28 14:40:06');");

        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('31', 1, 'around_server_mysql_thread', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.MysqlThreadWarning', 'SERVERID', 'Mysql线程数', 'Mysql线程数', 1, 1, '2023-08-28 17:57:01', '2023-08-28 17:57:02');");

        //nacos-access.log
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('32', 1, 'around_server_nacos_access_log', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.NacosAccessLogWarning', 'SERVERID', 'Nacos-AccessLog开启', 'Nacos-AccessLog开启', 2, 1, '2023-11-02 13:58:56', '2023-11-02 13:58:58');");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('33', 1, 'database_table_size', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.DataBaseTableSizeWarning', null, '数据库表大小',\n" +
                "        '数据库表大小', 1, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");

        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('34', 1, 'around_server_status', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.AroundServerStatusWarning', 'SERVERID', '周边服务状态',\n" +
                "        '周边服务状态', 2, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('35', 1, 'server_nfs', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.NfsWarning', 'machine_id', 'Nfs挂载检查', 'Nfs挂载检查', 3, 1, '2024-03-14 15:37:35', '2024-03-14 15:37:36')");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES('40', 1, 'server_charset', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.ServerCharsetWarning','machine_id', '服务器编码检查', '服务器编码检查', 3, 1, '2024-04-10 12:00:00', '2024-04-10 12:00:00')");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('36', 1, 'server_process_permission', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.ServerProcessPermissionsWarning', 'SERVERID',\n" +
                "        '服务进程权限',\n" +
                "        '服务进程权限', 3, 1, '2024-03-14 15:37:35', '2024-03-14 15:37:36');");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('38', 1, 'server_system_disk', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.DiskSystemGenDirWarnData', 'machine_id', '服务器系统磁盘', '服务器系统磁盘', 3, 1, '2024-05-20 15:52:57', '2024-05-20 15:52:59');");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('39', 1, 'server_dir_permission', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.ServerDirPermissionsWarning', 'SERVERID', '服务目录权限', '服务目录权限', 3, 1, '2024-06-24 17:10:52', '2024-06-24 17:10:54');");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('101', 1, 'server_logKeyword', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.secondev.warn.LogKeywordWarning', 'SERVERID', '日志关键字告警', '日志关键字告警', 3, 1, '2024-06-29 18:08:04', '2024-06-29 18:08:08')");
        // This comes right after the insert of '101' and replaces its secondev package with the
        // common.dfault one. A freshly inserted row and a pre-existing one both end up naming the
        // same class.
        initSqls.add("update monitor_datasource set class_name='rule-WarningRule/weaver.monitor.rule.common.dfault.warn.LogKeywordWarning' where id='101'");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('201', 1, 'oracle_tableSpace', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.OracleTableSpaceUsedWarning', null, 'oracle表空间大小',\n" +
                "        'oracle表空间大小', 1, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42')");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('202', 1, 'oracle_userOverTime', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.OracleUserOverTimeWarning', null,\n" +
                "        'oracle数据库用户过期', 'oracle数据库用户过期', 3, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42')");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('203', 1, 'oracle_usedSpace', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.OracleUsedSpaceWarning', null, 'oracle归档空间使用率', 'oracle归档空间使用率', 1, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('204', 1, 'sqlserver_backup', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.SqlServerBackupWarning', null, 'sqlserver数据库备份', 'sqlserver数据库备份', 2, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('205', 1, 'sqlserver_lognum', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.SqlServerLogNumWarning', null, 'sqlserver日志大小', 'sqlserver日志大小', 1, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('206', 1, 'sqlserver_lognum', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.DMLastAnalyzedWarning', null,\n" +
                "        '达梦数据库未定时收集统计信息',\n" +
                "        '达梦数据库未定时收集统计信息', 3, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42')");
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('41', 1, 'server_nfs_dir_permission', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.NfsDirPermissionsWarning', 'SERVERID', 'nfs目录权限',\n" +
                "        'nfs目录权限', 3, 1, '2024-06-24 17:10:52', '2024-06-24 17:10:54')");

        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url,\n" +
                "                                username,\n" +
                "                                password, database_name, table_name, fields, time_field, query_sql, class_name,\n" +
                "                                condition_fields, show_name, description, result_type, enable, create_time,\n" +
                "                                modify_time)\n" +
                "VALUES ('42', 1, 'check_inner_container_mysql', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.CheckInnerContainerMysql',\n" +
                "        null, '内置容器化数据库检查', '检查是不是使用了内置容器化数据库，如果使用了且不是E10TEST用户，需要告警提醒', 3, 1, '2025-03-12 10:00:00',\n" +
                "        '2025-03-12 10:00:00')");

        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('102', 1, 'e10_p90_http', null, null, null, null, null, null, null,\n" +
                "        null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.PnHttpResponseTimeWarning', 'SERVERID', '服务P90-Http平均响应时间', '服务P90-Http平均响应时间', 1, 1, '2025-03-13 17:40:29',\n" +
                "        '2025-03-13 17:40:29')");

        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username,\n" +
                "password, database_name, table_name, fields, time_field, query_sql, class_name,\n" +
                "condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES\n" +
                "('501', 1, 'sec_file_warn', null, null, null, null, null, null, null, null, null,\n" +
                "'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.SecServerFileWarning', null, '二开服务文件告警', '二开服务文件告警', 3, 1, '2025-07-28 15:37:35', '2025-07-28 15:37:36')");

        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('43', 1, 'around_server_mq_message_tital', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.MqMessageTotalWarning', 'SERVERID',\n" +
                "        'RabbitMQ消息堆积量',\n" +
                "        'RabbitMQ消息堆积量', 1, 1, '2023-08-28 09:37:54', '2023-08-28 09:37:56')");

        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('44', 1, 'around_server_es_mem', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.EsMemWarning', 'SERVERID',\n" +
                "        'ES堆内存使用率', 'ES堆内存使用率', 1, 1, '2023-08-28 09:37:54', '2023-08-28 09:37:56')");

        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('45', 1, 'around_server_es_read_time', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.EsReadTimeWarning', 'SERVERID',\n" +
                "        'ES读取平均耗时', 'ES读取平均耗时', 1, 1, '2023-08-28 09:37:54', '2023-08-28 09:37:56')");

        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('46', 1, 'around_server_es_write_time', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.EsWriteTimeWarning', 'SERVERID',\n" +
                "        'ES写入平均耗时', 'ES写入平均耗时', 1, 1, '2023-08-28 09:37:54', '2023-08-28 09:37:56')");

        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('47', 1, 'around_server_es_health', null, null, null, null, null, null, null, null, null,\n" +
                "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.EsHealthWarning', 'SERVERID', 'ES健康状态',\n" +
                "        'ES健康状态', 3, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42')");

        // This uses the same guard as the container status option above. The two rows are appended
        // together or not at all, as long as both calls agree.
        if (ContainerUtil.isNewContainerDeploy()) {
            initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('49', 1, 'container_status', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.ContainerStatusWarning', 'SERVERID', '容器状态异常告警', '容器状态异常告警', 3, 1, '2026-02-13 10:36:40', '2026-02-13 10:36:42')");
        }

        // This reads the same e10druidpoolinfo table as datasource '3' but takes the raw
        // ActiveCount with query_way 6 instead of a percentage expression. Option a384c5d7
        // therefore compares plain counts against it.
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                "VALUES ('48', 6, 'e10_DB_pool_fixed', 'monitor_db', null, null, null, null, 'e10druidpoolinfo', 'ActiveCount',\n" +
                "        'INFO_TIME', null, null, 'SERVERID', '应用活动连接数', '应用活动数据库连接数', 1, 1,\n" +
                "        '2026-01-06 18:11:16', '2026-01-06 18:11:19')");

        //mysql数据库磁盘空间
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('207', 1, 'mysql_diskspace', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.MysqlDiskSpaceWarning', null, 'Mysql数据库磁盘空间满告警', 'Mysql数据库磁盘空间满告警', 3, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42')");

        // jvm元空间使用率告警
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('50', 1, 'e10_jvm_metaspace', 'monitor_db', null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.JvmMetaspaceWarning', 'SERVERID', 'Jvm元空间使用率', 'Jvm元空间使用率', 1, 1, '2026-04-27 08:11:16', '2026-04-27 08:11:19')");
        // jvm元空间使用率告警id修复
        initSqls.add("update monitor_datasource set id=50 where id=49 and datasource_name='e10_jvm_metaspace'");

        // 服务器句柄数和进程句柄使用率
        initSqls.add("INSERT INTO `monitor_datasource` (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('51', 1, 'server_handle', null, null, null, null, null, null, 'avg', null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.ServerHandleWarning', 'machine_id', '服务器句柄数使用率(%)', '服务器句柄数使用率(%)', 1, 1, '2026-06-03 10:00:00', '2026-06-03 10:00:00');");
        // This option is appended after its datasource '51'. Its thresholds are 90/80/70 percent
        // with frequencies 300/600/1200.
        initSqls.add("INSERT INTO `warn_center_option` (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def) VALUES ('9e1d5f35-2f8e-4320-b36e-7a3f9e06b253', '服务器句柄数使用率(%)', null, 1, '服务器句柄数使用率(%)', '1,2,3,4,5,6', null, '51', 2, '90', '80', '70', 300, 600, 1200, '2026-06-03 10:00:00', '2026-06-03 10:00:00', 1);");
        // Datasource '52' and its option on the next line form a pair. The option's datasource_id
        // '52' must match this id.
        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('52', 1, 'process_handle', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.ProcessHandleWarning', 'SERVERID', '进程句柄数使用率(%)', '进程句柄数使用率(%)', 1, 1, '2026-06-03 10:00:00', '2026-06-03 10:00:00');");
        initSqls.add("INSERT INTO warn_center_option (id, warn_name, machine_id, enable, description, warn_way_id, rule_id, datasource_id, category, high, middle, low, high_frequency, middle_frequency, low_frequency, create_time, modify_time, def, deleted) VALUES ('ab7ea38c-50c2-4f1b-a0e4-2c3f8e57e2e1', '进程句柄数使用率(%)', null, 1, '进程句柄数使用率(%)', '1,2,3,4,5,6', null, '52', 1, '90', '80', '70', 300, 600, 1200, '2026-06-03 10:00:00', '2026-06-03 10:00:00', 1, 0);");
        // Ids '1' to '6' here are the values the comma-separated warn_way_id lists above use. For
        // example, '1,2' names the log and WeChat ways, and the CONCAT update appends '6', the
        // webHook way. The VALUES list is positional, so it relies on the table having exactly
        // these seven columns in this order.
        initSqls.add("INSERT INTO `warn_center_warn_way` VALUES ('1', 'log_way', '日志', NULL, '日志', '2022-04-15 16:27:17', '2022-04-15 16:27:19');");
        initSqls.add("INSERT INTO `warn_center_warn_way` VALUES ('2', 'weixin_way', '微信公众号', NULL, '微信公众号', '2022-04-15 16:28:06', '2022-04-15 16:28:08');");
        initSqls.add("INSERT INTO `warn_center_warn_way` VALUES ('3', 'sms_way', '短信', NULL, '短信', '2022-04-15 16:28:06', '2022-04-15 16:28:08');");
        initSqls.add("INSERT INTO `warn_center_warn_way` VALUES ('4', 'im_way', 'IM', NULL, 'IM', '2022-04-15 16:28:06', '2022-04-15 16:28:08');");
        initSqls.add("INSERT INTO `warn_center_warn_way` VALUES ('5', 'email_way', '邮件', NULL, '邮件', '2022-04-15 16:28:06', '2022-04-15 16:28:08');");
        initSqls.add("INSERT INTO `warn_center_warn_way` VALUES ('6', 'webHook_way', 'webHook', NULL, 'webHook', '2022-04-15 16:28:06', '2022-04-15 16:28:08');");

        // These operation rows are positional with four values. They depend on the table's column
        // order, while the upgrade row further down names its columns.
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '一键dump', 'getDump.json', '一键dump');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '修改配置', 'batchModifyConfig.json', '修改配置');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '修改预警规则', 'wc_updateWarnOption.json', '修改预警规则');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '容器化调整服务节点', 'changeDeployment.json', '容器化调整服务节点');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '停止服务', 'stopserver.json', '停止服务');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '停止服务(容器化)', 'stopDeployment.json', '停止服务');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '停止服务(资源中心)', 'rc_stopApp.json', '停止服务');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '创建服务器', 'rc_createServer.json', '创建服务器');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '删除预警', 'wc_deleteWarnOption.json', '删除预警');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '启动服务', 'startserver.json', '启动服务');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '启动服务(容器化)', 'startDeployment.json', '启动服务');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '启动服务(资源中心)', 'rc_startApp.json', '启动服务');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '导入服务器', 'rc_batchReportServer.json', '导入服务器');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '开启预警', 'wc_turnOnWarnOption.json', '开启预警');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '新增定时重启设置', 'restartSave.json', '新增定时重启设置');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '添加预警规则', 'wc_addWarnOption.json', '添加预警规则');");
        initSqls.add("INSERT INTO `operation` VALUES ('server_option', '禁用预警', 'wc_turnOffWarnOption.json', '禁用预警');");
        /*治理-服务升级*/
        initSqls.add("INSERT INTO `operation`  (operation_type, operation_name, operation_url, operation_detail) VALUES ('server_option', '服务升级', 'emonitorUp_autoUpgrade', '服务升级');");
        // 后置告警
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('1', '3e9c9936-eb94-4f36-92ae-ea369401fd8a', '清理日志', '清理日志', 1, 1, 1, 1, null, '2023-11-02 13:41:48', '2023-11-02 13:41:51', 1, 1);");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high," +
                "operation_middle, operation_low, operation_type, operation_class," +
                "create_time, update_time, enable, def) " +
                "VALUES ('2', '3d93fb08-5116-feb4-20b3-a8d8273ee4eb', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2023-11-02 13:41:48'," +
                "'2023-11-02 13:41:51', 1, 1)");
        // option_id points at a warn_center_option id seeded above, here the FGC option 28bd97ea.
        // The row ids are given as strings from '1' upward.
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high," +
                "operation_middle, operation_low, operation_type, operation_class," +
                "create_time, update_time, enable, def) " +
                "VALUES ('3', '28bd97ea-8067-46e7-8dfb-694111c1a508', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2023-11-02 13:41:48'," +
                "'2023-11-02 13:41:51', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high," +
                "operation_middle, operation_low, operation_type, operation_class," +
                "create_time, update_time, enable, def) " +
                "VALUES ('4', '8022acdf-e57c-4f69-918a-23aba8294e39', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2023-11-02 13:41:48'," +
                "'2023-11-02 13:41:51', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high," +
                "operation_middle, operation_low, operation_type, operation_class," +
                "create_time, update_time, enable, def) " +
                "VALUES ('5', 'cdfd89c9-3d53-f3a6-d8ca-3ce8b58d0d44', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2023-11-02 13:41:48'," +
                "'2023-11-02 13:41:51', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high," +
                "operation_middle, operation_low, operation_type, operation_class," +
                "create_time, update_time, enable, def) " +
                "VALUES ('6', 'ce236e6e-9771-4c2a-907f-c62c5e96f434', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2023-11-02 13:41:48'," +
                "'2023-11-02 13:41:51', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high," +
                "operation_middle, operation_low, operation_type, operation_class," +
                "create_time, update_time, enable, def) " +
                "VALUES ('7', 'e5aa16d7-c501-41ec-adcf-9d802653187b', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2023-11-02 13:41:48'," +
                "'2023-11-02 13:41:51', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high," +
                "operation_middle, operation_low, operation_type, operation_class," +
                "create_time, update_time, enable, def) " +
                "VALUES ('8', 'faa85548-6200-4438-986d-3e0d7f45085d', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2023-11-02 13:41:48'," +
                "'2023-11-02 13:41:51', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high," +
                "operation_middle, operation_low, operation_type, operation_class," +
                "create_time, update_time, enable, def) " +
                "VALUES ('10', '4b20d24d-9bd9-4bdf-8e8c-d3d19cd8e90b', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2023-11-02 13:41:48'," +
                "'2023-11-02 13:41:51', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('11', '082c434b-e504-4f84-84fd-7863383e3d85', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2024-10-21 14:52:44', '2024-10-21 14:52:46', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('12', '483aa654-a865-386a-7005-f4fc2fa47679', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2024-10-21 14:53:39', '2024-10-21 14:53:41', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('13', '4cc086be-c014-87bc-90d7-0a03c1675998', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2024-10-21 14:54:46', '2024-10-21 14:54:47', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('14', 'a09a3bbd-d375-baa0-39ff-10251e6291ac', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2024-10-21 14:56:14', '2024-10-21 14:56:16', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('15', 'ab437264-f01a-47f4-865c-c8755e00579c', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2024-10-21 14:56:52', '2024-10-21 14:56:53', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('16', '17f2d4f9-7855-1e9a-e666-cff8ae0b8b31', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2024-10-21 15:31:09', '2024-10-21 15:31:11', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('17', '9d82601e-eb9b-4851-dd43-ceb8bc6df9e4', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2024-10-21 15:31:09', '2024-10-21 15:31:11', 1, 1)");
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('18', 'a384c5d7-f07a-917a-c64a-67de0969ec6f', '输出jstack日志', '输出jstack日志', 1, 1, 1, 3, null, '2024-10-21 15:31:09', '2024-10-21 15:31:11', 1, 1)");
        // Option 4b20d24d already has after-operation '10'. An option can carry several
        // after-operations, each with its own id and operation_type.
        initSqls.add("INSERT INTO warn_center_after_operation (id, option_id, operation_name, operation_description, operation_high, operation_middle, operation_low, operation_type, operation_class, create_time, update_time, enable, def) VALUES ('19', '4b20d24d-9bd9-4bdf-8e8c-d3d19cd8e90b', '输出CpuTop日志', '输出CpuTop日志', 1, 1, 1, 4, null, '2026-05-27 18:03:37', '2026-05-27 18:03:39', 1, 1)");

        // Both white-list rows go in one multi-row VALUES statement with explicit ids 1 and 2.
        initSqls.add("INSERT INTO secondev_check_white (id, file_name) VALUES (1, 'weaver-loom-sdk'),(2,'weaver-emonitor-api')");

        // Both helpers receive the same list. Whatever they append lands after the after-operation
        // seeds and before the settings row and the warn_way_id update below.
        systemViewInit(initSqls);
        userMenuInit(initSqls);

        // The VALUES list is positional with seven values, so it depends on the column order of
        // server_waring_setting.
        initSqls.add("INSERT INTO `server_waring_setting` VALUES (1,0,2,2,0,1,1800);");
        // Only rows whose warn_way_id is exactly '2' are rewritten, giving '2,3,4,5'. Rows the
        // CONCAT update already turned into '2,6' do not match and keep that value. Rows inserted
        // after that update with a plain '2', such as the Redis and RabbitMQ options, are the ones
        // changed here.
        initSqls.add("update warn_center_option set warn_way_id='2,3,4,5' where warn_way_id='2';");
        // This is the last statement in the list. id is AUTO_INCREMENT, so inserts into this table
        // do not supply it. The COMMENT clauses are MySQL syntax stored with the column
        // definitions. Because this is a plain CREATE TABLE, running it against a database that
        // already has config_modify_record raises an error.
        initSqls.add("CREATE TABLE config_modify_record (\n" +
                "  id INTEGER PRIMARY KEY AUTO_INCREMENT COMMENT '主键',\n" +
                "  username VARCHAR(100) COMMENT '数据库用户名',\n" +
                "  ip_port VARCHAR(300) COMMENT '数据库IP:端口(支持IPv6和域名)',\n" +
                "  old_value VARCHAR(500) COMMENT '旧密码',\n" +
                "  new_value VARCHAR(500) COMMENT '新密码',\n" +
                "  create_time DATETIME COMMENT '修改时间'\n" +
                ");");
    }

    /**
     * The mapper is fetched from the Spring context when this object is built, not on first use,
     * so the object has to be created once that context can serve the bean.
     */
    private MonitorMenuMapper monitorMenuMapper = (MonitorMenuMapper) SpringContextUtil.getBean(MonitorMenuMapper.class);
    /**
     * The initial account comes from the file `account.config` in the directory returned by
     * `RuntimeUtil.getMonitorAppConf()`. It is read only when the menu table comes back empty.
     */
    private final File accountFile = new File(RuntimeUtil.getMonitorAppConf(),"account.config");
    /**
     * The encoder is created here with `new` rather than taken from Spring. Stored passwords are
     * whatever `encode` returns for the raw text read from the account file.
     */
    private MD5PasswordEncoder md5PasswordEncoder=new MD5PasswordEncoder();

    /**
     * Appends seed statements to `initSqls` and never executes them. The list must be non-null and
     * modifiable, because at least the statements after the first-run block are always added.
     * Otherwise `add` throws `NullPointerException` or `UnsupportedOperationException`. There are
     * two groups. The full menu tree, the role, its grants and the first user are added only when
     * the menu table holds no rows. The later rows are added on every call.
     */
    private void userMenuInit(List<String> initSqls){

        List<MonitorMenu>  monitorMenus = null;
        try {
            // If the query throws, the exception is swallowed and `monitorMenus` stays null. A
            // failed lookup therefore counts as an empty table, and the whole first-run set is
            // queued.
            monitorMenus =  monitorMenuMapper.selectList(null);
        }catch (Exception e){}
        // Spring's `CollectionUtils.isEmpty` is true for both null and an empty list. That makes
        // this the single switch between a fresh install and an existing one.
        if(CollectionUtils.isEmpty(monitorMenus)){
            // Each menu row uses positional `VALUES` with no column list, so every row must supply
            // the same number of values, in the table's column order. In the last two values, each
            // row carries the id of the row above it and its level. Row 1 has 0 and 0. Rows 2 to
            // 10 point to 1 at level 1. Row 11 points to 3 at level 2, and row 43 points to 21 at
            // level 3. A new row must name a parent id that exists in this list.
            initSqls.add("INSERT INTO `monitor_menu` VALUES (1, '运维平台', '/', '0', 'monitor', 1, NULL, NULL, NULL, 0, NULL, 0, 0);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (2, '首页', '/emonitor/commonUsed', '0', 'commonUsed', 1, '2023-03-30 16:49:50', 1, '2023-03-30 16:49:57', 0, NULL, 1, 1);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (3, '监控中心', '/emonitor/monitorCenter', '0', 'monitorCenter', 1, '2023-03-30 16:49:50', 1, '2023-03-30 16:49:57', 0, NULL, 1, 1);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (4, '安装部署', '/emonitor/installDeploy', '0', 'installDeploy', 1, '2023-03-30 16:49:50', 1, '2023-03-30 16:49:57', 0, NULL, 1, 1);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (5, '升级中心', '/emonitor/upgradeCenter', '0', 'upgradeCenter', 1, '2023-03-30 16:49:50', 1, '2023-03-30 16:49:57', 0, NULL, 1, 1);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (6, '服务启停', '/emonitor/serverManage/serverTrigger', '0', 'maintain', 1, '2023-03-30 16:49:50', 1, '2023-03-30 16:49:57', 0, NULL, 1, 1);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (7, '日常维护', '/emonitor/dailyMaintenance', '0', 'dailyMaintenance', 1, '2023-03-30 16:49:50', 1, '2023-03-30 16:49:57', 0, NULL, 1, 1);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (8, '问题处理平台', '/emonitor/serverManage/E10Dispose', '0', 'handleProblem', 1, '2023-03-30 16:49:50', 1, '2023-03-30 16:49:57', 0, NULL, 1, 1);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (9, '系统', '/system', '0', 'system', 1, '2023-03-30 16:49:50', 1, '2023-03-30 16:49:57', 0, NULL, 1, 1);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (10, '版本', 'version', '0', 'version', 1, '2023-03-30 16:49:50', 1, '2023-03-30 16:49:57', 0, NULL, 1, 1);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (11, '监控大屏', '/emonitor/monitorCenter/dashboard', '0', 'monitorCenter:dashboard', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 3, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (12, '分类监控', '/emonitor/monitorCenter/classify', '0', 'monitorCenter:classify', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 3, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (13, '监控告警', '/emonitor/monitorCenter/alarm', '0', 'monitorCenter:alarm', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 3, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (14, '监控管理', '/emonitor/monitorCenter/manage', '0', 'monitorCenter:manage', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 3, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (15, '机器总览', '/emonitor/installDeploy/overview', '0', 'installDeploy:overview', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 4, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (16, '系统架构', '/emonitor/installDeploy/architecture', '0', 'installDeploy:architecture', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 4, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (17, '服务管理', '/emonitor/installDeploy/serverManage', '0', 'installDeploy:serverManage', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 4, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (18, '系统迁移', '/emonitor/installDeploy/sysMigration', '0', 'installDeploy:sysMigration', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 4, 2);");
            // Id 110 sits with the other children of row 4, even though its number is out of
            // sequence. It is also queued again in the always-run group below, so both copies must
            // be edited together.
            initSqls.add("INSERT INTO `monitor_menu` VALUES (110, 'SAP驱动', '/emonitor/installDeploy/sapActuate', '0', 'installDeploy:sapActuate', 1, '2024-10-30 12:00:00', 1, '2024-10-30 12:00:00', 0, NULL, 4, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (19, '服务升级', '/emonitor/upgradeCenter/home', '0', 'upgradeCenter:home', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 5, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (20, '升级助手', '/emonitor/upgradeCenter/assistant', '0', 'upgradeCenter:assistant', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 5, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (21, '业务服务', '/emonitor/maintain/server', '0', 'maintain:server', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 6, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (22, '周边服务', '/emonitor/maintain/around', '0', 'maintain:around', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 6, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (23, '定时重启', '/emonitor/maintain/autoRestart', '0', 'maintain:autoRestart', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 6, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (24, '授权信息', '/emonitor/dailyMaintenance/license', '0', 'dailyMaintenance:license', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 7, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (25, '日志管理', '/emonitor/dailyMaintenance/logManage', '0', 'dailyMaintenance:logManage', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 7, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (26, '系统&配置', '/emonitor/dailyMaintenance/sysConfig', '0', 'dailyMaintenance:sysConfig', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 7, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (27, '文件管理', '/emonitor/dailyMaintenance/fileManage', '0', 'dailyMaintenance:fileManage', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 7, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (28, 'Api调用工具', '/emonitor/dailyMaintenance/api', '0', 'dailyMaintenance:api', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 7, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (29, '一键体检', '/emonitor/dailyMaintenance/healthCheck', '0', 'dailyMaintenance:healthCheck', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 7, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (30, '代理服务管理', '/emonitor/system/', '0', 'system:proxyManage', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 9, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (31, '主节点管理', '/emonitor/system/', '0', 'system:masterNode', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 9, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (32, '运维日志下载', '/emonitor/system/', '0', 'system:logDownLoad', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 9, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (33, '系统设置', '/emonitor/system/', '0', 'system:config', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 9, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (34, '用户权限管理', '/emonitor/system/', '0', 'system:users', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 9, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (35, '运维平台备份', '/emonitor/system/', '0', 'system:backup', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 9, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (36, '配置管理', '/emonitor/system/configManage', '0', 'system:configManage', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 9, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (37, '集成管理', '/emonitor/system/integrate', '0', 'system:integrate', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 9, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (38, '服务逻辑删除', '/emonitor/system/deleteServer', '0', 'system:deleteServer', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 9, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (39, '运维平台二级路径设置', '/emonitor/system/secondPath', '0', 'system:secondPath', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 9, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (40, '服务器IP变更', '/emonitor/system/ipChange', '0', 'system:ipChange', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 9, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (41, '运维平台操作日志', '/emonitor/system/operationLog', '0', 'system:operationLog', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 9, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (42, '上传文件', '/version/uploadFile', '0', 'version:uploadFile', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 10, 2);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (43, '停止', '/cp/stopserver.json', '0', 'maintain:server:stop', 1, NULL, NULL, NULL, 0, NULL, 21, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (44, '重启', NULL, '0', 'maintain:server:restart', 1, NULL, NULL, NULL, 0, NULL, 21, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (45, '日志下载', NULL, '0', 'maintain:server:download', 1, NULL, NULL, NULL, 0, NULL, 21, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (46, '启动', NULL, '0', 'maintain:server:start', 1, NULL, NULL, NULL, 0, NULL, 21, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (47, '详情', NULL, '0', 'maintain:server:find', 1, NULL, NULL, NULL, 0, NULL, 21, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (48, '停止', '/cp/stopserver.json', '0', 'maintain:around:stop', 1, NULL, NULL, NULL, 0, NULL, 22, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (49, '重启', NULL, '0', 'maintain:around:restart', 1, NULL, NULL, NULL, 0, NULL, 22, 3);");
            // There is no row with id 50, and the grant list below skips 50 as well. The ids in
            // the two lists must match one for one.
            initSqls.add("INSERT INTO `monitor_menu` VALUES (51, '启动', NULL, '0', 'maintain:around:start', 1, NULL, NULL, NULL, 0, NULL, 22, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (52, '详情', NULL, '0', 'maintain:around:find', 1, NULL, NULL, NULL, 0, NULL, 22, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (53, '业务服务', '/emonitor/monitorCenter/classify', '0', 'monitorCenter:classify:business', 1, NULL, NULL, NULL, 0, '展示业务服务相关的指标数据监控', 12, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (54, '周边服务', '/emonitor/monitorCenter/classify', '0', 'monitorCenter:classify:around', 1, NULL, NULL, NULL, 0, '展示周边服务相关的指标数据监控', 12, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (55, '服务器', '/emonitor/monitorCenter/classify', '0', 'monitorCenter:classify:server', 1, NULL, NULL, NULL, 0, '展示服务器相关的指标数据监控', 12, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (56, '数据库', '/emonitor/monitorCenter/classify', '0', 'monitorCenter:classify:dataBase', 1, NULL, NULL, NULL, 0, '展示数据库相关的指标数据监控', 12, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (57, '告警消息', '/emonitor/monitorCenter/alarm', '0', 'monitorCenter:alarm:message', 1, NULL, NULL, NULL, 0, '相关监控告警消息的集合', 13, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (58, '告警事件', '/emonitor/monitorCenter/alarm', '0', 'monitorCenter:alarm:events', 1, NULL, NULL, NULL, 0, '告警事件的集合', 13, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (59, '告警规则', '/emonitor/monitorCenter/alarm', '0', 'monitorCenter:alarm:rules', 1, NULL, NULL, NULL, 0, '包含相关告警开启，禁用，接收人设置等操作', 13, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (60, '服务复制', '/emonitor/installDeploy/serverManage', '0', 'installDeploy:serverManage:copy', 1, NULL, NULL, NULL, 0, '用于扩容已有服务的节点', 17, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (61, '服务拆分', '/emonitor/installDeploy/serverManage', '0', 'installDeploy:serverManage:split', 1, NULL, NULL, NULL, 0, '将现有的组合服务拆分为多个独立服务或组合服务', 17, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (62, '服务合并', '/emonitor/installDeploy/serverManage', '0', 'installDeploy:serverManage:combine', 1, NULL, NULL, NULL, 0, '将现有的多个独立服务或组合服务进行合并', 17, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (63, '全系统服务迁移', '/emonitor/installDeploy/sysMigration', '0', 'installDeploy:sysMigration:move', 1, NULL, NULL, NULL, 0, '目标环境开始按页面提示步骤设置迁移操作，一步步完成迁移', 18, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (64, '全系统迁移导出', '/emonitor/installDeploy/sysMigration', '0', 'installDeploy:sysMigration:export', 1, NULL, NULL, NULL, 0, '打包源环境中间件，E10，周边服务数据', 18, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (65, '日志下载', '/emonitor/dailyMaintenance/logManage', '0', 'dailyMaintenance:logManage:downLoad', 1, NULL, NULL, NULL, 0, '支持下载性能日志及业务日志，支持自定义日志时间范围', 25, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (66, '在线查询', '/emonitor/dailyMaintenance/logManage', '0', 'dailyMaintenance:logManage:online', 1, NULL, NULL, NULL, 0, '支持在线查询业务日志', 25, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (67, '线上排查', '/emonitor/dailyMaintenance/logManage', '0', 'dailyMaintenance:logManage:checkOnline', 1, NULL, NULL, NULL, 0, '提供各种线上排查工具', 25, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (68, '链路日志', '/emonitor/dailyMaintenance/logManage', '0', 'dailyMaintenance:logManage:link', 1, NULL, NULL, NULL, 0, '提供链路日志查询', 25, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (69, '内存Dump', '/emonitor/dailyMaintenance/logManage', '0', 'dailyMaintenance:logManage:dump', 1, NULL, NULL, NULL, 0, '紧急情况下内存Dump', 25, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (70, '日志清理规则', '/emonitor/dailyMaintenance/logManage', '0', 'dailyMaintenance:logManage:rules', 1, NULL, NULL, NULL, 0, '本功能旨在对日志清理策略进行设置，包括设置检查周期、保留天数等', 25, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (71, '系统信息', '/emonitor/dailyMaintenance/sysConfig', '0', 'dailyMaintenance:sysConfig:info', 1, NULL, NULL, NULL, 0, '本功能旨在提供所有可能用到的系统运维相关信息', 26, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (72, '配置管理', '/emonitor/dailyMaintenance/sysConfig', '0', 'dailyMaintenance:sysConfig:configManage', 1, NULL, NULL, NULL, 0, '支持查询、修改各类系统配置，包括nacos配置、全局配置等', 26, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (73, '页面设置', '/emonitor/dailyMaintenance/sysConfig', '0', 'dailyMaintenance:sysConfig:pageSetting', 1, NULL, NULL, NULL, 0, '多级路径相关配置', 26, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (74, '变更查询', '/emonitor/dailyMaintenance/fileManage', '0', 'dailyMaintenance:fileManage:fileSearch', 1, NULL, NULL, NULL, 0, '查看检测到的文件变动信息', 27, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (75, '监控白名单', '/emonitor/dailyMaintenance/fileManage', '0', 'dailyMaintenance:fileManage:fileWhiteList', 1, NULL, NULL, NULL, 0, '设置文件监控白名单，开关文件监控功能', 27, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (76, 'E10服务升级', '/emonitor/upgradeCenter/home', '0', 'upgradeCenter:home:serverUpgrade', 1, NULL, NULL, NULL, 0, 'E10服务升级入口', 19, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (77, '升级预演', '/emonitor/upgradeCenter/home', '0', 'upgradeCenter:home:preServerUpgrade', 1, NULL, NULL, NULL, 0, '升级预演是用升级包预先模拟升级，不影响E10服务正常使用，可提前预判升级错误，提高真实升级时的效率。', 19, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (78, '历史升级', '/emonitor/upgradeCenter/assistant', '0', 'upgradeCenter:assistant:historyUpgrade', 1, NULL, NULL, NULL, 0, '查询升级记录、查看升级日志', 20, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (79, '导出版本', '/emonitor/upgradeCenter/assistant', '0', 'upgradeCenter:assistant:export', 1, NULL, NULL, NULL, 0, '导出所有服务版本、形态用于申请升级包', 20, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (80, '服务版本', '/emonitor/upgradeCenter/assistant', '0', 'upgradeCenter:assistant:version', 1, NULL, NULL, NULL, 0, '查询服务版本、形态', 20, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (81, '备份文件列表', '/emonitor/upgradeCenter/assistant', '0', 'upgradeCenter:assistant:backUpList', 1, NULL, NULL, NULL, 0, '升级过程自动备份的记录', 20, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (82, '比对工具', '/emonitor/upgradeCenter/assistant', '0', 'upgradeCenter:assistant:diff', 1, NULL, NULL, NULL, 0, '校验用户上传版本文件与环境实际版本文件的差异', 20, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (83, '升级jar文件全链路查询', '/emonitor/upgradeCenter/assistant', '0', 'upgradeCenter:assistant:jarSearch', 1, NULL, NULL, NULL, 0, '查询jar包历史升级变动过程', 20, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (84, '配置全链路查询', '/emonitor/upgradeCenter/assistant', '0', 'upgradeCenter:assistant:configSearch', 1, NULL, NULL, NULL, 0, '查询各环节配置修改情况', 20, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (85, '执行脚本记录', '/emonitor/upgradeCenter/assistant', '0', 'upgradeCenter:assistant:executiveScript', 1, NULL, NULL, NULL, 0, '查询升级sql脚本执行记录、详细信息', 20, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (86, 'jar包检查', '/emonitor/upgradeCenter/assistant', '0', 'upgradeCenter:assistant:jarCheck', 1, NULL, NULL, NULL, 0, '检查各个服务中jar包冲突信息、处理jar包冲突', 20, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (87, '服务版本检测', '/emonitor/upgradeCenter/assistant', '0', 'upgradeCenter:assistant:serviceVersionCheck', 1, NULL, NULL, NULL, 0, '查询各个服务的版本信息在运维平台版本记录、服务文件版本记录、服务数据库中版本记录之间的差异', 20, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (88, '升级手册', '/emonitor/upgradeCenter/assistant', '0', 'upgradeCenter:assistant:manual', 1, NULL, NULL, NULL, 0, 'E10升级手册下载', 20, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (89, '基础镜像导入', '/emonitor/upgradeCenter/assistant', '0', 'upgradeCenter:assistant:imageImport', 1, NULL, NULL, NULL, 0, '导入容器环境基础镜像，同时完成Dockerfile处理', 20, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (90, '升级手册', '/emonitor/upgradeCenter/home', '0', 'upgradeCenter:home:manual', 1, NULL, NULL, NULL, 0, 'E10升级手册下载', 19, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (91, '导出版本', '/emonitor/upgradeCenter/home', '0', 'upgradeCenter:home:export', 1, NULL, NULL, NULL, 0, '导出所有服务版本、形态用于申请升级包', 19, 3);");
            initSqls.add("INSERT INTO `monitor_menu` VALUES (92, '服务版本', '/emonitor/upgradeCenter/home', '0', 'upgradeCenter:home:version', 1, NULL, NULL, NULL, 0, '查询服务版本、形态', 19, 3);");
            // Row 93 also appears in the always-run group with the same values. Keep the two
            // copies identical.
            initSqls.add("INSERT INTO `monitor_menu` VALUES (93, 'Https配置管理', '/emonitor/system', '0', 'system:https', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, '输入调用路径可直接访问服务上的接口获取实时结果。', 9, 2);");

            // The seeding creates only role id 3. Every grant below and the user-role link refer
            // to 3, so changing this id means changing all of them.
            initSqls.add(" INSERT INTO `monitor_role`(`id`, `name`, `role_key`, `status`, `del_flag`, `create_by`, `create_time`, `update_by`, `update_time`, `remark`) VALUES (3, '管理员', NULL, '0', 0, NULL, '2023-03-30 16:23:00', NULL, '2023-03-30 16:23:44', NULL); ");

            // Grants to role 3 start at menu 2. The root row 1 gets no grant. Every other menu id
            // inserted above, including 110, has exactly one matching grant here.
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 2); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 3); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 4); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 5); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 6); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 7); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 8); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 9); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 10); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 11); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 12); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 13); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 14); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 15); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 16); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 17); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 18); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 19); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 20); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 21); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 22); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 23); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 24); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 25); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 26); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 27); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 28); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 29); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 30); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 31); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 32); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 33); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 34); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 35); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 36); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 37); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 38); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 39); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 40); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 41); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 42); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 43); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 44); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 45); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 46); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 47); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 48); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 49); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 51); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 52); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 53); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 54); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 55); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 56); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 57); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 58); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 59); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 60); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 61); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 62); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 63); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 64); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 65); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 66); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 67); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 68); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 69); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 70); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 71); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 72); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 73); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 74); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 75); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 76); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 77); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 78); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 79); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 80); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 81); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 82); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 83); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 84); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 85); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 86); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 87); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 88); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 89); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 90); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 91); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 92); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 93); ");
            initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 110); ");


            // Fallback credentials, used when the account file is missing, unreadable or empty.
            String  user = "admin";
            String pass = "admin";
            // Only the first line of the file is read. Anything after it is ignored.
            try (BufferedReader br = new BufferedReader(new FileReader(accountFile.getPath()))) {
                String line;
                // An empty file makes `readLine` return null, and the fallback values stay in
                // place.
                if ((line = br.readLine()) != null) {
                    String lineString = line.replaceAll("\n", "");
                    // The line is split on every `=`, and only the first two pieces are used.
                    // `ops=secret` gives user `ops` and password `secret`. `ops=a=b` gives
                    // password `a`, and the rest is lost. A line with no `=` yields a one-element
                    // array, so `split[1]` throws `ArrayIndexOutOfBoundsException`. That exception
                    // is not an `IOException`, so the catch below does not handle it and it leaves
                    // this method.
                    String[] split = lineString.split("=");
                    user = split[0];
                    pass = split[1];
                }
            }catch (IOException e) {
                e.printStackTrace();
            }

            // `user_name` is always `admin`. The name read from the file goes into `nick_name`,
            // and only the password is passed through the encoder before it is stored. The user id
            // 1 is hard-coded and is linked to role 3 by the next statement.
            initSqls.add(" INSERT INTO `monitor_user`(`id`, `user_name`, `nick_name`, `password`, `status`, `create_time`, `update_time`) VALUES (1, 'admin', '"+user+"', '"+md5PasswordEncoder.encode( pass)+"', '0', '2023-03-30 16:12:06', '2023-04-04 17:40:22'); ");
            initSqls.add(" INSERT INTO `monitor_user_role`(`user_id`, `role_id`) VALUES (1, 3); ");
        }
        // From here on, statements are queued on every call, even when the menu table already
        // holds rows. On an existing install the same ids are sent to the database again each
        // time. Each new menu row is followed by a grant of that id to role 3.
        initSqls.add("INSERT INTO `monitor_menu` VALUES (94, '系统备份', '/emonitor/dailyMaintenance/serverBackUp', '0', 'dailyMaintenance:serverBackUp', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 7, 2);");
        initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 94); ");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 51);");
        // Rows 95 and 96 are children of row 26 at level 3. Their grants follow as a pair, after
        // both menu rows.
        initSqls.add("INSERT INTO `monitor_menu` VALUES (95, '服务器IP变更', '/emonitor/dailyMaintenance/sysConfig', '0', 'dailyMaintenance:sysConfig:modifyIp', 1, NULL, NULL, NULL, 0, '服务器变更ip后，通过此功能可以修改运维平台及应用的相关配置', 26, 3);");
        initSqls.add("INSERT INTO `monitor_menu` VALUES (96, 'E10访问地址变更', '/emonitor/dailyMaintenance/sysConfig', '0', 'dailyMaintenance:sysConfig:modifyAddr', 1, NULL, NULL, NULL, 0, '通过此功能可以修改E10的访问地址', 26, 3);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 95);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 96);");

        // Row 97 hangs under row 17 at level 3, beside the other service-management actions such
        // as copy, split and combine.
        initSqls.add("INSERT INTO `monitor_menu` VALUES (97, '节点迁移', '/emonitor/installDeploy/serverManage', '0', 'installDeploy:serverManage:nodemove', 1, NULL, NULL, NULL, 0, '用于把原来的某个服务有原机器迁移到其他机器上', 17, 3);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 97);");
        // These are the same values as row 93 in the first-run block. On an empty table this row
        // is queued twice in the same list, once in each group.
        initSqls.add("INSERT INTO `monitor_menu` VALUES (93, 'Https配置管理', '/emonitor/system', '0', 'system:https', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, '输入调用路径可直接访问服务上的接口获取实时结果。', 9, 2);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 93);");
        // Row 98 is a level-3 child of row 25. Row 103 shares that parent and carries the same
        // description text.
        initSqls.add("INSERT INTO `monitor_menu` VALUES (98, '时限性设置', '/emonitor/dailyMaintenance/logManage', '0', 'dailyMaintenance:logManage:timeConfig', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, '提供时限性日志功能。', 25, 3);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 98);");
        // Row 99 is a level-2 child of row 7, next to rows 94 and 102, which are also added in
        // this group.
        initSqls.add("INSERT INTO `monitor_menu` VALUES (99, '容器管理', '/emonitor/dailyMaintenance/containerManage', '0', 'dailyMaintenance:containerManage', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 7, 2);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 99);");
        initSqls.add("INSERT INTO `monitor_menu` VALUES (100, '服务器密码管理', '/emonitor/system', '0', 'system:ssh', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, '输入调用路径可直接访问服务上的接口获取实时结果。', 9, 2);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 100);");
        initSqls.add("INSERT INTO `monitor_menu` VALUES (101, '线程池指标', '/emonitor/monitorCenter/classify', '0', 'monitorCenter:classify:threadPool', 1, NULL, NULL, NULL, 0, '展示业务服务线程池相关的指标数据监控', 12, 3);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 101);");
        // Row 102 reuses the path of row 94 but has its own permission key. Its grant is written
        // with the explicit column list. The surrounding grants rely on column order instead.
        initSqls.add("INSERT INTO `monitor_menu` VALUES (102, '系统信息', '/emonitor/dailyMaintenance/serverBackUp', '0', 'dailyMaintenance:sysDetaileInfo', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 7, 2);");
        initSqls.add(" INSERT INTO `monitor_role_menu`(`role_id`, `menu_id`) VALUES (3, 102); ");
        initSqls.add("INSERT INTO `monitor_menu` VALUES (103, 'nginx日志配置', '/emonitor/dailyMaintenance/logManage', '0', 'dailyMaintenance:logManage:ngLog', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, '提供时限性日志功能。', 25, 3);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 103);");
        // Row 104 is a level-2 child of row 9, like most of the system settings rows that follow.
        initSqls.add("INSERT INTO `monitor_menu` VALUES (104, '服务容器内端口修改', '/emonitor/system', '0', 'system:containerPortEdit', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, '仅容器化环境，服务容器内端口变化在此处修改对应运维平台基础数据。', 9, 2);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 104);");
        // Rows 105 and 106 are level-3 actions under rows 21 and 22. They sit next to the stop,
        // restart and start actions from the first-run block.
        initSqls.add("INSERT INTO `monitor_menu` VALUES (105, '历史事件', NULL, '0', 'maintain:server:event', 1, NULL, NULL, NULL, 0, NULL, 21, 3);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 105);");
        initSqls.add("INSERT INTO `monitor_menu` VALUES (106, '历史事件', NULL, '0', 'maintain:around:event', 1, NULL, NULL, NULL, 0, NULL, 22, 3);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 106);");
        // These are the same values as row 110 in the first-run block. On an empty table it is
        // queued twice in the same list.
        initSqls.add("INSERT INTO `monitor_menu` VALUES (110, 'SAP驱动', '/emonitor/installDeploy/sapActuate', '0', 'installDeploy:sapActuate', 1, '2024-10-30 12:00:00', 1, '2024-10-30 12:00:00', 0, NULL, 4, 2);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 110);");
        initSqls.add("INSERT INTO `monitor_menu` VALUES (112, 'profiler工具', '/emonitor/system', '0', 'system:profiler', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 9, 2);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 112);");
        initSqls.add("INSERT INTO `monitor_menu` VALUES (113, 'nginx流量监控', '/emonitor/dailyMaintenance/logManage', '0', 'dailyMaintenance:logManage:ngTrafficStatistics', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, 'nginx流量监控。', 25, 3);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 113);");
        initSqls.add("INSERT INTO `monitor_menu` VALUES (107, 'network限制', '/emonitor/system', '0', 'system:network', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 9, 2);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 107);");
        initSqls.add("INSERT INTO `monitor_menu` VALUES (108, '双因子认证', '/emonitor/system', '0', 'system:totp', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 9, 2);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 108);");
        initSqls.add("INSERT INTO `monitor_menu` VALUES (109, 'Nacos地址修改', '/emonitor/system', '0', 'system:nacos', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 9, 2);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 109);");
        // Row 111 is a level-2 child of row 4. Its id follows 110, the highest id used so far in
        // this group.
        initSqls.add("INSERT INTO `monitor_menu` VALUES (111, '补充安装', '/emonitor/installDeploy/addInstall', '0', 'installDeploy:addInstall', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 4, 2);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 111);");


        // Ids jump from 111 to 220 here. Later rows keep counting upward from 220.
        initSqls.add("INSERT INTO `monitor_menu` VALUES (220, '服务路径更改', '/emonitor/installDeploy/serverManage', '0', 'installDeploy:serverManage:serveicePath', 1, NULL, NULL, NULL, 0, '可以支持更换本机服务的部署路径', 17, 3);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 220);");
        // Row 221 is a level-2 child of row 9, granted to role 3 right below.
        initSqls.add("INSERT INTO `monitor_menu` VALUES (221, '数据库地址修改', '/emonitor/system', '0', 'system:dataInfo', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 9, 2);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 221);");

        // Row 222 is a level-3 child of row 27, next to rows 74 and 75 under the same parent.
        initSqls.add("INSERT INTO `monitor_menu` VALUES (222, '分库管理配置工具', '/emonitor/dailyMaintenance/fileManage', '0', 'dailyMaintenance:fileManage:fileConfig', 1, NULL, NULL, NULL, 0, '分库管理配置工具', 27, 3);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 222);");

        // Row 223 is another level-2 child of row 9.
        initSqls.add("INSERT INTO `monitor_menu` VALUES (223, 'E10服务器地址变更', '/emonitor/system', '0', 'system:serviceAddressChange', 1, '2023-06-18 16:49:54', 1, '2023-06-18 16:49:58', 0, NULL, 9, 2);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 223);");

        // Row 224 has no path, like the other level-3 actions under row 21.
        initSqls.add("INSERT INTO `monitor_menu` VALUES (224, '一键获取线程日志', NULL, '0', 'maintain:server:thread', 1, NULL, NULL, NULL, 0, NULL, 21, 3);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 224);");

        // Row 225 is a level-3 child of row 19, beside rows 76, 77, 90, 91 and 92.
        initSqls.add("INSERT INTO `monitor_menu` VALUES (225, '升级维护公告发布', '/emonitor/upgradeCenter/home', '0', 'upgradeCenter:home:upMaintenanceTools', 1, NULL, NULL, NULL, 0, '升级维护公告发布', 19, 3);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 225);");


        // Row 226 is a level-2 child of row 9.
        initSqls.add("INSERT INTO `monitor_menu` VALUES (226, '环境标签', '/emonitor/system', '0', 'system:tagTitle', 1, '2025-11-11 12:00:00', 1, '2025-11-11 12:00:00', 0, NULL, 9, 2);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 226);");

        // Rows 227 and 228 are level-3 children of row 18. Their permission keys use a prefix that
        // differs from the path of their parent.
        initSqls.add("INSERT INTO `monitor_menu` VALUES (227, '当前环境IP提取', '/emonitor/installDeploy/sysMigration', '0', 'installDeploy:acquireEnvIPShow:export', 1, NULL, NULL, NULL, 0, '检测当前环境nacos配置文件，以及nginx配置文件中存在的IP地址，主要用于查验是否连接了其他环境地址信息', 18, 3);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 227);");

        initSqls.add("INSERT INTO `monitor_menu` VALUES (228, '数据库用户密码修改', '/emonitor/installDeploy/sysMigration', '0', 'installDeploy:acquireEnvIPShow:changePass', 1, NULL, NULL, NULL, 0, '用于更换E10配置文件里关于数据库用户的密码', 18, 3);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 228);");

    }

    /**
     * Looked up from the Spring context when the instance is built, so the context must be ready
     * before construction.
     */
    private SystemAreaMapper systemAreaMapper = (SystemAreaMapper)SpringContextUtil.getBean(SystemAreaMapper.class);

    /**
     * Adds the default system_area rows to the init statements when the table has no rows
     * or cannot be read.
     */
    private void systemViewInit(List<String> initSqls) {
        // Starts as null so that a failing query leaves it null, which the check below treats as
        // an empty table.
        List<SystenArea> systenAreas = null;
        try {
            // A null wrapper puts no condition on the query, so this reads every row.
            systenAreas = systemAreaMapper.selectList(null);
        } catch (Exception e) {
            // a failed query is treated like an empty table
        }
        // isEmpty is true for both null and an empty list. A single existing row skips every
        // insert, so a partly filled table is never topped up.
        if (CollectionUtils.isEmpty(systenAreas)) {
            initSqls.add("INSERT INTO `system_area`( id,`area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 1,'c', NULL,  0, 'single');");
            initSqls.add("INSERT INTO `system_area`( id,`area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 2,'pc', NULL,  0, 'single');");
            initSqls.add("INSERT INTO `system_area`( id,`area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 6,'网关服务', NULL, 0, 'List')");
            initSqls.add("INSERT INTO `system_area`( id,`area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 4,'业务服务区域', 'E10_MICRO',  0, 'List');");
            initSqls.add("INSERT INTO `system_area`( id,`area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 5,'周边服务区域', 'around_server', 0, 'List');");
            initSqls.add("INSERT INTO `system_area`(id, `area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 17,'企业微信/钉钉API接口', NULL, 0, 'List');");
            initSqls.add("INSERT INTO `system_area`(id, `area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 18,'云端消息推送接口', NULL, 0, 'List');");
            initSqls.add("INSERT INTO `system_area`(id, `area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 19,'数据库', NULL, 0, 'List');");
            initSqls.add("INSERT INTO `system_area`(id, `area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 20,'即时通讯', NULL, 0, 'List');");
            initSqls.add("INSERT INTO `system_area`(id, `area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 21,'ELK', 'E10_ELK', 0, 'List');");
        }

    }

	/**
	 * Appends the whole bootstrap script to the caller's list and runs none of it, so the list
	 * must be non-null and mutable, and entries already in it are kept. The script serves a fresh
	 * database and one built by older code alike. That is why a CREATE is usually followed by
	 * ALTERs on the same table: on a fresh database those ALTERs repeat columns the CREATE already
	 * has, and on an older one the CREATE meets an existing table. Either way some statements
	 * fail, so the script only works if one failed statement does not stop the ones after it.
	 * Order still matters within each table's statements.
	 */
	public void createTable(List<String> initSqls, JdbcTemplate jdbcTemplate, boolean byDBTools){
        // m_key is the key, so each key holds one value, and a second insert for the same key
        // fails.
        initSqls.add("create table key_value\n" +
				"(\n" +
				"    m_key varchar(512) not null,\n" +
				"    m_value varchar(512) null,\n" +
				"    constraint key_value_pk\n" +
				"        primary key (m_key)\n" +
				")");
        initSqls.add("create table nfs_setting\n" +
				"(\n" +
				"    id               BIGINT       not null,\n" +
				"    local_path       varchar(225) not null,\n" +
				"    local_machine_id varchar(128) not null,\n" +
				"    nfs_ip           varchar(64)  null,\n" +
				"    nfs_path         varchar(225) null,\n" +
				"    status           int          null,\n" +
				"    auto_mount_status           int          null,\n" +
				"    line_content     varchar(1024)          null,\n" +
				"    create_time      datetime     null,\n" +
				"    update_time      datetime     null,\n" +
				"    enable           int          null,\n" +
				"    constraint nfs_setting_pk\n" +
				"        primary key (id)\n" +
				")");
        // Only succeeds on a table created before these columns existed; the CREATE above already
        // has them. The AFTER clauses fix column positions, and the second ALTER needs
        // auto_mount_status from the first.
        initSqls.add("alter table nfs_setting add auto_mount_status int null after status;");
        initSqls.add("alter table nfs_setting add line_content varchar(1024) null after auto_mount_status;");
        initSqls.add("CREATE TABLE `user_settings` (\n" +
				"  `id` varchar(64) NOT NULL,\n" +
				"  `user_id` varchar(225) NOT NULL,\n" +
				"  `setting_name` varchar(225) NOT NULL,\n" +
				"  `setting_value` varchar(1024) NULL DEFAULT NULL,\n" +
				"  `create_time` datetime NULL DEFAULT NULL,\n" +
				"  `modify_time` datetime NULL DEFAULT NULL,\n" +
				"  `enable` int NOT NULL\n" +
				")\n");
        initSqls.add("CREATE TABLE server_start_time_log\n" +
                "(\n" +
                "    id              bigint,\n" +
                "    server_id        varchar(255),\n" +
                "    start_time       datetime(0) NULL DEFAULT NULL,\n" +
                "    start_finish_time datetime(0) NULL DEFAULT NULL,\n" +
                "    start_runtime    bigint,\n" +
                "    start_state      boolean,\n" +
                "    enable          int,\n" +
                "    create_time     datetime(0) NULL DEFAULT NULL,\n" +
                "    update_time     datetime(0) NULL DEFAULT NULL,\n" +
                "    PRIMARY KEY (id)\n" +
                ");");
        initSqls.add("CREATE TABLE `server_manager_log`  (" +
                "  `id` varchar(50) NOT NULL," +
                "  `server_id` varchar(128) ," +
                "  `server_name` varchar(128) ," +
                "  `server_type` varchar(128) ," +
                "  `machine_id` varchar(128) ," +
                "  `machine_name` varchar(128) ," +
                "  `ip` varchar(128) ," +
                "  `log_name` varchar(225) ," +
                "  `log_path` varchar(225) ," +
                "  `file_name` varchar(225) ," +
                "  `clear_time` varchar(128)  COMMENT '清理时间   格式  HH:mm'," +
                "  `check_cycle` varchar(128)  COMMENT '检查周期   10h   30d'," +
                "  `clear_time_range` varchar(128)  COMMENT '清理时间范围  10h   30d'," +
                "  `next_clear_time` datetime(0) NULL DEFAULT NULL COMMENT '下次清理时间'," +
                "  `bak_field` varchar(128) ," +
                "  `enable` int(0) NULL DEFAULT NULL," +
                "  `create_time` datetime(0) NULL DEFAULT NULL," +
                "  `modify_time` datetime(0) NULL DEFAULT NULL," +
                "  PRIMARY KEY (`id`) " +
                ")");
        // enable is the leading column, so this index only helps queries that filter on enable.
        // Lookups by server_name or log_name alone cannot use it.
        initSqls.add("create index IX_SLM_ESLL on server_manager_log(enable,server_name,log_name,log_path);");
        // 日志清理登记（setDiskInfo）：按服务器记录是否定时清理、清理周期（天）、保留个数、清理日志和下次检查时间
        initSqls.add("CREATE TABLE logManagerInfo (serverId INTEGER PRIMARY KEY, isTimmer INTEGER, clearTime INTEGER, logNum INTEGER, clearLog VARCHAR(50), nextCheck BIGINT)");
		initSqls.add("CREATE TABLE DOWNLOAD_LOGTYPE (ID INTEGER PRIMARY KEY auto_increment, LOGTYPE VARCHAR (256), LOGFLAG VARCHAR (10) ,SERVERIP VARCHAR(128), LOGPATH  VARCHAR (512), \tFIRST_STORAGE_TIME DATETIME, MODIFY_TIME DATETIME, STATUS VARCHAR (10) ,ISDELETE VARCHAR (10) )");
		initSqls.add("CREATE TABLE JVM_MEM_INFO (ID INTEGER PRIMARY KEY auto_increment, INFO_TIME DATETIME, SC FLOAT, SU FLOAT, EC FLOAT, EU FLOAT, OC FLOAT, OU FLOAT, PC FLOAT, PU FLOAT, YGC INT, YGCT FLOAT, FGC INT, FGCT FLOAT, GCT FLOAT, CTYPE INT,SERVERID VARCHAR (50))");
		initSqls.add("CREATE TABLE JVM_MEM_INFO_JSTATE (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME,S0 FLOAT ,S1 FLOAT ,E FLOAT,  O FLOAT , M FLOAT, CCS FLOAT,YGC INT,YGCT FLOAT,FGC INT,FGCT FLOAT,GCT FLOAT,SERVERID VARCHAR (50))");
		initSqls.add("CREATE TABLE EVENT_INFO (ID INTEGER PRIMARY KEY auto_increment, INFO_TIME DATETIME, CLUSTER_ID VARCHAR(20), VERSION VARCHAR(20), EVENT_NAME VARCHAR(20), RESULT BOOLEAN, EVENT_TYPE INT, EVENT_DESC TEXT, SIGNATURE VARCHAR(100), PROBLEM_GROUP INT, IP VARCHAR (50) ,SERVERNAME VARCHAR (225),OPTION_ID VARCHAR (225),EVENT_LEVEL int null)");
        //向下兼容 新增告警等级
        initSqls.add("alter table event_info add EVENT_LEVEL int null");
        initSqls.add("alter table event_info modify EVENT_DESC Text null");
		initSqls.add("CREATE TABLE USER_OP_LOG (ID INTEGER PRIMARY KEY auto_increment, INFO_TIME DATETIME, OP_KEY VARCHAR(20), OP_TYPE INT, OP_DESC VARCHAR(100), OP_COUNT INT, LAST_OP_TIME DATETIME)");
		initSqls.add("CREATE TABLE CLIENT_CONFIG (ID INTEGER PRIMARY KEY auto_increment, CONFIG_KEY VARCHAR(20), CONFIG_VALUE VARCHAR(30), CONFIG_TYPE INT, CONFIG_DESC VARCHAR(100), CONFIG_STATUS INT, CREATE_TIME DATETIME, UPDATE_TIME DATETIME)");
		initSqls.add("CREATE TABLE APP_STATUS (ID INTEGER PRIMARY KEY auto_increment, PID INT, STATUS INT, APP_TYPE INT, UPDATE_TIME DATETIME)");
		initSqls.add("CREATE TABLE POOL_INFO (ID INTEGER PRIMARY KEY auto_increment, INFO_TIME DATETIME, ALIAS VARCHAR(100), ACTIVE INT, AVAILABLE INT, MAX INT, SERVED INT, REFUSED INT, STARTDATE DATETIME, IP VARCHAR(50) ,SERVERNAME VARCHAR(50))");
		initSqls.add("create  index idx_pool_ip on POOL_INFO(INFO_TIME,IP,SERVERNAME)");

		initSqls.add("CREATE TABLE CONCURRENT_INFO (ID INTEGER PRIMARY KEY auto_increment, INFO_TIME DATETIME, USER_THREAD_COUNT INT, WEAVER_THREAD_COUNT INT, IDLE_THREAD_COUNT INT, DEAC_LOCK_COUNT INT, THREAD_COUNT INT,SERVERID VARCHAR(50))");
		initSqls.add("CREATE TABLE interceptURLLOG (    id          INTEGER       PRIMARY KEY auto_increment,    url         VARCHAR (100),    count       INT,    currentTime BIGINT,ip VARCHAR(50) , servername VARCHAR(50) )");
		initSqls.add("CREATE TABLE USER_EXP_INFO (ID INTEGER PRIMARY KEY auto_increment , IP VARCHAR(50) ,SERVERNAME VARCHAR(50), INFO_TIME DATETIME, EXP FLOAT, EXP_TIME FLOAT, STATUS INT, CTYPE INT, UNUSUAL_P_COUNT INT, LOW_P_COUNT INT, TOTAL_P_COUNT INT, P1 FLOAT, P2 FLOAT, P3 FLOAT, P4 FLOAT, P5 FLOAT, P6 FLOAT)");
		initSqls.add("CREATE TABLE USER_EXP_BASE_INFO (ID INTEGER PRIMARY KEY auto_increment , IP VARCHAR(50) ,SERVERNAME VARCHAR(50) , INFO_TIME DATETIME, P1 FLOAT, P2 FLOAT, P3 FLOAT, P4 FLOAT, P5 FLOAT, P6 FLOAT)");
		initSqls.add("CREATE TABLE restart_info (ID INTEGER PRIMARY KEY auto_increment,serverId VARCHAR(64), date VARCHAR (50), times VARCHAR (50), isrepate INT, state INT)");
		initSqls.add("CREATE TABLE container_restart_info (\n" +
				"id varchar(200) NOT NULL,\n" +
				"server_name varchar(64) DEFAULT NULL,\n" +
				"cron varchar(50) DEFAULT NULL,\n" +
				"date varchar(225) DEFAULT NULL,\n" +
				"times varchar(225) DEFAULT NULL,\n" +
				"node_num int DEFAULT NULL,\n" +
				"last_time datetime DEFAULT NULL,\n" +
				"state int DEFAULT NULL,\n" +
				"create_time datetime default CURRENT_TIMESTAMP null,\n" +
				"update_time datetime default CURRENT_TIMESTAMP null,\n" +
				"PRIMARY KEY (`id`)\n" +
				");");
		initSqls.add("alter table container_restart_info add column date varchar(225) DEFAULT NULL;");
		initSqls.add("alter table container_restart_info add column times varchar(225) DEFAULT NULL;");

		initSqls.add("CREATE TABLE ecology_cluster_state (id INTEGER PRIMARY KEY auto_increment, ecology_intrIpPort VARCHAR (50), info_time VARCHAR (50), state VARCHAR (50))");
		initSqls.add("CREATE TABLE integration_app_config (id INTEGER PRIMARY KEY auto_increment, app_name VARCHAR (50), app_key VARCHAR (50), app_value VARCHAR (50), info_time VARCHAR (50))");
		initSqls.add("CREATE TABLE version (    id      INTEGER    PRIMARY KEY auto_increment                       UNIQUE,    version CHAR (500) )");

		//记录本机最新安装版本信息
		initSqls.add("CREATE TABLE MONITOR_VERSION (id INTEGER PRIMARY KEY auto_increment UNIQUE,ip CHAR (255),version CHAR (255),updateTime CHAR (255),updateDesc CHAR (255),status CHAR (255))");
		initSqls.add("create table sync_serverid (ipPort varchar(50) PRIMARY KEY,serverId varchar(32) not null)");
		initSqls.add("alter table sync_serverid MODIFY ipPort varchar(1024)");
		initSqls.add("CREATE TABLE WARNING_MESSAGE (id varchar(50) not null,ip VARCHAR (255),title VARCHAR (1000),msg_type VARCHAR (255),server_id VARCHAR (255),time DATETIME,in_white_list INTEGER DEFAULT 0,warn_way VARCHAR (255) null,stack_trace TEXT null)");
		initSqls.add("alter table warning_message  modify id varchar(50) not null;");
		initSqls.add("alter table warning_message  modify title TEXT null;");
		initSqls.add("create INDEX idx_wxm_ip on WARNING_MESSAGE (ip)");
		initSqls.add("create INDEX idx_wxm_title on WARNING_MESSAGE (title)");
		initSqls.add("create INDEX idx_wxm_type on WARNING_MESSAGE (msg_type)");
		//待解决向下兼容问题
		//告警表添加告警等级
		initSqls.add("alter table WARNING_MESSAGE add column level INTEGER");
		//告警表添加serverId
		initSqls.add("alter table warning_message  add column server_id VARCHAR (255) null;");
		//告警表添加告警方式
		initSqls.add("alter table warning_message  add column warn_way VARCHAR (255) null;");
		//增加白名单标记
		initSqls.add("alter table WARNING_MESSAGE add column in_white_list INTEGER DEFAULT 0");
		// 添加堆栈
		initSqls.add("alter table WARNING_MESSAGE add column stack_trace TEXT null");

		// The CREATE for JVM_MEM_INFO lacks mc and mu. These ALTERs are their only definition, so
		// even on a fresh database they must run after it.
		initSqls.add("alter table jvm_mem_info add mc float null");
		initSqls.add("alter table jvm_mem_info add mu float null");
		initSqls.add("CREATE TABLE WARNING_MESSAGE_BAN (id varchar(50) not null,ip VARCHAR (255),title VARCHAR (1000),msg_type VARCHAR (255),server_id VARCHAR (255),time DATETIME)");
		initSqls.add("alter table warning_message  modify id varchar(50) not null;");
		initSqls.add("alter table warning_message  modify title TEXT null");
		initSqls.add("alter table warning_message_ban  modify id varchar(50) not null;");
		initSqls.add("create INDEX idx_wxm_itt on WARNING_MESSAGE (ip,title,msg_type)");
		//屏蔽表添加告警等级
		initSqls.add("alter table WARNING_MESSAGE_BAN add column level INTEGER");
		//屏蔽表添加serverId
		initSqls.add("alter table WARNING_MESSAGE_BAN  add column server_id VARCHAR (255) null;");
		initSqls.add("CREATE TABLE accesslog (    id          INTEGER    PRIMARY KEY auto_increment,    collectTime BIGINT ,    counts      BIGINT,    url         CHAR (500),ip VARCHAR(50) , servername VARCHAR(50)   )");
		// DROP INDEX without ON <table> is H2 syntax, where index names are schema-wide. MySQL
		// requires the table name, so there these drops do not apply. Each drop comes before a
		// create that reuses or replaces the name.
		initSqls.add("drop  index accesslogs");
		initSqls.add("drop  index idx_AC_CI");
		initSqls.add("drop  index idx_AC_IP");
		initSqls.add("create  index accesslog_cis on accesslog (collectTime,ip,servername)");

		//redis
		initSqls.add("CREATE TABLE redisSeting (    id        VARCHAR (50)       PRIMARY KEY,    ip        VARCHAR (50),    port      VARCHAR(50),    redisname VARCHAR(100) UNIQUE,    paw       VARCHAR (500) ,sourceIP  VARCHAR (50),isNow     INT)");
		initSqls.add("CREATE TABLE verifyNonce (    id        INTEGER       PRIMARY KEY auto_increment,stime VARCHAR (50),nonce VARCHAR (50))");

		//E10 JDBC连接池
		initSqls.add("CREATE TABLE e10DruidPoolInfo (id INTEGER PRIMARY KEY auto_increment,"
				+ "ActiveCount INTEGER,ActivePeak INTEGER,ActivePeakTime DATETIME,BlobOpenCount INTEGER,"
				+ "ClobOpenCount INTEGER,CommitCount INTEGER,ConnectionHoldTimeHistogram VARCHAR (500),ErrorCount INTEGER,"
				+ "ExecuteCount INTEGER,InitialSize INTEGER,LogicCloseCount INTEGER,LogicConnectCount INTEGER,"
				+ "LogicConnectErrorCount INTEGER,LoginTimeout INTEGER,MaxActive INTEGER,MinIdle INTEGER,"
				+ "NotEmptyWaitCount INTEGER,NotEmptyWaitMillis INTEGER,PSCacheAccessCount INTEGER,"
				+ "PSCacheHitCount INTEGER,PSCacheMissCount INTEGER,PhysicalCloseCount INTEGER,"
				+ "PhysicalConnectCount INTEGER,PhysicalConnectErrorCount INTEGER,PoolingCount INTEGER,"
				+ "PoolingPeak INTEGER,PoolingPeakTime DATETIME,QueryTimeout INTEGER,RollbackCount INTEGER,"
				+ "StartTransactionCount INTEGER,TransactionHistogram VARCHAR (500),TransactionQueryTimeout INTEGER,"
				+ "WaitThreadCount INTEGER,INFO_TIME DATETIME,SERVERID VARCHAR (50))");
		// name is not part of the e10DruidPoolInfo CREATE and comes only from this ALTER.
		initSqls.add("ALTER TABLE e10DruidPoolInfo ADD COLUMN name VARCHAR (50)");

		// READ and WRITE are reserved words in MySQL, hence the backticks. Every query on these
		// two columns must quote them too.
		initSqls.add("CREATE TABLE IO_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME, DEVICE VARCHAR(50) ,`READ` FLOAT, `WRITE` FLOAT,IP VARCHAR(50))");
		initSqls.add("create INDEX idx_io_time on IO_INFO (INFO_TIME)");
		// 主机指标（内存、负载、网络、端口、线程、用户、文件句柄、CPU）
		initSqls.add("CREATE TABLE CPU_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME, TOTAL_CPU FLOAT, PID INT, P_CPU FLOAT,P_NAME VARCHAR(1000) ,IP VARCHAR(50))");
		initSqls.add("CREATE TABLE CPU_DETAIL_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME, US FLOAT, SY FLOAT, NI FLOAT, ID_VAL FLOAT, WA FLOAT, HI FLOAT, SI FLOAT, ST FLOAT, IP VARCHAR(50))");
		initSqls.add("CREATE TABLE LOADAVG_INFO(ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME, LOADAVG1 FLOAT , LOADAVG5 FLOAT , LOADAVG15 FLOAT ,ACTIVE INTEGER, TOTAL INTEGER,LASTPID INTEGER,IP VARCHAR(50))");
		initSqls.add("CREATE TABLE MEM_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME, MEMUSAGE FLOAT, SWAPUSAGE FLOAT,IP VARCHAR(50))");
		initSqls.add("CREATE TABLE NET_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME,IFFACE VARCHAR(50), RXKB FLOAT,TXKB FLOAT,IP VARCHAR(50))");
		initSqls.add("CREATE TABLE PORT_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME,PORTS INTEGER,IP VARCHAR(50))");
		initSqls.add("CREATE TABLE THREAD_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME,THREADS INTEGER,IP VARCHAR(50))");
		initSqls.add("CREATE TABLE USER_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME,USERS INTEGER,IP VARCHAR(50))");
		initSqls.add("CREATE TABLE FILEHANDLER_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME, MAX INTEGER, CUR INTEGER, IP VARCHAR(50))");

		initSqls.add("CREATE TABLE `i18n_label` (\n" +
				"  `id` bigint NOT NULL ,\n" +
				"  `create_time` datetime DEFAULT NULL ,\n" +
				"  `update_time` datetime DEFAULT NULL ,\n" +
				"  `delete_type` int DEFAULT NULL ,\n" +
				"  `indexid` bigint DEFAULT NULL ,\n" +
				"  `module` varchar(100) DEFAULT NULL ,\n" +
				"  `languageid` int DEFAULT NULL ,\n" +
				"  `labelname` varchar(2000) DEFAULT NULL ,\n" +
				"  `labelname_exp` varchar(2000) DEFAULT NULL ,\n" +
				"  PRIMARY KEY (`id`)\n" +
				") ");

		initSqls.add("CREATE TABLE `i18n_label_cnkey` (\n" +
				"  `id` bigint NOT NULL ,\n" +
				"  `create_time` datetime DEFAULT NULL ,\n" +
				"  `update_time` datetime DEFAULT NULL ,\n" +
				"  `delete_type` int DEFAULT NULL ,\n" +
				"  `indexid` bigint DEFAULT NULL ,\n" +
				"  `CNKey` varchar(2000)  DEFAULT NULL ,\n" +
				"  `module` varchar(100)  DEFAULT NULL ,\n" +
				"  `languageid` int DEFAULT NULL ,\n" +
				"  `labelname` varchar(2000) DEFAULT NULL ,\n" +
				"  `labelname_exp` varchar(2000) DEFAULT NULL ,\n" +
				"  PRIMARY KEY (`id`)\n" +
				") ");

		initSqls.add("CREATE TABLE `i18n_cndesc_temp` (\n" +
				"  `cndesc` varchar(100) DEFAULT NULL\n" +
				") ");
		// id exists only through this ALTER, and the next statement makes it the key, so the two
		// must stay in this order.
		initSqls.add("ALTER TABLE i18n_cndesc_temp ADD id BIGINT NOT NULL;");
		initSqls.add("ALTER TABLE i18n_cndesc_temp MODIFY COLUMN id BIGINT PRIMARY KEY");


		initSqls.add("CREATE TABLE `i18n_sqlupgradeloginfo` (\n" +
				"  `create_time` datetime DEFAULT NULL,\n" +
				"  `scriptname` varchar(64) DEFAULT NULL,\n" +
				"  `delete_type` int NOT NULL DEFAULT '0'\n" +
				") ");
		// The table is created without a key and scriptname becomes the key here, so each script
		// name can be recorded only once.
		initSqls.add("ALTER TABLE i18n_sqlupgradeloginfo MODIFY COLUMN scriptname varchar(64) PRIMARY KEY");

		initSqls.add("CREATE TABLE `arthas_retransform_record` (\n" +
				"  `id` bigint NOT NULL AUTO_INCREMENT,\n" +
				"  `classreference` varchar(200) NOT NULL,\n" +
				"  `linenum` int NOT NULL,\n" +
				"  `logcontent` varchar(200) NOT NULL,\n" +
				"  `content_linecount` int NOT NULL,\n" +
				"  `client_ip` varchar(100) NOT NULL,\n" +
				"  `server_id` varchar(100) NOT NULL,\n" +
				"  `create_time` varchar(100) DEFAULT NULL,\n" +
				"  `creator` varchar(100) DEFAULT NULL,\n" +
				"  PRIMARY KEY (`id`)\n" +
				")");
		//数据库监控缺少表 实时安全监控重复组件
        initSqls.add(" create table securityInfo ( ip varchar(50), servername varchar(100),serverport varchar(10),ecVersion varchar(50),softwareVersion varchar(50),firewallStatus boolean,enableServiceCheck boolean)");
		initSqls.add("ALTER TABLE redisSeting ADD COLUMN isNow INT");
		initSqls.add("ALTER TABLE redisSeting ADD COLUMN sourceIP  VARCHAR (50)");
		//缺表 mysql监控
		initSqls.add("CREATE TABLE Mysql_date (ID INTEGER PRIMARY KEY auto_increment,mysqlName VARCHAR ( 50 ),msyql_threadRun BIGINT,mysql_ThreadsConnected BIGINT,Table_locks_waited BIGINT,Com_rollback BIGINT,Questions BIGINT,Com_select decimal,Com_update decimal,Com_delete decimal,Com_insert decimal,Slow_queries BIGINT,Bytes_sent decimal,Bytes_received decimal,times BIGINT )");
		// The column was declared as DECIMAL without precision, which MySQL treats as
		// DECIMAL(10,0), holding at most 9,999,999,999. A byte counter passes that at about 10 GB.
		// BIGINT goes up to about 9.2 * 10^18.
		initSqls.add("ALTER TABLE Mysql_date MODIFY COLUMN Bytes_sent BIGINT; ");
		initSqls.add("ALTER TABLE Mysql_date MODIFY COLUMN Bytes_received BIGINT; ");
		// Com_commit is not in the Mysql_date CREATE; this ALTER is its only definition.
		initSqls.add("ALTER TABLE mysql_date  ADD COLUMN `Com_commit` DOUBLE NULL ");
		// EVENT_CLIENT_DESC, EVENT_FILE_PATH and restartTime exist only through these ALTERs. They
		// have to follow the CREATEs of EVENT_INFO and restart_info.
		initSqls.add("ALTER TABLE EVENT_INFO ADD COLUMN EVENT_CLIENT_DESC VARCHAR(500)");
		initSqls.add("ALTER TABLE EVENT_INFO ADD COLUMN EVENT_FILE_PATH VARCHAR(200)");
		initSqls.add("alter table event_info modify EVENT_DESC Text null");
		initSqls.add("ALTER TABLE restart_info ADD COLUMN restartTime VARCHAR(200)");
		// id 1 is the primary key, so this insert succeeds only once. After that it fails, and the
		// update below decides the stored value.
		initSqls.add("insert into version(id,version) values (1,'1.96')");
		// Updates are not stopped by a key the way the seed inserts are, so this rewrites every
		// version row whenever the list runs.
		initSqls.add("update version set version='2.00'");
		initSqls.add("update CLIENT_CONFIG set UseDataBaseMachineRule='close'");

		//初始化url数量
		for (int i = 0; i < BaseConst.DEFAULT_EXP_URL_COUNT; i++) {
			// For i from 0 to DEFAULT_EXP_URL_COUNT - 1 this adds columns numbered from 1. With a
			// count of 3, USER_EXP_INFO gets P1, PS1, P2, PS2, P3 and PS3, and USER_EXP_BASE_INFO
			// gets P1, P2 and P3. A count of 0 adds nothing. Where the CREATE already defines a P
			// column, the matching ALTER fails.
			initSqls.add("ALTER TABLE USER_EXP_INFO ADD COLUMN P"+(i+1)+" INT");
			initSqls.add("ALTER TABLE USER_EXP_INFO ADD COLUMN PS"+(i+1)+" INT");
			initSqls.add("ALTER TABLE USER_EXP_BASE_INFO ADD COLUMN P"+(i+1)+" INT");
		}
		// PS1 exists only through the loop above, so this update needs DEFAULT_EXP_URL_COUNT to be
		// at least 1. CTYPE != 1 is never true for a NULL CTYPE, so those rows keep their values.
		// No key holds this back, so it zeroes the columns again every time it runs.
		initSqls.add("UPDATE USER_EXP_INFO SET P1=0,PS1=0 WHERE CTYPE!=1");
		// CTYPE, INFO_TIME and PSTATUS are defined only here. Their tables' CREATEs lack them, so
		// these statements must follow those CREATEs.
		initSqls.add("ALTER TABLE USER_EXP_BASE_INFO ADD COLUMN CTYPE INT");
		initSqls.add("ALTER TABLE APP_STATUS ADD COLUMN INFO_TIME DATETIME");
		initSqls.add("ALTER TABLE USER_EXP_INFO ADD COLUMN PSTATUS INT");

		initSqls.add("create index ix_cpu_it on CPU_INFO(INFO_TIME)");
		initSqls.add("create index ix_con_it on CONCURRENT_INFO(INFO_TIME)");
		initSqls.add("create index ix_io_it on IO_INFO(INFO_TIME)");
		initSqls.add("create index ix_jvm_it on JVM_MEM_INFO(INFO_TIME)");
		initSqls.add("create index ix_jvmj_it on JVM_MEM_INFO_JSTATE(INFO_TIME)");
		initSqls.add("create index ix_loadavg_it on LOADAVG_INFO(INFO_TIME)");
		initSqls.add("create index ix_mem_it on MEM_INFO(INFO_TIME)");
		initSqls.add("create index ix_net_it on NET_INFO(INFO_TIME)");
		initSqls.add("create index ix_port_it on PORT_INFO(INFO_TIME)");
		initSqls.add("create index ix_pool_it on POOL_INFO(INFO_TIME)");
		initSqls.add("create index ix_thread_it on THREAD_INFO(INFO_TIME)");
		initSqls.add("create index ix_ui_it on USER_INFO(INFO_TIME)");
		initSqls.add("create index ix_event_it on EVENT_INFO(INFO_TIME)");

		//新增字段
		initSqls.add("ALTER TABLE USER_OP_LOG ADD COLUMN OP_NAME VARCHAR(50)");
		// Together with OP_NAME above, these columns exist only through ALTERs, because the
		// USER_OP_LOG CREATE lacks them.
		initSqls.add("ALTER TABLE USER_OP_LOG ADD COLUMN MODULE VARCHAR(50)");
		initSqls.add("ALTER TABLE USER_OP_LOG ADD COLUMN URL VARCHAR(500)");
		initSqls.add("ALTER TABLE USER_OP_LOG ADD COLUMN EXTEND_DATA VARCHAR(500)");
        //添加 default 值
		initSqls.add("update CLIENT_CONFIG set CONFIG_VALUE = 'close' where CONFIG_KEY = 'UseDataBaseMachineRule'");
		//监控端代理程序表
        initSqls.add("CREATE TABLE monitoragent (ID VARCHAR(255) PRIMARY KEY, ip VARCHAR(512),port VARCHAR(30),code VARCHAR(225),monitorstatus INTEGER,agenttype VARCHAR(255),alias VARCHAR(50),machine_id VARCHAR(225),is_container_deploy INTEGER)");
        initSqls.add("ALTER TABLE monitoragent MODIFY  ip VARCHAR(512)");
		//is_container_deploy 是否容器化部署 1是
		initSqls.add("ALTER TABLE monitoragent ADD is_container_deploy INTEGER");
		//创建服务器机器已占用的端口的表
		initSqls.add("CREATE TABLE USED_PORT_INFO(ip VARCHAR(64) ,port VARCHAR(16))");

		initSqls.add("CREATE TABLE `system_info`  (" +
				"  `id` varchar(255)   NOT NULL COMMENT 'machine_id'," +
				"  `cpu` varchar(2048) ," +
				"  `mem` varchar(2048) ," +
				"  `mem_total` bigint," +
				"  `os` varchar(255) ," +
				"  `create_time` datetime(0) NULL DEFAULT NULL," +
				"  `modify_time` datetime(0) NULL DEFAULT NULL," +
				"  PRIMARY KEY (`id`) " +
				") ");
		initSqls.add("alter table system_info add column `mem_total` bigint;");
		//服务器安装
        initSqls.add("CREATE TABLE MACHINE_INFO(id VARCHAR(64) PRIMARY KEY,machine_name VARCHAR(512),machine_type VARCHAR(64),ip VARCHAR(512) unique,connection_port INTEGER,monitor_dir VARCHAR(255),sort_order INTEGER,enable VARCHAR(16) NOT NULL DEFAULT '1')");
		// The CREATE above declares ip unique; the container branch further down is what drops
		// that key.
		initSqls.add("ALTER TABLE MACHINE_INFO ADD COLUMN monitor_dir VARCHAR(255)");
		// isDeleted, jdk_home, is_centOs and is_container_deploy are not in the MACHINE_INFO
		// CREATE, so these ALTERs define them on every database.
		initSqls.add("ALTER TABLE MACHINE_INFO ADD  isDeleted tinyint DEFAULT NULL");
		initSqls.add("ALTER TABLE MACHINE_INFO MODIFY  machine_name VARCHAR(512)");
		initSqls.add("ALTER TABLE MACHINE_INFO MODIFY  ip VARCHAR(512)");
		// Existing MACHINE_INFO rows receive '' for jdk_home here, and for is_centOs in the next
		// statement.
		initSqls.add("alter table MACHINE_INFO  add jdk_home VARCHAR(256) DEFAULT '' COMMENT 'jdk路径'; ");
		initSqls.add("alter table MACHINE_INFO  add is_centOs VARCHAR(2) DEFAULT '' COMMENT '是否是centOs系统'; ");
		initSqls.add("alter table MACHINE_INFO  add is_container_deploy INTEGER ");
		// 容器化部署时去掉 machine_info 上 ip 的唯一约束
		if (!byDBTools) {
			// With byDBTools set this whole block is skipped, so the jdbcTemplate argument is
			// never touched and the list is built with no database access at all. Otherwise the
			// block acts only for a new container deployment, where it queues removal of the
			// unique constraint on machine_info.ip so that several rows may share an ip.
			if (ContainerUtil.isNewContainerDeploy()) {
				// Both branches only queue the DROP. It runs after the MACHINE_INFO CREATE and
				// ALTERs above, which is why this block sits below them. Any exception here is
				// logged and building goes on without the DROP, including a missing constraint or
				// a null jdbcTemplate on the H2 path.
				try {
					if (JdbcTemplateUtil.DataBaseName.isH2()) {
						// This query runs now, against the database as it is before any queued
						// statement. On a fresh H2 database MACHINE_INFO does not exist yet, so no
						// row comes back, queryForObject throws and no DROP is queued; the
						// constraint is only removed on a later build. Once the constraint is gone
						// the same thing happens, so later builds queue nothing. More than one
						// matching row also throws.
						String constraint_name = jdbcTemplate.queryForObject("SELECT constraint_name FROM information_schema.constraint_column_usage where table_name='MACHINE_INFO' and column_name='ip'",
                                String.class);
						// The name read from the database goes unquoted into the DDL text, so it
						// passes through the name check first; if the check throws, the catch
						// below skips this step.
						TableFieldCheckUtil.checkTableOrFieldName(constraint_name);
						initSqls.add("ALTER TABLE machine_info DROP CONSTRAINT " + constraint_name);
					} else {
						// MySQL names the index of an inline UNIQUE column after the column, so
						// the unique key from the MACHINE_INFO definition is called ip. This is
						// queued unconditionally; where the key is already gone, the statement
						// fails when executed.
						initSqls.add("alter table machine_info drop key ip");
					}
				} catch (Exception e) {
					// Logged with an empty message; the stack trace is the only context.
					logger.error("", e);
				}
				// A separate try, so fixContainerBaseData still runs when the constraint lookup
				// failed. It runs during list building, so it sees the schema before any statement
				// in this list has executed, the queued DROP included.
				try {
					fixContainerBaseData();
				} catch (Exception e) {
					logger.error("fixContainerBaseData error", e);
				}
			}
		}
		// ENABLE defaults to the string '0' here, while MACHINE_INFO's enable defaults to '1'.
		// Both are strings, so comparisons need quoted values.
		initSqls.add("CREATE TABLE SERVER_INFO (id VARCHAR ( 64 ) PRIMARY KEY,pid VARCHAR ( 16 ),w_pid VARCHAR ( 64 ),dev VARCHAR ( 64 ),machine_id VARCHAR ( 64 ),server_name VARCHAR ( 64 ),depServerInfos VARCHAR ( 64 ),show_name VARCHAR ( 64 ),server_type VARCHAR ( 16 ),run_type VARCHAR ( 16 ),server_port VARCHAR ( 16 ),server_url VARCHAR ( 64 ),install_path VARCHAR ( 512 ),server_status INTEGER,root_dir VARCHAR ( 512 ),server_dir VARCHAR ( 512 ),serverConfs VARCHAR ( 512 ),java_path VARCHAR ( 512 ),scan_group_name VARCHAR ( 64 ),start_server_sh VARCHAR ( 512 ),start_server_sh_dir VARCHAR ( 512 ),stop_server_sh VARCHAR ( 512 ),stop_server_sh_dir VARCHAR ( 512 ),is_master_node VARCHAR ( 8 ),sort_order INTEGER,ENABLE VARCHAR ( 16 ) NOT NULL DEFAULT '0',installStatus INTEGER,isInstalled INTEGER,is_container_deploy INTEGER,isScanned INTEGER,create_time datetime null,del_time datetime null );");
		initSqls.add("create table server_info_database\n" +
				"(\n" +
				"    id            bigint        not null\n" +
				"        primary key,\n" +
				"    machine_id    varchar(255)  not null,\n" +
				"    server_dir    varchar(1024) null,\n" +
				"    monitorstatus int           null,\n" +
				"    server_name   varchar(255)  null,\n" +
				"    show_name     varchar(255)  null,\n" +
				"    serverport    varchar(255)  null,\n" +
				"    serverstatus  int           null,\n" +
				"    db_type       varchar(255)  null,\n" +
				"    deploy_type   varchar(255)  null,\n" +
				"    same_with_monitor_db   boolean       null,\n" +
				"    enable  int           null,\n" +
				"    create_time   datetime     null,\n" +
				"    update_time   datetime     null\n" +
				")");

		// These columns repeat SERVER_INFO's up to isScanned, plus attach, but leave out
		// is_container_deploy, create_time and del_time. A column added to one table is not added
		// to the other.
		initSqls.add("create table up_server_info\n" +
				"(\n" +
				"    id                  varchar(64)             not null\n" +
				"        primary key,\n" +
				"    pid                 varchar(16)             null,\n" +
				"    w_pid               varchar(64)             null,\n" +
				"    dev                 varchar(64)             null,\n" +
				"    machine_id          varchar(64)             null,\n" +
				"    server_name         varchar(64)             null,\n" +
				"    depServerInfos      varchar(64)             null,\n" +
				"    show_name           varchar(64)             null,\n" +
				"    server_type         varchar(16)             null,\n" +
				"    run_type            varchar(16)             null,\n" +
				"    server_port         varchar(16)             null,\n" +
				"    server_url          varchar(64)             null,\n" +
				"    install_path        varchar(512)            null,\n" +
				"    server_status       int                     null,\n" +
				"    root_dir            varchar(512)            null,\n" +
				"    server_dir          varchar(512)            null,\n" +
				"    serverConfs         varchar(512)            null,\n" +
				"    java_path           varchar(512)            null,\n" +
				"    scan_group_name     varchar(64)             null,\n" +
				"    start_server_sh     varchar(512)            null,\n" +
				"    start_server_sh_dir varchar(512)            null,\n" +
				"    stop_server_sh      varchar(512)            null,\n" +
				"    stop_server_sh_dir  varchar(512)            null,\n" +
				"    is_master_node      varchar(8)              null,\n" +
				"    sort_order          int                     null,\n" +
				"    ENABLE              varchar(16) default '0' not null,\n" +
				"    installStatus       int                     null,\n" +
				"    isInstalled         int                     null,\n" +
				"    isScanned           int                     null,\n" +
				"    attach              int                     null\n" +
				")");
		initSqls.add("create table server_info_update_status_time\n" +
				"(\n" +
				"    id          varchar(255) not null\n" +
				"        primary key,\n" +
				"    update_time datetime     not null\n" +
				");");
		//端口管理表
		initSqls.add("create table server_container_port\n" +
				"(\n" +
				"    id                    bigint        PRIMARY KEY,\n" +
				"    server_name           varchar(225) not null,\n" +
				"    server_container_port int          not null,\n" +
				"    create_time             datetime null, \n"+
				"    update_time             datetime null \n"+
				");\n");
		//服务启动失败信息表
		initSqls.add("create table server_start_failed_info\n" +
				"(\n" +
				"    id          varchar(64) not null,\n" +
				"    failed_info TEXT        null,\n" +
				"    create_time datetime    null,\n" +
				"    update_time datetime    null,\n" +
				"    constraint server_start_failed_info_pk\n" +
				"        primary key (id)\n" +
				")");
		// attach is missing from the SERVER_INFO CREATE and is defined only here. create_time and
		// del_time matter only for older tables.
		initSqls.add("alter table SERVER_INFO  add attach int null ");
		initSqls.add("alter table SERVER_INFO  add create_time datetime null ");
		initSqls.add("alter table SERVER_INFO  add del_time datetime null ");
		//is_container_deploy 字段，是容器化的服务服务器
		initSqls.add("alter table SERVER_INFO  add is_container_deploy INTEGER ");

		initSqls.add("CREATE TABLE MONITOR_INFO(id VARCHAR(64) PRIMARY KEY,machine_id VARCHAR(64),monitor_name VARCHAR(64),show_name VARCHAR(64),monitor_type VARCHAR(16), client_id VARCHAR(128), is_master_node VARCHAR(8),enable VARCHAR(16) NOT NULL DEFAULT '0');");
		initSqls.add("CREATE TABLE MODULE_INFO(id VARCHAR(64) PRIMARY KEY,module_name VARCHAR(32),sign_eng VARCHAR(32),root_dir VARCHAR(32))");
		initSqls.add("CREATE TABLE SERVER_MODULE_RELATION(id INTEGER NOT NULL AUTO_INCREMENT,server_id VARCHAR(64),module_id VARCHAR(64),PRIMARY KEY(server_id,module_id))");
		initSqls.add("CREATE TABLE CONNECTION_DB(id INTEGER PRIMARY KEY auto_increment,ip VARCHAR(256),port INTEGER,url VARCHAR(256),driver VARCHAR(256),db_instance varchar(64),db_name varchar(64),account varchar(32),password varchar(32),db_type varchar(16),enable VARCHAR(16) NOT NULL DEFAULT '0',default_name varchar(100))");
		// 业务数据库监控的连接设置：isNow 记最近一次连接是否成功（1 成功，0 失败）
		initSqls.add("CREATE TABLE dbSetting(db_name VARCHAR(64) PRIMARY KEY,db_type VARCHAR(16),url VARCHAR(512),name VARCHAR(64),paw VARCHAR(64),isNow INTEGER DEFAULT 0)");
		initSqls.add("CREATE TABLE OPERATION_TASK(task_id VARCHAR(64) PRIMARY KEY,task_name VARCHAR(32),task_type VARCHAR(16),operater VARCHAR(16),ip VARCHAR(16),begin_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,end_time timestamp,current_step_id VARCHAR(64),result VARCHAR(8),reason VARCHAR(512),remark VARCHAR(512))");
		initSqls.add("CREATE TABLE OPERATION_STEP(id VARCHAR(64) PRIMARY KEY,task_id VARCHAR(64),step_name VARCHAR(100),begin_step_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,in_param text, remark VARCHAR(512))");
        initSqls.add("create table event_server\n" +
				"(\n" +
				"    id             bigint       not null,\n" +
				"    server_id      varchar(255) null,\n" +
				"    event_type     varchar(255) null,\n" +
				"    event_time     datetime     null,\n" +
				"    operation_user varchar(255) null,\n" +
				"    info           varchar(255) null,\n" +
				"    create_time    datetime     null,\n" +
				"    update_time    datetime     null,\n" +
				"    enable         int          null,\n" +
				"    constraint event_server_pk\n" +
				"        primary key (id)\n" +
				")");

		initSqls.add("CREATE TABLE `fusion_server_task_step`  (" +
				"`id` varchar(64) NOT NULL," +
				"`step_name` varchar(255) NULL DEFAULT NULL," +
				"`operation` varchar(255)  NULL DEFAULT NULL," +
				"`task_id` varchar(64)  NULL DEFAULT NULL," +
				"`upgrade_task_id` varchar(64)  NULL DEFAULT NULL," +
				"`install_task_id` varchar(64) NULL DEFAULT NULL," +
				"`sync_data_task_id` varchar(64)  NULL DEFAULT NULL," +
				"`params` text NULL," +
				"`create_time` datetime NULL DEFAULT NULL," +
				"`modify_time` datetime NULL DEFAULT NULL," +
				"`success` int NULL DEFAULT NULL," +
				"`enable` int NULL DEFAULT NULL, " +
				"PRIMARY KEY (`id`))");

		initSqls.add("CREATE TABLE `fusion_server_database`  (`id` varchar(64)  NOT NULL,`fusion_table` varchar(255) NULL DEFAULT NULL,`table_type` varchar(255) NULL DEFAULT NULL,`db_name` varchar(255) NULL DEFAULT NULL,`task_id` varchar(255) NULL DEFAULT NULL,`enable` int(0) NULL DEFAULT NULL,PRIMARY KEY (`id`))");
		initSqls.add("CREATE TABLE `fusion_before_server_db_temp`  (`id` varchar(255) NOT NULL,`server_name` varchar(255) NULL DEFAULT NULL,`driver` varchar(255) NULL DEFAULT NULL,`url` varchar(255) NULL DEFAULT NULL,`username` varchar(255) NULL DEFAULT NULL,`password` varchar(255) NULL DEFAULT NULL,`datasource_name` varchar(255) NULL DEFAULT NULL,`task_id` varchar(255) NULL DEFAULT NULL,`enable_split_db` int(0) NULL DEFAULT NULL,`ip` varchar(255) NULL DEFAULT NULL,`ds_name` varchar(255) NULL DEFAULT NULL,`db_type` varchar(255) NULL DEFAULT NULL,PRIMARY KEY (`id`))");
		initSqls.add("create index ix_ssd_tts on fusion_server_database(table_type,task_id,fusion_table);");

		initSqls.add("Alter table fusion_before_server_db_temp add COLUMN `enable_split_db` int(0) NULL DEFAULT NULL");
		initSqls.add("Alter table fusion_before_server_db_temp add COLUMN `ip` varchar(255) NULL DEFAULT NULL");
		initSqls.add("Alter table fusion_before_server_db_temp add COLUMN `ds_name` varchar(255) NULL DEFAULT NULL");
		initSqls.add("Alter table fusion_before_server_db_temp add COLUMN `db_type` varchar(255) NULL DEFAULT NULL");

		initSqls.add("CREATE TABLE `remerge_before_server_db_temp`  (`id` varchar(255) NOT NULL,`server_name` varchar(255) NULL DEFAULT NULL,`driver` varchar(255) NULL DEFAULT NULL,`url` varchar(255) NULL DEFAULT NULL,`username` varchar(255) NULL DEFAULT NULL,`password` varchar(255) NULL DEFAULT NULL,`datasource_name` varchar(255) NULL DEFAULT NULL,`task_id` varchar(255) NULL DEFAULT NULL,PRIMARY KEY (`id`))");

		initSqls.add("CREATE TABLE `remerge_server_task_step`\n" +
				"(\n" +
				"    `id`          BIGINT(0)    NOT NULL,\n" +
				"    `step_name`   varchar(255) NULL DEFAULT NULL,\n" +
				"    `operation`   varchar(255) NULL DEFAULT NULL,\n" +
				"    `task_id`     varchar(64)  NULL DEFAULT NULL,\n" +
				"    `params`      text         NULL,\n" +
				"    `remote_ip`      varchar(64)         NULL DEFAULT NULL,\n" +
				"    `before_ids`      text         NULL,\n" +
				"    `before_servers`      text         NULL,\n" +
				"    `after_servers`      text         NULL,\n" +
				"    `before_dbs`      text         NULL,\n" +
				"    `after_dbs`      text         NULL,\n" +
				"    `remerge_server_maps`      text         NULL,\n" +
				"    `config_mapping`      text         NULL,\n" +
				"    `new_dbs`      text         NULL,\n" +
				"    `create_time` datetime     NULL DEFAULT NULL,\n" +
				"    `update_time` datetime     NULL DEFAULT NULL,\n" +
				"    `success`     int          NULL DEFAULT NULL,\n" +
				"    `enable`      int          NULL DEFAULT NULL,\n" +
				"    PRIMARY KEY (`id`)\n" +
				");");
		initSqls.add("alter table remerge_server_task_step add column `before_dbs`      text         NULL");
		initSqls.add("alter table remerge_server_task_step add column `after_dbs`      text         NULL");
		initSqls.add("alter table remerge_server_task_step add column `new_dbs`      text         NULL");
		initSqls.add("CREATE TABLE `remerge_package_version`\n" +
				"(\n" +
				"    `id`          BIGINT(0)    NOT NULL,\n" +
				"    `task_id`     varchar(64)  NULL DEFAULT NULL,\n" +
				"    `after_server`      varchar(64)         NULL DEFAULT NULL,\n" +
				"    `after_include_server`      varchar(64)         NULL DEFAULT NULL,\n" +
				"    `server_version`      varchar(64)         NULL DEFAULT NULL,\n" +
				"    `package_number`      varchar(64)         NULL DEFAULT NULL,\n" +
				"    `is_micro`     int          NULL DEFAULT NULL,\n" +
				"    `create_time` datetime     NULL DEFAULT NULL,\n" +
				"    `update_time` datetime     NULL DEFAULT NULL,\n" +
				"    `enable`      int          NULL DEFAULT NULL,\n" +
				"    PRIMARY KEY (`id`)\n" +
				");");
		// CHANGE renames the old column isMicro, so this only applies where that column still
		// exists; a fresh table already has is_micro. The CHANGE and RENAME on
		// remerge_split_db_rule below follow the same rule.
		initSqls.add("alter table remerge_package_version change  isMicro `is_micro` int NULL DEFAULT NULL;");
		initSqls.add("CREATE TABLE `remerge_split_db_rule`\n" +
				"(\n" +
				"    `id`                  BIGINT(0)    NOT NULL,\n" +
				"    `split_table`           varchar(255) NULL DEFAULT NULL,\n" +
				"    `table_type`           varchar(255) NULL DEFAULT NULL,\n" +
				"    `db_name`             varchar(255)  NULL DEFAULT NULL,\n" +
				"    `server_name`              varchar(255)  NULL DEFAULT NULL,\n" +
				"    `server_version`              varchar(255)  NULL DEFAULT NULL,\n" +
				"    `split_type`           varchar(255) NULL DEFAULT NULL,\n" +
				"    `split_sql`          text         NULL,\n" +
				"    `table_status`     varchar(255) NULL DEFAULT NULL,\n" +
				"    `task_id`     varchar(255) NULL DEFAULT NULL,\n" +
				"    `create_time`         datetime     NULL DEFAULT NULL,\n" +
				"    `update_time`         datetime     NULL DEFAULT NULL,\n" +
				"    `enable`              int          NULL DEFAULT NULL,\n" +
				"    PRIMARY KEY (`id`)\n" +
				");");
		initSqls.add("alter table remerge_split_db_rule modify `table_type` varchar(255) NULL DEFAULT NULL;");
		initSqls.add("alter table remerge_split_db_rule modify `split_type` varchar(255) NULL DEFAULT NULL;");
		initSqls.add("alter table remerge_split_db_rule change splitSql `split_sql` text         NULL;");
		initSqls.add("alter table remerge_split_db_rule add column  server_version varchar(255)  NULL DEFAULT NULL;");
		initSqls.add("alter table remerge_split_db_rule add column  table_status varchar(255)  NULL DEFAULT NULL;");
		initSqls.add("alter table remerge_split_db_rule rename column taskid to task_id;");
		initSqls.add("create table server_core_config_file_log\n" +
				"(\n" +
				"    id             varchar(64)   not null,\n" +
				"    file_name      varchar(255)  not null,\n" +
				"    machine_id     varchar(64)   not null,\n" +
				"    file_path      TEXT          null,\n" +
				"    `line_nums`        varchar(2048) null,\n" +
				"    change_contents TEXT          null,\n" +
				"    change_type varchar(64)          null,\n" +
				"    change_time    datetime      not null,\n" +
				"        primary key (id)\n" +
				")");
		initSqls.add("alter table server_core_config_file_log add column change_type varchar(64) null");

		//清理无用索引
		initSqls.add("drop INDEX idx_cpu_time");
		initSqls.add("create INDEX idx_cpu_time on CPU_INFO (INFO_TIME,IP)");
		initSqls.add("create INDEX idx_cpu_detail_time on CPU_DETAIL_INFO (INFO_TIME,IP)");

		initSqls.add("drop INDEX idx_conn_time");
		initSqls.add("create INDEX idx_conn_time on CONCURRENT_INFO (INFO_TIME,SERVERID)");

		// idx_io_time was created on IO_INFO earlier in this list. On a fresh database it is
		// therefore created and then dropped again here, and (INFO_TIME, IP) ends up under
		// idx_io_ip.
		initSqls.add("drop INDEX idx_io_time");
		initSqls.add("drop INDEX idx_io_iip");
		initSqls.add("drop INDEX idx_io_ip");
		initSqls.add("create INDEX idx_io_ip on IO_INFO (INFO_TIME,IP)");

		initSqls.add("drop INDEX idx_jvm_time");
		initSqls.add("create INDEX idx_jvm_time on JVM_MEM_INFO (INFO_TIME,SERVERID)");

		initSqls.add("drop INDEX idx_jvm_js_time");
		initSqls.add("create INDEX idx_jvm_js_time on JVM_MEM_INFO_JSTATE (INFO_TIME,SERVERID)");

		initSqls.add("drop INDEX idx_loadavg_time");
		initSqls.add("drop INDEX idx_loadavg_iip");
		initSqls.add("drop INDEX idx_loadavg_ip");
		initSqls.add("create INDEX idx_loadavg_ip on LOADAVG_INFO (INFO_TIME,IP)");
		initSqls.add("drop INDEX ix_loadavg_ip");


		initSqls.add("drop INDEX idx_mem_time");
		initSqls.add("drop INDEX idx_mem_iip");
		initSqls.add("drop INDEX idx_mem_ip");
		initSqls.add("create INDEX idx_mem_ip on MEM_INFO (INFO_TIME,IP)");

		initSqls.add("drop INDEX idx_net_time");

		initSqls.add("drop INDEX idx_port_time");
		initSqls.add("create INDEX idx_port_time on PORT_INFO (INFO_TIME,IP)");

		initSqls.add("drop INDEX idx_thread_time");
		initSqls.add("drop INDEX idx_TT_IIT");
		initSqls.add("drop INDEX idx_TT_IP");
		initSqls.add("create INDEX idx_TT_IP on THREAD_INFO (INFO_TIME,IP)");

		initSqls.add("drop INDEX idx_ueb_time");
		initSqls.add("create INDEX idx_ueb_time on USER_EXP_BASE_INFO (INFO_TIME,IP,SERVERNAME)");

		initSqls.add("drop INDEX idx_ue_time");
		initSqls.add("create INDEX idx_ue_time on USER_EXP_INFO (INFO_TIME,IP,SERVERNAME)");

		initSqls.add("drop INDEX idx_user_time");
		initSqls.add("create INDEX idx_user_time on USER_INFO (INFO_TIME,IP)");

		initSqls.add("drop INDEX idx_file_time");
		initSqls.add("create INDEX idx_file_time on FILEHANDLER_INFO (INFO_TIME,IP)");
        //event表 索引兼容
        initSqls.add("drop INDEX idx_event_time");
        initSqls.add("create INDEX idx_event_time on EVENT_INFO (INFO_TIME,IP)");
        // With INFO_TIME leading, this index cannot serve a lookup by SERVERNAME alone; that is
        // why a separate SERVERNAME index follows.
        initSqls.add("create INDEX idx_event_name_time on EVENT_INFO (INFO_TIME,SERVERNAME)");
        initSqls.add("create INDEX idx_event_name on EVENT_INFO (SERVERNAME)");

		initSqls.add("create INDEX idx_vn_st on verifyNonce (stime)");
		initSqls.add("create INDEX idx_vn_nonce on verifyNonce (nonce)");

		initSqls.add("create index IX_JMI_IIS on JVM_MEM_INFO(INFO_TIME,SERVERID)");
		initSqls.add("create index IX_NI_II on NET_INFO(INFO_TIME,IP)");

		initSqls.add("create index IX_E10DDB_TS on e10druidpoolinfo(INFO_TIME,SERVERID)");
		// Column order decides use. (INFO_TIME, SERVERID) serves time-range scans across all
		// servers, while (SERVERID, INFO_TIME) serves one server's rows within a time range.
		initSqls.add("CREATE INDEX idx_serverid_info_time ON e10druidpoolinfo(SERVERID,INFO_TIME)");
		initSqls.add("create index IX_E10DDB_S on e10druidpoolinfo(SERVERID)");

		// url is UNIQUE only on tables that gain it through this ALTER. The CONNECTION_DB CREATE
		// above defines url without a unique key.
		initSqls.add("ALTER TABLE CONNECTION_DB ADD COLUMN url VARCHAR(256) UNIQUE KEY");
		initSqls.add("ALTER TABLE CONNECTION_DB ADD COLUMN driver VARCHAR(256)");
		//更改server_info表的dev
        initSqls.add("ALTER TABLE SERVER_INFO MODIFY COLUMN dev VARCHAR(64)");
		//添加安装状态和是否安装标识符
        initSqls.add("ALTER TABLE SERVER_INFO ADD COLUMN installStatus INTEGER");
        initSqls.add("ALTER TABLE SERVER_INFO ADD COLUMN isInstalled INTEGER");
        initSqls.add("ALTER TABLE SERVER_INFO ADD COLUMN isScanned INTEGER");

        //开发平台
        String operationLogSql = "CREATE TABLE operationLog (" +
                "id INTEGER  PRIMARY KEY auto_increment," +
                "ip varchar(64) NOT NULL COMMENT 'ip'," +
                "operation_type varchar(64) NOT NULL COMMENT '操作类型'," +
                "operation_name varchar(64) NOT NULL COMMENT '操作名称'," +
                "operation_detail varchar(128) DEFAULT NULL COMMENT '操作详情', " +
                "introduce varchar(512) DEFAULT NULL COMMENT '相关说明', " +
                "handler varchar(32) NOT NULL COMMENT '操作者', " +
                "event_id bigint DEFAULT NULL, " +
                "operation_time DATETIME  DEFAULT NULL  COMMENT '操作时间', " +
                "log_time DATETIME  DEFAULT NULL   COMMENT '日志生成时间')"
                ;
        initSqls.add(operationLogSql);
        initSqls.add("alter table operationLog add column event_id bigint DEFAULT NULL");
        initSqls.add("create index ix_ol_on_i on operationLog(operation_time,operation_name,introduce);");
        //开发平台操作信息表
        String operationSql = "CREATE TABLE operation (" +
                "operation_type varchar(64) NOT NULL COMMENT '操作类型'," +
                "operation_name varchar(64) PRIMARY KEY COMMENT '操作名称'," +
				"operation_url varchar(64) COMMENT '操作url'," +
                "operation_detail varchar(128) DEFAULT NULL COMMENT '操作详情')"
                ;
        initSqls.add(operationSql);
        // operation_name is the primary key, so each seed row lands only on the first run. Later
        // runs fail on it instead of adding a duplicate.
        initSqls.add("INSERT INTO `operation`(`operation_type`, `operation_name`, `operation_url`, `operation_detail`) VALUES ('server_option', '停止服务', 'stopserver.json', '停止服务');");
        initSqls.add("INSERT INTO `operation`(`operation_type`, `operation_name`, `operation_url`, `operation_detail`) VALUES ('server_option', '启动服务', 'startserver.json', '启动服务');");

        //DMS北向接口
         initSqls.add("create table  commodity(id INTEGER  PRIMARY KEY auto_increment,count INTEGER,cid INTEGER,name varchar(128)) ");
         initSqls.add("create table  OrderInfo(id INTEGER  PRIMARY KEY auto_increment,count INTEGER,cid INTEGER,name varchar(128)) ");
         initSqls.add("CREATE TABLE WEIXINSETING(id INTEGER PRIMARY KEY,IP VARCHAR(1024), KEYMAP VARCHAR(2048), TYPE  VARCHAR(2))");
         // This row is seeded once: a second insert with id 1 fails on the primary key, so later
         // edits to the row survive a rebuild. KEYMAP is a comma-separated list of name:value
         // entries. A name with nothing after its colon carries no value; the others carry three
         // numbers joined by '@'.
         initSqls.add("insert into WEIXINSETING(id,IP,KEYMAP,TYPE) values (1,'','security:,ebridgeAccess:,em6Access:,em7Access:,down:,mem:,db:90@95@100,thread:800@900@1000,times:10@20@30,recordSetMonitor:100@200@300,diskNum:,unifyTime:,accessoryWarning:,mountWarning:,oracleTableWarning:,oracleTargetWarning:,oracleArchive:,sqlServerLogType:,sqlServerBackup:,mysqlBackUp:,mysqlMajor:,mysqlPerFrom:,cpu:70@80@90,sqlserverAccountExpires:,oracleAccountExpires:,serverMem:80@90@100,serverFileHandlers:65535000@65535001@65535002,serverPorts:819200@819201@819202,serverLoadAvg:16@18@20,serverNetRx:102400@102401@102402,serverNetTx:819200@819201@819202,serverDiskWrite:409600@409601@409602,serverDiskRead:819200@819201@819202,serverLoginUsers:10@20@30,diskFree:10@5@2,accessEx:5@3@1','0')");

        //warn-center
		initSqls.add("CREATE TABLE `warn_center_option`  (" +
				"  `id` varchar(255) NOT NULL COMMENT 'id'," +
				"  `warn_name` varchar(255)  COMMENT '告警项名称（主键）'," +
				"  `machine_id` varchar(255)  COMMENT '服务器id'," +
				"  `enable` int(0) NULL DEFAULT NULL COMMENT '是否启用规则 0未启动，1启用'," +
				"  `description` varchar(255)  COMMENT '告警项描述'," +
				"  `warn_way_id` varchar(255)  COMMENT '告警方式id'," +
				"  `rule_id` varchar(255)  COMMENT '规则名称'," +
				"  `datasource_id` varchar(255)  COMMENT '数据源id'," +
				"  `category` int NULL DEFAULT NULL COMMENT '告警范畴(0:所有 1:服务 2:服务器)'," +
				"  `high` varchar(255)  COMMENT '高危阈值'," +
				"  `middle` varchar(255)  COMMENT '中危阈值'," +
				"  `low` varchar(255)  COMMENT '低位阈值'," +
				"  `high_frequency` bigint(0) NULL DEFAULT NULL COMMENT '高危频率 时间戳'," +
				"  `middle_frequency` bigint(0) NULL DEFAULT NULL COMMENT '中危频率 时间戳'," +
				"  `low_frequency` bigint(0) NULL DEFAULT NULL COMMENT '低位频率 时间戳'," +
				"  `create_time` datetime(0) NULL DEFAULT NULL," +
				"  `modify_time` datetime(0) NULL DEFAULT NULL," +
				"  PRIMARY KEY (`id`) " +
				")");
		// def and deleted exist only through these ALTERs. The deleted ALTER fills existing rows
		// with 0.
		initSqls.add("ALTER TABLE warn_center_option ADD COLUMN def INTEGER");

		initSqls.add("ALTER TABLE warn_center_option ADD COLUMN deleted int NULL DEFAULT 0");
		initSqls.add("CREATE TABLE `warn_center_warn_way`  (" +
				"  `id` varchar(255)   NOT NULL COMMENT '告警方式id'," +
				"  `name` varchar(255)  COMMENT '告警方式名称'," +
				"  `show_name` varchar(255)  COMMENT '显示名称'," +
				"  `class_name` varchar(255)  COMMENT '类名称'," +
				"  `description` varchar(255)  COMMENT '告警方式描述'," +
				"  `create_time` datetime(0) NULL DEFAULT NULL," +
				"  `modify_time` datetime(0) NULL DEFAULT NULL," +
				"  PRIMARY KEY (`id`) " +
				")");
		// The composite key stops the same warning option from being linked to the same server
		// twice. utf8mb4_bin compares bytes, so ids that differ only in case count as different.
		initSqls.add("CREATE TABLE `warn_server`  (" +
				"  `warn_option_id` varchar(255)   NOT NULL COMMENT '告警项id'," +
				"  `server_info_id` varchar(255)   NOT NULL COMMENT '服务id'," +
				"  PRIMARY KEY (`warn_option_id`, `server_info_id`) " +
				") ENGINE = InnoDB CHARACTER SET = utf8mb4 COLLATE = utf8mb4_bin ROW_FORMAT = Dynamic;");
		// Same key and collation rule as warn_server, applied per machine.
		initSqls.add("CREATE TABLE `warn_machine`  (" +
				"  `warn_option_id` varchar(255)   NOT NULL COMMENT '告警项id'," +
				"  `machine_id` varchar(255)   NOT NULL COMMENT '服务器id'," +
				"  PRIMARY KEY (`warn_option_id`, `machine_id`) " +
				") ENGINE = InnoDB CHARACTER SET = utf8mb4 COLLATE = utf8mb4_bin ROW_FORMAT = Dynamic;");
		initSqls.add("create table warn_center_after_operation(" +
				" id varchar(64)  not null," +
				" option_id varchar(64)  not null," +
				" operation_name varchar(255) NULL DEFAULT NULL," +
				" operation_description varchar(255) NULL DEFAULT NULL," +
				" operation_high int NULL DEFAULT NULL," +
				" operation_middle int NULL DEFAULT NULL," +
				" operation_low int NULL DEFAULT NULL," +
				" operation_type int NULL DEFAULT NULL," +
				" operation_class varchar(255) NULL DEFAULT NULL," +
				" create_time TIMESTAMP NULL DEFAULT NULL," +
				" update_time TIMESTAMP NULL DEFAULT NULL," +
				" enable int NULL DEFAULT NULL," +
				" def int NULL DEFAULT NULL," +
				" PRIMARY KEY (id)" +
				");");

		//web hook 方式
		initSqls.add("create table warn_web_hook_config\n" +
				"(\n" +
				"    id                        varchar(255)  not null,\n" +
				"    ms_name                   varchar(255)  not null,\n" +
				"    web_hook_url              varchar(1024) not null,\n" +
				"    web_hook_content_template TEXT          null,\n" +
				"    timeout                   int           null,\n" +
				"    enable                    int           null,\n" +
				"    create_time               datetime      null,\n" +
				"    update_time               datetime      null,\n" +
				"    constraint warn_web_hook_config_pk\n" +
				"        primary key (id)\n" +
				")");


		// 告警系统自定义 license
		initSqls.add("create table warn_custom_license\n" +
				"(\n" +
				"    crm_id       varchar(255)                       not null,\n" +
				"    company_name varchar(1000)                      not null,\n" +
				"    expire_date  varchar(255)                       null,\n" +
				"    license_code varchar(1000)                      null,\n" +
				"    create_time  datetime default CURRENT_TIMESTAMP null,\n" +
				"    update_time  datetime default CURRENT_TIMESTAMP null,\n" +
				"    enable       int      default 1                 not null,\n" +
				"    primary key (crm_id)\n" +
				")");

		initSqls.add("create table weaver_im_leveldb_node_info\n" +
				"(\n" +
				"    id            bigint       not null,\n" +
				"    server_id     varchar(255) not null,\n" +
				"    machine_id    varchar(255) not null,\n" +
				"    node_type     varchar(64)  null,\n" +
				"    master_ip     varchar(64)  not null,\n" +
				"    machine_order int          not null,\n" +
				"    master_port   int          null,\n" +
				"    master_sport  int          null,\n" +
				"    slave_ip      varchar(64)  null,\n" +
				"    slave_port    int          null,\n" +
				"    slave_server_id    varchar(255)          null,\n" +
				"    node_id       int          null,\n" +
				"    create_time   datetime     null,\n" +
				"    update_time   datetime     null,\n" +
				"    enable        int          null\n" +
				");");

		initSqls.add("CREATE TABLE `monitor_datasource`  (" +
				"  `id` varchar(255)   NOT NULL COMMENT '数据源id（主键）'," +
				"  `query_way` int(0) NULL DEFAULT NULL COMMENT '查询数据方式（eg：1、最近一条数据2、最近一小时平均 3、最近3分钟次数 4、自定义java代码 5、自定义sql ）'," +
				"  `datasource_name` varchar(255)  COMMENT '数据源名称'," +
				"  `type` varchar(255)  COMMENT '数据源类型'," +
				"  `url` varchar(255)  COMMENT '数据源URL'," +
				"  `username` varchar(255)  COMMENT '数据源名称'," +
				"  `password` varchar(255)  COMMENT '数据源密码'," +
				"  `database_name` varchar(255)  COMMENT '数据库名称'," +
				"  `table_name` varchar(255)  COMMENT '数据表名称'," +
				"  `fields` varchar(255)  COMMENT '监控字段名称(,)'," +
				"  `time_field` varchar(255)  COMMENT '时间字段'," +
				"  `query_sql` text  NULL COMMENT '查询sql'," +
				"  `class_name` varchar(255)  COMMENT 'class类名称'," +
				"  `condition_fields` varchar(255)  COMMENT '条件字段'," +
				"  `show_name` varchar(255)  COMMENT '显示名称'," +
				"  `description` varchar(255)  COMMENT '数据源描述'," +
				"  `result_type` int(0) NULL DEFAULT NULL COMMENT '返回数据类型(2、布尔值 1、数据集合)'," +
				"  `enable` int(0) NULL DEFAULT NULL COMMENT '是否启用数据源 0未启动，1启用'," +
				"  `create_time` datetime(0) NULL DEFAULT NULL," +
				"  `modify_time` datetime(0) NULL DEFAULT NULL," +
				"  PRIMARY KEY (`id`) " +
				")");
		// These seed rows use fixed ids, and id is the primary key, so each lands once. Changes to
		// a row here do not reach a database that already holds that id. query_way and result_type
		// use the codes listed in the column comments above.
		initSqls.add("INSERT INTO `monitor_datasource`(`id`, `query_way`, `datasource_name`, `type`, `url`, `username`, `password`, `database_name`, `table_name`, `fields`, `time_field`, `query_sql`, `class_name`, `condition_fields`, `show_name`, `description`, `result_type`, `create_time`, `modify_time`, `enable`) VALUES ('1', 3, 'e10_jvm_data', 'monitor_db', NULL, NULL, NULL, NULL, 'JVM_MEM_INFO', 'FGC', 'INFO_TIME', NULL, NULL, 'SERVERID', 'JVM内存FGC次数', 'JVM内存FGC次数', 1, '2022-04-21 17:30:23', '2022-04-21 17:30:26', 1);");
		initSqls.add("INSERT INTO `monitor_datasource`(`id`, `query_way`, `datasource_name`, `type`, `url`, `username`, `password`, `database_name`, `table_name`, `fields`, `time_field`, `query_sql`, `class_name`, `condition_fields`, `show_name`, `description`, `result_type`, `create_time`, `modify_time`, `enable`) VALUES ('2', 4, 'e10_thread', 'monitor_db', NULL, NULL, NULL, NULL, 'CONCURRENT_INFO', 'WEAVER_THREAD_COUNT', 'INFO_TIME', NULL, NULL, 'SERVERID', '应用总线程数', '应用总线程数', 1, '2022-04-21 17:40:29', '2022-04-21 17:40:31', 1);");
		// fields holds an expression, not a column name. ActiveCount 30 with MaxActive 200 gives
		// 100*30/200 = 15, the share in percent. Multiplying before dividing keeps the value where
		// integer division truncates: 1 of 3 gives 33 rather than 0. A MaxActive of 0 has no
		// defined result.
		initSqls.add("INSERT INTO `monitor_datasource`(`id`, `query_way`, `datasource_name`, `type`, `url`, `username`, `password`, `database_name`, `table_name`, `fields`, `time_field`, `query_sql`, `class_name`, `condition_fields`, `show_name`, `description`, `result_type`, `create_time`, `modify_time`, `enable`) VALUES ('3', 5, 'e10_DB_pool', 'monitor_db', NULL, NULL, NULL, NULL, 'e10druidpoolinfo', '100*ActiveCount/MaxActive', 'INFO_TIME', NULL, NULL, 'SERVERID', '应用已用连接数百分比', '应用已用数据库连接数百分比', 1, '2022-04-21 18:11:16', '2022-04-21 18:11:19', 1);");
		initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
				"                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
				"                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
				"VALUES ('34', 1, 'around_server_status', null, null, null, null, null, null, null, null, null,\n" +
				"        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.AroundServerStatusWarning', 'SERVERID', '周边服务状态',\n" +
				"        '周边服务状态', 2, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");
		initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('35', 1, 'server_nfs', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.NfsWarning', 'machine_id', 'Nfs挂载检查', 'Nfs挂载检查', 3, 1, '2024-03-14 15:37:35', '2024-03-14 15:37:36')");
		initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('37', 1, 'e10_db_connect_status', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.AppDbConnectWarning', 'SERVERID', '服务数据库连接状态', '服务数据库连接状态', 3, 1, '2024-05-08 10:10:26', '2024-05-08 10:10:30');");

		initSqls.add("CREATE TABLE warn_center_way_employee\n" +
				"(\n" +
				"    id               bigint,\n" +
				"    warn_way_id        varchar(255),\n" +
				"    employee_id       bigint,\n" +
				"    username         varchar(255) NULL DEFAULT NULL,\n" +
				"    mobile           bigint,\n" +
				"    job_num          varchar(255) NULL DEFAULT NULL,\n" +
				"    tenant_key        varchar(255),\n" +
				"    enable           int          NULL DEFAULT NULL,\n" +
				"    create_time      datetime(0) NULL DEFAULT NULL,\n" +
				"    update_time      datetime(0) NULL DEFAULT NULL,\n" +
				"    PRIMARY KEY (id)\n" +
				")");

		initSqls.add("CREATE TABLE e10_table_size\n" +
				"(\n" +
				"    id                  BIGINT(0)    NOT NULL,\n" +
				"    db_instance           varchar(255) NULL DEFAULT NULL,\n" +
				"    table_schema           varchar(255) NULL DEFAULT NULL,\n" +
				"    table_name             varchar(255)  NULL DEFAULT NULL,\n" +
				"    size_gb              double         NULL,\n" +
				"    create_time         datetime     NULL DEFAULT NULL,\n" +
				"    update_time         datetime     NULL DEFAULT NULL,\n" +
				"    enable              int          NULL DEFAULT NULL,\n" +
				"    PRIMARY KEY (id)\n" +
				");");

		initSqls.add("create table up_sqlfileloginfo(" +
                "id  decimal(20,0) primary key  comment 'ID', " +
                "server_id varchar(64)  comment '发起执行脚本动作的服务id', " +
                "task_id varchar(64)  comment '发起执行脚本的任务Id', " +
                "merge_service_name varchar(200) comment '发起执行脚本动作的合体服务名（ecology下一级目录）例如:weaver-allinone-base', " +
                "db_name varchar(100) not null  comment 'dbname', " +
                "sqlfilename varchar(300) not null comment '脚本文件名', " +
                "expendtime int comment '脚本执行耗时', " +
                "exectime datetime default current_timestamp comment '执行时间戳', " +
                "dest_location varchar(20) default 'EC' comment 'sql脚本执行到的目标位置：EC，EM,安装时用EC默认值即可' )");

		initSqls.add("create table up_microserviceversion (" +
                "id  decimal(20,0) primary key  comment 'ID', " +
                "single_service_name  VARCHAR(200) comment '单个的服务名（对应的是不带后缀的项目编译后的war/jar包名）:weaver-meeting-service', " +
                "single_service_version  VARCHAR(30)    comment '单个微服务的版本号：1.0.1,1.0.2....', " +
                "single_project_name VARCHAR(200) comment 'gitlab上的项目名:weaver-meeting', " +
                "content VARCHAR(2000) comment '单个微服务版本对应的内容', " +
                "operation_time datetime comment '操作日期时间' " +
                " )");

		// update_time refreshes itself on every row update through ON UPDATE; create_time is set
		// only on insert.
		initSqls.add("CREATE TABLE `server_info_log` (\n" +
				"  `id` bigint NOT NULL AUTO_INCREMENT COMMENT 'id',\n" +
				"  `server_id` varchar(64)  NOT NULL ,\n" +
				"  `log_time` int NOT NULL ,\n" +
				"  `deleted` int NOT NULL DEFAULT '0' ,\n" +
				"  `create_time` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
				"  `update_time` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP ,\n" +
				"  `is_open` int DEFAULT NULL ,\n" +
				"  `is_master_monitor` int DEFAULT NULL ,\n"+
				"  PRIMARY KEY (`id`) \n" +
				")   ;");
		initSqls.add("ALTER TABLE `server_info_log` \n" +
				"ADD COLUMN `is_master_monitor` int DEFAULT NULL ;");

		//big-screen
		initSqls.add("CREATE TABLE `dashboard_card`  (\n" +
				"  `id` int(0) NOT NULL AUTO_INCREMENT,\n" +
				"  `name` varchar(255)  NULL DEFAULT NULL,\n" +
				"  `show_name` varchar(255)  NULL DEFAULT NULL,\n" +
				"  `title` varchar(255)  NULL DEFAULT NULL,\n" +
				"  `create_time` datetime(0) NULL DEFAULT NULL,\n" +
				"  `modify_time` datetime(0) NULL DEFAULT NULL,\n" +
				"  `card_type` varchar(1024) NULL DEFAULT NULL,\n" +
				"  `def` int(0) NULL DEFAULT NULL,\n" +
				"  `enable` int(0) NULL DEFAULT NULL,\n" +
				"  PRIMARY KEY (`id`)\n" +
				") ");
		initSqls.add("ALTER TABLE `dashboard_card` \n" +
				"ADD COLUMN `card_type` varchar(1024) NULL DEFAULT NULL;");
		// MODIFY restates the whole column, and AUTO_INCREMENT is not restated here. After this,
		// id is a plain varchar that every insert must supply. The same holds for the other
		// dashboard tables changed below.
		initSqls.add("ALTER TABLE dashboard_card MODIFY COLUMN `id` varchar(255) NOT NULL");

		initSqls.add("CREATE TABLE `dashboard_card_grid`  (\n" +
				"  `id` int(0) NOT NULL AUTO_INCREMENT,\n" +
				"  `card_id` int(0) NULL DEFAULT NULL,\n" +
				"  `grid_id` int(0) NULL DEFAULT NULL,\n" +
				"  `create_time` datetime(0) NULL DEFAULT NULL,\n" +
				"  `modify_time` datetime(0) NULL DEFAULT NULL,\n" +
				"  `def` int(0) NULL DEFAULT NULL,\n" +
				"  `enable` int(0) NULL DEFAULT NULL,\n" +
				"  PRIMARY KEY (`id`) \n" +
				") ");
		initSqls.add("ALTER TABLE dashboard_card_grid MODIFY COLUMN `id` varchar(255) NOT NULL");
		// card_id and grid_id become NOT NULL strings, matching the varchar ids of the tables they
		// point to, so inserts must supply both.
		initSqls.add("ALTER TABLE dashboard_card_grid MODIFY COLUMN `card_id` varchar(255) NOT NULL");
		initSqls.add("ALTER TABLE dashboard_card_grid MODIFY COLUMN `grid_id` varchar(255) NOT NULL");


		initSqls.add("CREATE TABLE `dashboard_grid`  (\n" +
				"  `id` int(0) NOT NULL AUTO_INCREMENT,\n" +
				"  `name` varchar(255)  NULL DEFAULT NULL,\n" +
				"  `show_name` varchar(255)  NULL DEFAULT NULL,\n" +
				"  `x` int(0) NULL DEFAULT NULL,\n" +
				"  `y` int(0) NULL DEFAULT NULL,\n" +
				"  `width` int(0) NULL DEFAULT NULL,\n" +
				"  `height` int(0) NULL DEFAULT NULL,\n" +
				"  `create_time` datetime(0) NULL DEFAULT NULL,\n" +
				"  `modify_time` datetime(0) NULL DEFAULT NULL,\n" +
				"  `def` int(0) NULL DEFAULT NULL,\n" +
				"  `enable` int(0) NULL DEFAULT NULL,\n" +
				"  `layout` varchar(1024) NULL DEFAULT NULL,\n" +
				"  PRIMARY KEY (`id`) \n" +
				")");
		initSqls.add("ALTER TABLE dashboard_grid MODIFY COLUMN `id` varchar(255) NOT NULL");
		initSqls.add("ALTER TABLE dashboard_grid ADD COLUMN `layout` varchar(1024) NULL DEFAULT NULL");


		initSqls.add("CREATE TABLE `dashboard_model`  (\n" +
				"  `id` varchar(255) NOT NULL,\n" +
				"  `name` varchar(255)  NULL DEFAULT NULL,\n" +
				"  `show_name` varchar(255)  NULL DEFAULT NULL,\n" +
				"  `desc` varchar(255)  NULL DEFAULT NULL,\n" +
				"  `width` int(0) NULL DEFAULT NULL,\n" +
				"  `height` int(0) NULL DEFAULT NULL,\n" +
				"  `create_time` datetime(0) NULL DEFAULT NULL,\n" +
				"  `modify_time` datetime(0) NULL DEFAULT NULL,\n" +
				"  `def` int(0) NULL DEFAULT NULL,\n" +
				"  `enable` int(0) NULL DEFAULT NULL,\n" +
				"  PRIMARY KEY (`id`) \n" +
				")");
		initSqls.add("ALTER TABLE dashboard_model MODIFY COLUMN `id` varchar(255) NOT NULL");
		// desc is a reserved word; renaming it to model_desc removes the need to quote it.
		initSqls.add("ALTER TABLE dashboard_model CHANGE `desc` `model_desc` varchar(255) NOT NULL");

		initSqls.add("CREATE TABLE `dashboard_model_grid`  (\n" +
				"  `id` int(0) NOT NULL AUTO_INCREMENT,\n" +
				"  `model_id` int(0) NULL DEFAULT NULL,\n" +
				"  `grid_id` int(0) NULL DEFAULT NULL,\n" +
				"  `create_time` datetime(0) NULL DEFAULT NULL,\n" +
				"  `modify_time` datetime(0) NULL DEFAULT NULL,\n" +
				"  `def` int(0) NULL DEFAULT NULL,\n" +
				"  `enable` int(0) NULL DEFAULT NULL,\n" +
				"  PRIMARY KEY (`id`) \n" +
				") ");
		initSqls.add("ALTER TABLE dashboard_model_grid MODIFY COLUMN `id` varchar(255) NOT NULL");
		initSqls.add("ALTER TABLE dashboard_model_grid MODIFY COLUMN `model_id` varchar(255) NOT NULL");
		initSqls.add("ALTER TABLE dashboard_model_grid MODIFY COLUMN `grid_id` varchar(255) NOT NULL");

		// unique_mgc allows at most one row per model_grid_id. The index survives the later change
		// of that column to varchar.
		initSqls.add("CREATE TABLE `dashboard_model_grid_card`  (\n" +
				"  `id` int(0) NOT NULL AUTO_INCREMENT,\n" +
				"  `model_grid_id` int(0) NOT NULL,\n" +
				"  `card_grid_id` int(0) NULL DEFAULT NULL,\n" +
				"  `create_time` datetime(0) NULL DEFAULT NULL,\n" +
				"  `modify_time` datetime(0) NULL DEFAULT NULL,\n" +
				"  `def` int(0) NULL DEFAULT NULL,\n" +
				"  `enable` int(0) NULL DEFAULT NULL,\n" +
				"  PRIMARY KEY (`id`),\n" +
				"  UNIQUE INDEX `unique_mgc`(`model_grid_id`) \n" +
				")");
		initSqls.add("ALTER TABLE dashboard_model_grid_card MODIFY COLUMN `id` varchar(255) NOT NULL");
		initSqls.add("ALTER TABLE dashboard_model_grid_card MODIFY COLUMN `model_grid_id` varchar(255) NOT NULL");
		initSqls.add("ALTER TABLE dashboard_model_grid_card MODIFY COLUMN `card_grid_id` varchar(255) NOT NULL");

		initSqls.add("CREATE TABLE `monitor_system_settings`  (\n" +
				"  `set_name` varchar(255) NOT NULL COMMENT '设置名称',\n" +
				"  `set_value` varchar(255) NULL DEFAULT NULL COMMENT '设置值',\n" +
				"  PRIMARY KEY (`set_name`)\n" +
				")");

		initSqls.add("CREATE TABLE server_install_info ( id int PRIMARY KEY AUTO_INCREMENT, server_type varchar(50) NULL COMMENT '类型', server_name varchar(100) NULL, install_path varchar(255) NULL, is_merge varchar(10) NULL, include_service text NULL, main_db varchar(100) NULL, project_name varchar(255) NULL, chinese_name varchar(255) NULL, package_name varchar(255) NULL, `desc` varchar(255) NULL, data_id varchar(255) NULL, init_xmx int NULL, module varchar(255) NULL, is_need varchar(10) NULL, front_module varchar(255) NULL, dependent_service varchar(255) NULL, if_allinone varchar(20) NULL, if_merge varchar(20) NULL, create_time datetime NULL DEFAULT CURRENT_TIMESTAMP, update_time datetime NULL DEFAULT CURRENT_TIMESTAMP, deleted int NULL DEFAULT 0 ) COMMENT '安装服务后的信息';");

		// task_id is not in the server_install_info CREATE and is defined only here.
		initSqls.add("alter table server_install_info add task_id varchar(255) null");

		initSqls.add("CREATE TABLE `entity_disk` (\n" +
				"  `id` bigint NOT NULL AUTO_INCREMENT,\n" +
				"  `total` int DEFAULT NULL,\n" +
				"  `used` int DEFAULT NULL,\n" +
				"  `unused` int DEFAULT NULL,\n" +
				"  `percentage` float DEFAULT NULL,\n" +
				"  `ip` varchar(64)  DEFAULT NULL,\n" +
				"  `shell_path` varchar(255)  DEFAULT NULL,\n" +
				"  `create_time` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
				"  `update_time` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,\n" +
				"  PRIMARY KEY (`id`)\n" +
				")");

		initSqls.add("create table server_log_length\n" +
				"(\n" +
				"    id                   varchar(64) not null,\n" +
				"    log_manager_id       varchar(64) not null,\n" +
				"    log_dir_length       bigint      null,\n" +
				"    log_all_length       bigint      null,\n" +
				"    log_file_length_json TEXT        null,\n" +
				"    info_time            datetime    null,\n" +
				"    primary key (id)\n" +
				");\n");
		// (log_manager_id, info_time) serves one log manager's rows by time. The info_time-only
		// index that follows covers scans across all managers.
		initSqls.add("create index ix_sll_lmiit on server_log_length(log_manager_id,info_time);");
		// Backs the info_time range delete below, so it has to be queued before that delete.
		initSqls.add("create index ix_sll_it on server_log_length(info_time);");

		// The cut-off is one day back: 24*60*60*1000 = 86,400,000 ms. That product is computed in
		// int arithmetic but stays well under the int limit of 2,147,483,647, and is then
		// subtracted from the long clock value. The instant is fixed when the list is built, not
		// when the DELETE runs.
		long time = System.currentTimeMillis()-24*60*60*1000;
		// The layout of the literal comes from Const.SIMPLE_DATE_FORMAT. It has to be a form the
		// database compares correctly with a datetime column when quoted.
		String dateStr = Const.SIMPLE_DATE_FORMAT.format(time);
		// Prunes server_log_length to the last day whenever the list runs. The value is produced
		// here from the clock and never from input. The info_time index queued just above is what
		// this range delete can use on a fresh database.
		initSqls.add("DELETE FROM server_log_length WHERE info_time<'"+dateStr+"'");

		//redis监控页面
		initSqls.add("CREATE TABLE redis_data (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,redisName VARCHAR (50 ) NOT NULL,redis_RssMem BIGINT NOT NULL,redis_userMen BIGINT NOT NULL,redis_usercpu DOUBLE NOT NULL,redis_key BIGINT NOT NULL,redis_QPS DOUBLE NOT NULL,times BIGINT NOT NULL,redis_syscpu DECIMAL NOT NULL,clientNum VARCHAR (50 ) NOT NULL )");

		initSqls.add("CREATE TABLE `monitor_system_settings`  (\n" +
				"  `set_name` varchar(255) NOT NULL COMMENT '设置名称',\n" +
				"  `set_value` varchar(255) NULL DEFAULT NULL COMMENT '设置值',\n" +
				"  PRIMARY KEY (`set_name`)\n" +
				")");
		initSqls.add("CREATE TABLE `entity_disk` (\n" +
				"  `id` bigint NOT NULL AUTO_INCREMENT,\n" +
				"  `total` int DEFAULT NULL,\n" +
				"  `used` int DEFAULT NULL,\n" +
				"  `unused` int DEFAULT NULL,\n" +
				"  `percentage` float DEFAULT NULL,\n" +
				"  `ip` varchar(64)  DEFAULT NULL,\n" +
				"  `shell_path` varchar(255)  DEFAULT NULL,\n" +
				"  `create_time` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
				"  `update_time` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,\n" +
				"  PRIMARY KEY (`id`)\n" +
				")");
		//redis监控页面
		initSqls.add("CREATE TABLE redis_data (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,redisName VARCHAR (50 ) NOT NULL,redis_RssMem BIGINT NOT NULL,redis_userMen BIGINT NOT NULL,redis_usercpu DOUBLE NOT NULL,redis_key BIGINT NOT NULL,redis_QPS DOUBLE NOT NULL,times BIGINT NOT NULL,redis_syscpu DECIMAL NOT NULL,clientNum VARCHAR (50 ) NOT NULL )");

		// create_time has no insert default but has ON UPDATE CURRENT_TIMESTAMP, so it is NULL on
		// insert and overwritten on every update. update_time is the column filled on insert. The
		// other system_* tables and the two log tables below use the same definitions.
		initSqls.add("CREATE TABLE `system_area` (\n" +
				"  `id` int NOT NULL AUTO_INCREMENT,\n" +
				"  `area_name` varchar(200)  DEFAULT NULL,\n" +
				"  `node_type` varchar(255)  DEFAULT NULL,\n" +
				"  `create_time` datetime DEFAULT NULL ON UPDATE CURRENT_TIMESTAMP,\n" +
				"  `update_time` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,\n" +
				"  `deleted` tinyint DEFAULT NULL,\n" +
				"  `area_type` varchar(255)  DEFAULT NULL,\n" +
				"  PRIMARY KEY (`id`) \n" +
				") ENGINE=InnoDB ");
		// The unique key is (deleted, area_name), so an area name can appear once per deleted
		// value. A unique index does not treat NULLs as equal, so rows whose deleted is NULL may
		// repeat a name. The statement fails if existing rows already break the rule.
		initSqls.add(" ALTER TABLE `system_area`\n" +
				" ADD UNIQUE INDEX `idx_area`(`deleted`, `area_name`);");

		initSqls.add("CREATE TABLE `system_node` (\n" +
				"  `id` int NOT NULL AUTO_INCREMENT,\n" +
				"  `area_id` varchar(200) DEFAULT NULL,\n" +
				"  `create_time` datetime DEFAULT NULL ON UPDATE CURRENT_TIMESTAMP,\n" +
				"  `update_time` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,\n" +
				"  `deleted` tinyint DEFAULT NULL,\n" +
				"  `node_id` varchar(255) DEFAULT NULL,\n" +
				"  `node_type` varchar(255)  DEFAULT NULL,\n" +
				"  PRIMARY KEY (`id`)\n" +
				") ENGINE=InnoDB " );
		initSqls.add("CREATE TABLE `system_relation` (\n" +
				"  `id` bigint NOT NULL AUTO_INCREMENT,\n" +
				"  `node_id` bigint NOT NULL ,\n" +
				"  `next_node` bigint NOT NULL ,\n" +
				"   `next_memo` varchar(255) DEFAULT NULL ,\n" +
				"  `create_time` datetime DEFAULT NULL ON UPDATE CURRENT_TIMESTAMP,\n" +
				"  `update_time` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,\n" +
				"  `deleted` tinyint DEFAULT NULL ,\n" +
				"  PRIMARY KEY (`id`)\n" +
				") ENGINE=InnoDB " );
		initSqls.add("CREATE TABLE `system_node_priority` (\n" +
				"  `id` bigint NOT NULL AUTO_INCREMENT,\n" +
				"  `node_id` varchar(200)  DEFAULT NULL,\n" +
				"  `area_id` varchar(200) DEFAULT NULL,\n" +
				"  `create_time` datetime DEFAULT NULL ON UPDATE CURRENT_TIMESTAMP,\n" +
				"  `update_time` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,\n" +
				"  `deleted` tinyint DEFAULT NULL,\n" +
				"  PRIMARY KEY (`id`)\n" +
				") ENGINE=InnoDB " );

		initSqls.add("create table monitor_version_logs\n" +
				"(\n" +
				"  `id` bigint NOT NULL AUTO_INCREMENT,\n" +
				"    monitor_type   varchar(200)                       null,\n" +
				"    version   varchar(255)                       null,\n" +
				"  `create_time` datetime DEFAULT NULL ON UPDATE CURRENT_TIMESTAMP,\n" +
				"  `update_time` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,\n" +
				"    memo         text                               null,\n" +
				"  PRIMARY KEY (`id`)\n" +
				" );");
		initSqls.add("create table temporary_up_log\n" +
				"(\n" +
				"  `id` bigint NOT NULL AUTO_INCREMENT,\n" +
				"    ip     varchar(200)                       null,\n" +
				"    server_name   varchar(200)                   null,\n" +
				"    source   varchar(200)                   null,\n" +
				"    port     bigint                       null,\n" +
				"    up_down     int                       null,\n" +
				"  `create_time` datetime DEFAULT NULL ON UPDATE CURRENT_TIMESTAMP,\n" +
				"  `update_time` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,\n" +
				"  PRIMARY KEY (`id`)\n" +
				" );");
		initSqls.add("create table server_waring_setting\n" +
				"(\n" +
				"  `id` bigint NOT NULL AUTO_INCREMENT,\n" +
				"    open_status  tinyint(1)   null,\n" +
				"    runtime      int          null,\n" +
				"    runtime_num  int          null,\n" +
				"    auto_restart tinyint(1)   null,\n" +
				"    mix_node     int          null,\n" +
				"    waring_time  int          null,\n" +
				"  PRIMARY KEY (`id`)\n" +
				" );");

		initSqls.add("create table mq_monitor_message\n" +
				"(\n" +
				"    id             int auto_increment\n" +
				"        primary key,\n" +
				"    total          bigint                             not null,\n" +
				"    ready          bigint                             not null,\n" +
				"    unacknowledged bigint                             not null,\n" +
				"    queues_total   bigint                             not null,\n" +
				"    create_time    datetime default CURRENT_TIMESTAMP not null \n" +
				");");

		// The mq_monitor_message CREATE has no ip column. This ALTER is its only source on a fresh
		// database too, so it must follow the CREATE.
		initSqls.add(" ALTER TABLE `mq_monitor_message`\n" +
                "        ADD COLUMN `ip` varchar(255) NULL AFTER `create_time`;");

		initSqls.add("create table mq_monitor\n" +
				"(\n" +
				"    id              int auto_increment primary key,\n" +
				"    sockets_used    bigint                             not null,\n" +
				"    sockets_total   bigint                             not null,\n" +
				"    mem_used        bigint                             not null,\n" +
				"    mem_limit       bigint                             not null,\n" +
				"    disk_free_limit bigint                             not null,\n" +
				"    disk_free       bigint                             not null,\n" +
				"    ip              varchar(20)                        not null,\n" +
				"    create_time     datetime default CURRENT_TIMESTAMP not null \n" +
				");");
		// update_time has a default but no ON UPDATE clause, so it keeps the insert time unless a
		// statement sets it.
		initSqls.add("create table rabbitMq_message\n" +
                "                (\n" +
                "                    id              int auto_increment primary key,\n" +
                "                   queue_name  varchar(200)                              null,\n" +
                "                  total   bigint                              null,\n" +
                "                   ready_count       bigint                              null,\n" +
                "                   unacked_count       bigint                              null,\n" +
                "                  durable      boolean                              null,\n" +
                "                    memory   bigint                              null,\n" +
                "      consumer_count    bigint                              null,\n" +
                "                  incoming              varchar(200)                         null,\n" +
                "     deliver_get             varchar(200)                         null,\n" +
                "                   ack             varchar(200)                         null,\n" +
                "                    create_time     datetime default CURRENT_TIMESTAMP not null ,\n" +
                "       update_time     datetime default CURRENT_TIMESTAMP not null \n" +
                "                );");

        // rabbitMq_message likewise gets ip only from this ALTER, placed after create_time.
        initSqls.add(" ALTER TABLE `rabbitMq_message`\n" +
                "        ADD COLUMN `ip` varchar(255) NULL AFTER `create_time`;");


		initSqls.add("create index ix_ed_ip_sp on entity_disk(ip,shell_path)");
		initSqls.add("create index ix_ed_isi on entity_disk(ip,shell_path,id)");
		initSqls.add("create index ix_ed_ct on entity_disk(create_time)");
		// The unique key is (ip, shell_path, create_time), and create_time is a datetime without
		// fractions. Two samples for the same ip and path in the same second therefore collide.
		// Creating the index fails while existing rows already repeat such a triple.
		initSqls.add("ALTER TABLE `entity_disk` \n" +
				"ADD UNIQUE INDEX `ix_ndex_disk`(`ip`, `shell_path`, `create_time`);");

		initSqls.add("create index ix_e10ddb_it on e10druidpoolinfo(info_time)");
		initSqls.add("create index ix_e10ddb_ac_ma on e10druidpoolinfo(ActiveCount,MaxActive)");
		// node_id is nullable, so this unique index allows any number of rows without a node_id.
		initSqls.add("create UNIQUE  index ix_systemNode on system_node(node_id)");
		// Uniqueness covers (user_name, status), so the same user name may exist once per status
		// value.
		initSqls.add("create table monitor_user\n" +
				"(\n" +
				"    id          bigint auto_increment\n" +
				"        primary key,\n" +
				"    user_name   varchar(64)                        null,\n" +
				"    nick_name   varchar(64)                        null,\n" +
				"    password    varchar(64)                        null,\n" +
				"    status      varchar(64)                        null,\n" +
				"    create_time datetime default CURRENT_TIMESTAMP ,\n" +
				"    update_time datetime default CURRENT_TIMESTAMP  on update CURRENT_TIMESTAMP,\n" +
				"    constraint monitor_user_user_name_status_index\n" +
				"        unique (user_name, status)\n" +
				");");
		initSqls.add("create table monitor_user_role\n" +
				"(\n" +
				"    user_id bigint auto_increment,\n" +
				"    role_id bigint default 0 not null,\n" +
				"    primary key (user_id, role_id)\n" +
				")");
		initSqls.add("create table monitor_role_menu\n" +
				"(\n" +
				"    role_id bigint auto_increment,\n" +
				"    menu_id bigint default 0 not null,\n" +
				"    primary key (role_id, menu_id)\n" +
				");");
		initSqls.add("create table monitor_role_server\n" +
				"(\n" +
				"    server_name varchar(200) not null,\n" +
				"    role_id     bigint auto_increment,\n" +
				"    primary key (role_id, server_name)\n" +
				");");
		initSqls.add("create table monitor_role\n" +
				"(\n" +
				"    id          bigint auto_increment\n" +
				"        primary key,\n" +
				"    name        varchar(128)     null,\n" +
				"    role_key    varchar(100)     null,\n" +
				"    status      char default '0' null,\n" +
				"    del_flag    int  default 0   null,\n" +
				"    create_by   bigint           null,\n" +
				"    create_time datetime         null,\n" +
				"    update_by   bigint           null,\n" +
				"    update_time datetime         null,\n" +
				"    remark      varchar(500)     null,\n" +
				"    constraint monitor_role_name_index\n" +
				"        unique (name)\n" +
				");");
		initSqls.add("create table monitor_menu\n" +
				"(\n" +
				"    id          bigint auto_increment\n" +
				"        primary key,\n" +
				"    menu_name   varchar(64) default 'NULL' not null,\n" +
				"    component   varchar(255)               null,\n" +
				"    status      char        default '0'    null,\n" +
				"    perms       varchar(100)               null,\n" +
				"    create_by   bigint                     null,\n" +
				"    create_time datetime                   null,\n" +
				"    update_by   bigint                     null,\n" +
				"    update_time datetime                   null,\n" +
				"    del_flag    int         default 0      null,\n" +
				"    remark      varchar(500)               null,\n" +
				"    parent_id   int                        null,\n" +
				"    type        int                        null,\n" +
				"    constraint monitor_menu_perms_index\n" +
				"        unique (perms)\n" +
				");");
		//es健康监控
        initSqls.add("CREATE TABLE es_data (\n" +
                "    id BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '主键',\n" +
                "    active_shards INT COMMENT '类型',\n" +
                "    unassigned_shards INT,\n" +
                "    relocating_shards INT,\n" +
                "    status VARCHAR(255),\n" +
                "    ip VARCHAR(255),\n" +
                "    number_of_nodes VARCHAR(255),\n" +
                "    node_key VARCHAR(255),\n" +
                "    query_total VARCHAR(255),\n" +
                "    query_time_in_millis VARCHAR(255),\n" +
                "    fetch_time_in_millis VARCHAR(255),\n" +
                "    data_nodes VARCHAR(255),\n" +
                "    active_primary_shards INT,\n" +
                "    index_total BIGINT,\n" +
                "    index_time_in_millis BIGINT,\n" +
                "    total_time_in_millis BIGINT,\n" +
                "    create_time DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',\n" +
                "    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间'\n" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;");
        //已删除服务记录历史
		initSqls.add("create table server_deleted\n" +
				"(\n" +
				"    id             varchar(255) not null,\n" +
				"    server_name             varchar(255) not null,\n" +
				"    ip             varchar(255) not null,\n" +
				"    serverport             varchar(255) not null,\n" +
				"    machine_name             varchar(255) not null,\n" +
				"    deleted_time   datetime     not null,\n" +
				"    operation_user varchar(255) null,\n" +
				"    constraint server_deleted_log_pk\n" +
				"        primary key (id)\n" +
				");\n" +
				"\n");

		//系统事件分类管理表
		initSqls.add("create table system_log_event_option\n" +
				"(\n" +
				"    id              varchar(255) not null,\n" +
				"    event_name      varchar(255) not null,\n" +
				"    event_desc      varchar(255) null,\n" +
				"    system_log_path varchar(255) null,\n" +
				"    catch_keywords  varchar(255) null,\n" +
				"    update_time     datetime     null,\n" +
				"    create_time     datetime     null,\n" +
				"    enable          int          not null\n" +
				");");
		// The table is created without a key and keyed here. On an existing table this fails if id
		// values already repeat.
		initSqls.add("alter table system_log_event_option\n" +
				"    add constraint system_log_event_option_pk\n" +
				"        primary key (id);");

		// The primary key is added by the ALTER above before this seed runs. On a later run this
		// insert therefore fails on id '1' instead of adding a second row, so keep that order.
		// catch_keywords is a regular expression that matches any line containing Kill process.
		initSqls.add("INSERT INTO system_log_event_option (id, event_name, event_desc, system_log_path, catch_keywords, update_time, create_time, enable) VALUES ('1', '操作系统杀进程事件', '操作系统杀进程事件', '/var/log/messages', '.*Kill process.*', '2023-06-14 11:11:44', '2023-06-14 11:11:47', 1);");

		//系统事件表
		initSqls.add("create table system_log_event\n" +
				"(\n" +
				"    id              varchar(255) not null,\n" +
				"    option_id      varchar(255) not null,\n" +
				"    machine_id      varchar(255) not null,\n" +
				"    log_detail      Text null,\n" +
				"    update_time     datetime     null,\n" +
				"    create_time     datetime     null\n" +
				");");
		// The table is keyed after creation, so ids that already repeat in it make this statement
		// fail.
		initSqls.add("alter table system_log_event\n" +
				"    add constraint system_log_event_pk\n" +
				"        primary key (id);");
		//服务安装配置参数
		initSqls.add("create table server_install_config\n" +
				"(\n" +
				"    id           int auto_increment,\n" +
				"    config_key   varchar(255)                       null,\n" +
				"    config_value varchar(255)                       null,\n" +
				"    config_desc  varchar(255)                       null,\n" +
				"    create_time  datetime default CURRENT_TIMESTAMP null,\n" +
				"    update_time  datetime default CURRENT_TIMESTAMP null,\n" +
				"    deleted      int      default 0                 null,\n" +
				"    taskId       varchar(255)                       null,\n" +
				"    constraint server_install_config_id_uindex\n" +
				"        unique (id)\n" +
				");");

		initSqls.add("create index ix_server_install_config_ck on server_install_config(config_key,taskId)");

		// group, key and value are reserved words and must stay quoted in every statement on this
		// table, as in the index below.
		initSqls.add("create table server_config_info_history\n" +
				"(\n" +
				"    id          int auto_increment\n" +
				"        primary key,\n" +
				"    data_id     varchar(255)                       null,\n" +
				"    `group`     varchar(255)                       null,\n" +
				"    `key`       varchar(255)                       null,\n" +
				"    `value`     longtext                           null,\n" +
				"    old_value   longtext                           null,\n" +
				"    create_time datetime default CURRENT_TIMESTAMP null,\n" +
				"    update_time datetime default CURRENT_TIMESTAMP null,\n" +
				"    deleted     int      default 0                 null,\n" +
				"    config_id   varchar(255)                       null,\n" +
				"    type        int      default 0                 null comment '类型 0 不变 1 改变 2 新增',\n" +
				"    operation   int      default 0                 null comment '操作方式 0 安装 1升级'\n" +
				");\n");
		initSqls.add("create index server_config_info_history_data_id_key_index on server_config_info_history (data_id, `key`);");
		// file_path and last_modify_time come only from these ALTERs.
		initSqls.add("alter table server_config_info_history add file_path varchar(255) null;");
		initSqls.add("alter table server_config_info_history add last_modify_time datetime null comment '文件最后修改的时间';");
		initSqls.add("create table monitor_log\n" +
				"(\n" +
				"    id          bigint auto_increment\n" +
				"        primary key,\n" +
				"    type   varchar(64)                        null,\n" +
				"    task_id   varchar(64)                        null,\n" +
				"    memo    longtext                        null,\n" +
				"    message      longtext                       null,\n" +
				"    status      int        default 0                  null,\n" +
				"    create_time datetime default CURRENT_TIMESTAMP \n" +
				");");
		initSqls.add("create table common_detect\n" +
				"(\n" +
				"    id          varchar(64)   not null,\n" +
				"    type        varchar(64)   not null,\n" +
				"    sign        varchar(64)   not null comment 'error/warning',\n" +
				"    level       varchar(64)   not null comment '严重/警告',\n" +
				"    sketch      varchar(512)  not null comment '概述',\n" +
				"    detail      varchar(1024) not null comment '详情',\n" +
				"    create_time datetime      not null DEFAULT CURRENT_TIMESTAMP\n" +
				");");

		initSqls.add(" CREATE TABLE monitor_check (\n" +
				"    id BIGINT AUTO_INCREMENT PRIMARY KEY,\n" +
				"    api_json VARCHAR(64),\n" +
				"    check_json VARCHAR(64),\n" +
				"    memo VARCHAR(64),\n" +
				"    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
				"    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP\n" +
				");");

		initSqls.add("create table mysql_frequency_data\n" +
				"(\n" +
				"    id          bigint auto_increment\n" +
				"        primary key,\n" +
				"    info   text                       null,\n" +
				"    count   varchar(64)                        null,\n" +
				"    create_time datetime default CURRENT_TIMESTAMP \n" +
				");");
		initSqls.add("create table mysql_runtime_data\n" +
				"(\n" +
				"    id          bigint auto_increment\n" +
				"        primary key,\n" +
				"    conversation_id   varchar(64)                        null,\n" +
				"    user   varchar(64)                        null,\n" +
				"    host    varchar(64)                        null,\n" +
				"    db     varchar(64)                        null,\n" +
				"    time     varchar(64)                        null,\n" +
				"    status     varchar(64)                        null,\n" +
				"    info     text                        null,\n" +
				"    create_time datetime default CURRENT_TIMESTAMP \n" +
				");");
		initSqls.add("create table server_cpu_data\n" +
				"(\n" +
				"    id          bigint auto_increment\n" +
				"        primary key,\n" +
				"    server_id   varchar(64)                        null,\n" +
				"    cpu_percent   varchar(64)                        null,\n" +
				"    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
				"    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP\n" +
				");");

		initSqls.add("create table machine_cpu_top_data\n" +
				"(\n" +
				"    id          bigint auto_increment\n" +
				"        primary key,\n" +
				"    ip   varchar(64)                        null,\n" +
				"    pid   varchar(64)                        null,\n" +
				"    path   varchar(64)                        null,\n" +
				"    cpu_percent   varchar(64)                        null,\n" +
				"    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
				"    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP\n" +
				");");

		initSqls.add("create table logging_level_config\n" +
				"(\n" +
				"    id          bigint auto_increment\n" +
				"        primary key,\n" +
				"    data_id   varchar(64)                        null,\n" +
				"    config_value   varchar(1024)                        null,\n" +
				"    config_key   varchar(1024)                        null,\n" +
				"    time   TIMESTAMP,\n" +
				"    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
				"    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP\n" +
				");");

		// One row per (data_id, config_key) pair; rows with a NULL in either column are not
		// checked against each other.
		initSqls.add("create unique index logging_level_config_data_id_config_key_uindex\n" +
				"\ton logging_level_config (data_id, config_key);");
		initSqls.add("ALTER TABLE logging_level_config MODIFY COLUMN config_key VARCHAR(255);\n");
		initSqls.add("create index server_cpu_data_server_id_index\n" +
				"\ton server_cpu_data (server_id);\n");

		initSqls.add("CREATE INDEX idx_server_cpu_data_create_time ON server_cpu_data(create_time);\n" +
				"\n" +
				"\n");

		initSqls.add("create table oracle_data\n" +
				"(\n" +
				"    id          bigint auto_increment\n" +
				"        primary key,\n" +
				"    name   varchar(64)                        null,\n" +
				"    oracle_name   varchar(64)                        null,\n" +
				"    quota   varchar(64)                        null,\n" +
				"    used   varchar(64)                        null,\n" +
				"    used_percent   varchar(64)                        null,\n" +
				"    reclatmable   varchar(64)                        null,\n" +
				"    conn_num   varchar(64)                        null,\n" +
				"    sesscount   varchar(64)                        null,\n" +
				"    logons_cumulative   varchar(64)                        null,\n" +
				"    db_block_gets   varchar(64)                        null,\n" +
				"    physical_reads   varchar(64)                        null,\n" +
				"    physical_writes   varchar(64)                        null,\n" +
				"    execute_count   varchar(64)                        null,\n" +
				"    user_commits   varchar(64)                        null,\n" +
				"    redo_size   varchar(64)                        null,\n" +
				"    parse_count_hard   varchar(64)                        null,\n" +
				"    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
				"    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP\n" +
				");");

		initSqls.add("create table pg_data\n" +
				"(\n" +
				"    id          bigint auto_increment\n" +
				"        primary key,\n" +
				"    db_name   varchar(64)                        null,\n" +
				"    stats_begintime   datetime                        null,\n" +
				"    now_datetime   datetime                        null,\n" +
				"    database_name   varchar(64)                        null,\n" +
				"    current_connects   varchar(64)                        null,\n" +
				"    connect_acitve   varchar(64)                        null,\n" +
				"    connect_idle   varchar(64)                        null,\n" +
				"    connect_idle_in_trans   varchar(64)                        null,\n" +
				"    read_size_mb   varchar(64)                        null,\n" +
				"    com_commit   varchar(64)                        null,\n" +
				"    com_rollback   varchar(64)                        null,\n" +
				"    select_return   varchar(64)                        null,\n" +
				"    select_fetch   varchar(64)                        null,\n" +
				"    com_insert   varchar(64)                        null,\n" +
				"    com_update   varchar(64)                        null,\n" +
				"    com_delete   varchar(64)                        null,\n" +
				"    temp_files   varchar(64)                        null,\n" +
				"    temp_mb   varchar(64)                        null,\n" +
				"    deadlocks   varchar(64)                        null,\n" +
				"    blocked_cnt   varchar(64)                        null,\n" +
				"    sql_time   varchar(64)                        null,\n" +
				"    query_start   varchar(64)                        null,\n" +
				"    username   varchar(64)                        null,\n" +
				"    state   varchar(64)                        null,\n" +
				"    client_type   varchar(64)                        null,\n" +
				"    client_addr   varchar(64)                        null,\n" +
				"    query_sql   varchar(64)                        null,\n" +
				"    query   varchar(64)                        null,\n" +
				"    cnt   varchar(64)                        null,\n" +
				"    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
				"    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP\n" +
				");");

		initSqls.add("create table dm_data\n" +
				"(\n" +
				"    id          bigint auto_increment\n" +
				"        primary key,\n" +
				"    name   varchar(64)                        null,\n" +
				"    db_name   varchar(64)                        null,\n" +
				"    current_connects   varchar(64)                        null,\n" +
				"    connect_acitve   varchar(64)                        null,\n" +
				"    connect_idle   varchar(64)                        null,\n" +
				"    net_receive_mb   varchar(64)                        null,\n" +
				"    net_send_mb   varchar(64)                        null,\n" +
				"    select_cnt   varchar(64)                        null,\n" +
				"    insert_cnt   varchar(64)                        null,\n" +
				"    delete_cnt   varchar(64)                        null,\n" +
				"    update_cnt   varchar(64)                        null,\n" +
				"    blocked_cnt   varchar(64)                        null,\n" +
				"    sql_time   varchar(64)                        null,\n" +
				"    query_start   varchar(64)                        null,\n" +
				"    username   varchar(64)                        null,\n" +
				"    state   varchar(64)                        null,\n" +
				"    client_type   varchar(64)                        null,\n" +
				"    client_addr   varchar(64)                        null,\n" +
				"    query_sql   varchar(64)                        null,\n" +
				"    query_sql2   varchar(64)                        null,\n" +
				"    cnt   varchar(64)                        null,\n" +
				"    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
				"    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP\n" +
				");");

		initSqls.add("create table st_data\n" +
				"(\n" +
				"    id          bigint auto_increment\n" +
				"        primary key,\n" +
				"    name   varchar(64)                        null,\n" +
				"    db_name   varchar(64)                        null,\n" +
				"    current_connects   varchar(64)                        null,\n" +
				"    connect_acitve   varchar(64)                        null,\n" +
				"    connect_idle   varchar(64)                        null,\n" +
				"    net_receive_mb   varchar(64)                        null,\n" +
				"    net_send_mb   varchar(64)                        null,\n" +
				"    blocked_cnt   varchar(64)                        null,\n" +
				"    sql_time   varchar(64)                        null,\n" +
				"    query_start   varchar(64)                        null,\n" +
				"    username   varchar(64)                        null,\n" +
				"    state   varchar(64)                        null,\n" +
				"    client_type   varchar(64)                        null,\n" +
				"    client_addr   varchar(64)                        null,\n" +
				"    query_sql   varchar(64)                        null,\n" +
				"    query_sql2   varchar(64)                        null,\n" +
				"    cnt   varchar(64)                        null,\n" +
				"    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
				"    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP\n" +
				");");

		initSqls.add("create table server_db_config\n" +
				"(\n" +
				"    id          bigint        not null,\n" +
				"    server_name varchar(225)  not null,\n" +
				"    db_name     varchar(225)  not null,\n" +
				"    db_type     varchar(225)  not null,\n" +
				"    url         varchar(1024) not null,\n" +
				"    user_name   varchar(225)  not null,\n" +
				"    password    varchar(225)  not null,\n" +
				"    driver      varchar(225)  not null,\n" +
				"    create_time datetime      not null,\n" +
				"    update_time datetime      not null,\n" +
				"    constraint server_db_config_pk\n" +
				"        primary key (id)\n" +
				");");

		// On an older table, existing rows get an empty string here, since the column is NOT NULL
		// and has no default.
		initSqls.add("alter table server_db_config add db_type varchar(255) not null;");

		initSqls.add("create table thread_pool_info\n" +
				"(\n" +
				"    id          bigint auto_increment\n" +
				"        primary key,\n" +
				"    server_id   varchar(64)                        null,\n" +
				"    core_pool_size   int               null,\n" +
				"    maximun_pool_size      int        default '0'    null,\n" +
				"    pooname       varchar(100)               null,\n" +
				"    active_thread_num   bigint                     null,\n" +
				"    queue_thread_num   bigint                     null,\n" +
				"    block_queue_warning_size    int         default 0      null,\n" +
				"    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
				"    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP\n" +
				");");

		initSqls.add("create table sqlserver_data\n" +
				"(\n" +
				"    id          bigint auto_increment\n" +
				"        primary key,\n" +
				"    session_id   varchar(64)                        null,\n" +
				"    status   varchar(64)               null,\n" +
				"    wait_type      varchar(64)          null,\n" +
				"    lastwaittype       varchar(100)               null,\n" +
				"    text    longtext                       null,\n" +
				"    program_name   varchar(64)                     null,\n" +
				"    host_name    varchar(64)        null,\n" +
				"    name    varchar(64)              null,\n" +
				"    sqlserver_name    varchar(64)            null,\n" +
				"    table_name    varchar(64)           null,\n" +
				"    session_count    varchar(64)            null,\n" +
				"    db_file_name    varchar(64)            null,\n" +
				"    db_file_name_size    varchar(64)            null,\n" +
				"    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
				"    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP\n" +
				");");

		initSqls.add("create table monitor_req_ip\n" +
				"(\n" +
				"    id          bigint auto_increment\n" +
				"        primary key,\n" +
				"    ip   varchar(64)                        null,\n" +
				"    status   varchar(64)                        null,\n" +
				"    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
				"    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP\n" +
				");");

		// One row per ip: inserting an ip already stored fails, so a writer has to update the
		// existing row instead.
		initSqls.add("create UNIQUE  index monitor_req_ip_index on monitor_req_ip(ip)");

		initSqls.add("create table asprof_task\n" +
				"(\n" +
				"    id          bigint auto_increment\n" +
				"        primary key,\n" +
				"    type   varchar(64) default 'NULL' not null,\n" +
				"    value_asprof      varchar(64) default 'NULL' not null,\n" +
				"    cpu   varchar(64) default 'NULL' not null,\n" +
				"    freq       varchar(100)               null,\n" +
				"    status       varchar(100)               null,\n" +
				"    parameter       varchar(100)               null,\n" +
				"    log_num       varchar(100)               null,\n" +
				"    start_time datetime                   null,\n" +
				"    end_time datetime                   null,\n" +
				"    create_by   bigint                     null,\n" +
				"    create_time datetime                   null,\n" +
				"    update_by   bigint                     null,\n" +
				"    update_time datetime                   null\n" +
				");");

		initSqls.add("CREATE TABLE `mongodb_data` (\n" +
				"    id          bigint auto_increment\n" +
				"        primary key,\n" +
				"  `ip` VARCHAR(64)  NULL,\n" +
				"  `mongodb_version` VARCHAR(64)  NULL,\n" +
				"  `uptime` VARCHAR(64)  NULL,\n" +
				"  `resident`   bigint                     null,\n" +
				"  `mongodb_virtual`   bigint                     null,\n" +
				"  `mongodb_current`   bigint                     null,\n" +
				"  `locksW`   bigint                     null,\n" +
				"  `evicted`   bigint                     null,\n" +
				"  `available`    bigint                     null,\n" +
				"  `regular` VARCHAR(255)  NULL,\n" +
				"  `currentQueueTotal` INT  NULL,\n" +
				"    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
				"    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP\n" +
				")");


		initSqls.add("CREATE TABLE `front_resource` ( `id` bigint NOT NULL, `resource_url` varchar(1000) NULL, `request_time` datetime NULL, `resource_type` varchar(255) NULL, `resource_module` varchar(255) NULL, `resource_hash` varchar(255) NULL, `request_start_time` datetime NULL, `resource_size` double NULL, `page_url` varchar(255) NULL,`allinone_pack_hash` varchar(255) NULL, `allinone_pack_name` varchar(255) NULL, `create_time` datetime NULL, `update_time` datetime NULL, `delete_type` int default 0, PRIMARY KEY (`id`) );");

		initSqls.add("CREATE TABLE `front_resource_page_list`  (`id` bigint NOT NULL,`page_url` varchar(5000) NULL,`page_hash` varchar(5000) NULL,`create_time` datetime NULL, `update_time` datetime NULL,`delete_type` int NULL, PRIMARY KEY (`id`));");

		initSqls.add("CREATE TABLE `system_time`\n" +
				"(\n" +
				"    `id`          BIGINT(0)    NOT NULL,\n" +
				"    `ip`   varchar(255) NULL DEFAULT NULL,\n" +
				"    `time`          BIGINT(0)    NOT NULL,\n" +
				"    `create_time` datetime     NULL DEFAULT NULL,\n" +
				"    `update_time` datetime     NULL DEFAULT NULL,\n" +
				"    PRIMARY KEY (`id`)\n" +
				");");

		initSqls.add("CREATE TABLE `process_mem_info`\n" +
				"(\n" +
				"    `id`          BIGINT(0)    NOT NULL,\n" +
				"    `ip`   varchar(255) NULL DEFAULT NULL,\n" +
				"    `pid`          BIGINT(0)    NOT NULL,\n" +
				"    `process_name`   varchar(255) NULL DEFAULT NULL,\n" +
				"    `process_path`   varchar(255) NULL DEFAULT NULL,\n" +
				"    `mem_usage`   varchar(255) NULL DEFAULT NULL,\n" +
				"    `mem_percent`   double NULL DEFAULT NULL,\n" +
				"    `uptime`   varchar(255) NULL DEFAULT NULL,\n" +
				"    `create_time` datetime     NULL DEFAULT NULL,\n" +
				"    `update_time` datetime     NULL DEFAULT NULL,\n" +
				"    PRIMARY KEY (`id`)\n" +
				");");

		initSqls.add("CREATE TABLE `process_cpu_info`\n" +
				"(\n" +
				"    `id`          BIGINT(0)    NOT NULL,\n" +
				"    `ip`   varchar(255) NULL DEFAULT NULL,\n" +
				"    `pid`          BIGINT(0)    NOT NULL,\n" +
				"    `process_name`   varchar(255) NULL DEFAULT NULL,\n" +
				"    `cpu_percent`   double NULL DEFAULT NULL,\n" +
				"    `mem_usage`   varchar(255) NULL DEFAULT NULL,\n" +
				"    `create_time` datetime     NULL DEFAULT NULL,\n" +
				"    `update_time` datetime     NULL DEFAULT NULL,\n" +
				"    PRIMARY KEY (`id`)\n" +
				");");

		initSqls.add("create table warn_center_ai_analyse\n" +
				"(\n" +
				"    id          varchar(255) null,\n" +
				"    result      TEXT         null,\n" +
				"    create_time datetime     null,\n" +
				"    update_time datetime     null,\n" +
				"  PRIMARY KEY (`id`))");

		initSqls.add("alter table warn_center_ai_analyse\n" +
				"    add constraint warn_center_ai_analyse_pk\n" +
				"        primary key (id)");

		initSqls.add("CREATE TABLE `linux_top_info`\n" +
				"(\n" +
				"    `id`          BIGINT(0)    NOT NULL,\n" +
				"    `ip`   varchar(255) NULL DEFAULT NULL,\n" +
				"    `top_info`   TEXT NULL DEFAULT NULL,\n" +
				"    `create_time` datetime     NULL DEFAULT NULL,\n" +
				"    `update_time` datetime     NULL DEFAULT NULL,\n" +
				"    PRIMARY KEY (`id`)\n" +
				");");

		initSqls.add("CREATE TABLE `large_file_statistic_info`\n" +
				"(\n" +
				"    `id`          BIGINT(0)    NOT NULL,\n" +
				"    `ip`   varchar(255) NULL DEFAULT NULL,\n" +
				"    `statistics_info`   TEXT NULL DEFAULT NULL,\n" +
				"    `info_time` datetime     NULL DEFAULT NULL,\n" +
				"    PRIMARY KEY (`id`)\n" +
				");");

		initSqls.add("CREATE TABLE `large_directory_info`\n" +
				"(\n" +
				"    `id`          BIGINT(0)    NOT NULL,\n" +
				"    `ip`   varchar(255) NULL DEFAULT NULL,\n" +
				"    `path`   TEXT NULL DEFAULT NULL,\n" +
				"    `count`   BIGINT(0) NULL DEFAULT NULL,\n" +
				"    `info_time` datetime     NULL DEFAULT NULL,\n" +
				"    PRIMARY KEY (`id`)\n" +
				");");

		initSqls.add("CREATE TABLE `linux_message_content`\n" +
				"(\n" +
				"    `id`          BIGINT(0)    NOT NULL,\n" +
				"    `ip`   varchar(255) NULL DEFAULT NULL,\n" +
				"    `content`   TEXT NULL DEFAULT NULL,\n" +
				"    `info_time` datetime     NULL DEFAULT NULL,\n" +
				"    PRIMARY KEY (`id`)\n" +
				");");


		initSqls.add("create table nginx_data\n" +
				"(\n" +
				"    id          bigint auto_increment\n" +
				"        primary key,\n" +
				"    active_conn    varchar(64)                        null,\n" +
				"    reading   varchar(64)                        null,\n" +
				"    writing    varchar(64)                        null,\n" +
				"    waiting     varchar(64)                        null,\n" +
				"    accepts     varchar(64)                        null,\n" +
				"    handled     varchar(64)                        null,\n" +
				"    requests     varchar(64)                        null,\n" +
				"    request_time     varchar(64)                        null,\n" +
				"    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
				"    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP\n" +
				");");

		//安全域二开 初始化文件表
		initSqls.add("CREATE TABLE secondev_check_white (id bigint NOT NULL,file_name varchar(1000) DEFAULT NULL,PRIMARY KEY (id))");
		initSqls.add("CREATE TABLE secondev_lib_file (id BIGINT NOT NULL,jar_name VARCHAR(255) NOT NULL,jar_version VARCHAR(255) NOT NULL,md5sum VARCHAR(100) DEFAULT NULL,server_ip VARCHAR(500) NOT NULL,server_id VARCHAR(200) NOT NULL,server_name VARCHAR(500) NOT NULL,delete_type INT DEFAULT '0',create_time VARCHAR(500) DEFAULT NULL,PRIMARY KEY (id))");

		//服务器句柄监控功能
		initSqls.add("CREATE TABLE server_handle_info (ID INTEGER PRIMARY KEY auto_increment, INFO_TIME DATETIME, CURRENT_HANDLES BIGINT, MAX_HANDLES BIGINT, IP VARCHAR(50))");
		// INFO_TIME leads, so this serves time-range scans, with IP narrowing rows inside the
		// range.
		initSqls.add("CREATE INDEX idx_server_handle_time_ip ON server_handle_info (INFO_TIME, IP)");

		//进程句柄监控功能（应用服务维度）
		initSqls.add("CREATE TABLE process_handle_info (ID INTEGER PRIMARY KEY auto_increment, INFO_TIME DATETIME, SERVER_ID VARCHAR(50), PID VARCHAR(20), PROCESS_NAME VARCHAR(100), CURRENT_HANDLES BIGINT, MAX_HANDLES BIGINT, IP VARCHAR(50))");
		// SERVER_ID leads, so this serves one server's rows over a time range; a time-only scan
		// cannot use it.
		initSqls.add("CREATE INDEX idx_process_handle_sid_time ON process_handle_info (SERVER_ID, INFO_TIME)");
	}

    /**
     * Keeps at most two fraction digits and drops trailing zeros, so 3.14159 becomes "3.14" and
     * 12.50 becomes "12.5".
     */
    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("##.##");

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
                        new Object[]{id, getServerId(ip, servername)},
                        concurrentInfoRowMapper);
            }

            // Above 1, sampling is done in SQL by ID modulo rather than by row position, so gaps
            // in the IDs change the spacing of the returned rows.
            String sql = "SELECT ID,INFO_TIME,USER_THREAD_COUNT,WEAVER_THREAD_COUNT" +
                    ",IDLE_THREAD_COUNT,DEAC_LOCK_COUNT,THREAD_COUNT FROM CONCURRENT_INFO " +
                    "WHERE ID > ? and id%?=0 AND SERVERID=? " +
                    "ORDER BY INFO_TIME";
            // intValue truncates, so a rangeHour of 2.7 keeps every ID divisible by 2.
            return jdbcTemplate.query(sql, new Object[]{id, rangeHour.intValue(), getServerId(ip, servername)},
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
                    new Object[]{startStr, endStr, getServerId(ip, servername)}, Integer.class);
            return count;
        } catch (Exception e) {
            logger.warn("queryConcurrentInfo error, errMsg: {}", e.getMessage());
        }

        return -1;
    }

    /**
     * 机器 ip 上名为 servername 的服务的 id（指标表按 SERVERID 记录），没有时为 null
     */
    private String getServerId(String ip, String servername) {
        return serverInfoMapper.getServerInfosByIp(ip).stream().filter(s -> servername.equals(s.getServerName()))
                .map(ServerInfo::getId).findFirst().orElse(null);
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

	/**
	 * Appends the schema statements for the current database type to initSqls, in the order they
	 * are meant to run. It never clears the list and never executes it: the caller owns execution,
	 * and entries already in the list stay ahead of these. initSqls must be non-null and
	 * modifiable, or add throws. The list mixes CREATE statements for new databases with ALTER,
	 * DROP INDEX, INSERT and UPDATE statements for databases built from older schemas. On any
	 * given database, some of these statements therefore target objects that already exist or do
	 * not exist yet. The only work done directly on the database is in the container-deployment
	 * block of the second branch.
	 */
	public void addExecuteInitSql(List<String> initSqls){
		
		// ORACLE is the only value that takes this branch. Every other database type gets the
		// statements of the else branch.
		if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE){
				// The auto-increment helper for this table is pointed at LOG_NAME, the INT NOT
				// NULL column, because ID here is a VARCHAR. In this branch each helper call
				// follows the CREATE of its table, so anything it adds to the list comes after the
				// table.
				initSqls.add(
						"CREATE\n" +
						"        TABLE \"SERVER_MANAGER_LOG\"\n" +
						"        (\n" +
						"                \"ID\"               VARCHAR(50) NULL               ,\n" +
						"                \"SERVER_ID\"        VARCHAR(128) NULL          ,\n" +
						"                \"SERVER_NAME\"      VARCHAR(128) NULL          ,\n" +
						"                \"SERVER_TYPE\"      VARCHAR(128) NULL          ,\n" +
						"                \"MACHINE_ID\"       VARCHAR(128) NULL          ,\n" +
						"                \"MACHINE_NAME\"     VARCHAR(128) NULL          ,\n" +
						"                \"IP\"               VARCHAR(512) NULL          ,\n" +
						"                \"LOG_NAME\"         INT  NOT NULL,\n" +
						"                \"LOG_PATH\"         VARCHAR(128) NULL          ,\n" +
						"                \"FILE_NAME\"        VARCHAR(512) NULL          ,\n" +
						"                \"CLEAR_TIME\"       VARCHAR(1024) NULL         ,\n" +
						"                \"CHECK_CYCLE\"      VARCHAR(128) NULL          ,\n" +
						"                \"CLEAR_TIME_RANGE\" VARCHAR(128) NULL          ,\n" +
						"                \"NEXT_CLEAR_TIME\" TIMESTAMP(0) NULL           ,\n" +
						"                \"BAK_FIELD\" VARCHAR(128) NULL                 ,\n" +
						"                \"ENABLE\"    INT NULL                          ,\n" +
						"                \"CREATE_TIME\" TIMESTAMP(0) NULL               ,\n" +
						"                \"MODIFY_TIME\" TIMESTAMP(0) NULL\n" +
						"        );"
				);
				
				
				//auto_increment 序列 
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("SERVER_MANAGER_LOG", "LOG_NAME", initSqls);
				
				//动态日志更新表
				initSqls.add("CREATE TABLE DOWNLOAD_LOGTYPE (ID INTEGER PRIMARY KEY, LOGTYPE VARCHAR (256), LOGFLAG VARCHAR (10) ,SERVERIP VARCHAR(128), LOGPATH  VARCHAR (512), "
						+ "\tFIRST_STORAGE_TIME DATETIME, MODIFY_TIME DATETIME, STATUS VARCHAR (10) ,ISDELETE VARCHAR (10) )");
				//auto_increment
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("DOWNLOAD_LOGTYPE", "ID", initSqls);
				
				
				initSqls.add("CREATE TABLE JVM_MEM_INFO (ID INTEGER PRIMARY KEY , INFO_TIME DATETIME, SC FLOAT, SU FLOAT, EC FLOAT, EU FLOAT, "
						+ "OC FLOAT, OU FLOAT, PC FLOAT, PU FLOAT, YGC INT, YGCT FLOAT, FGC INT, FGCT FLOAT, GCT FLOAT, CTYPE INT,SERVERID VARCHAR (50))");
				//序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("JVM_MEM_INFO", "ID", initSqls);
				
				
				initSqls.add("CREATE TABLE JVM_MEM_INFO_JSTATE (ID INTEGER PRIMARY KEY , INFO_TIME DATETIME,S0 FLOAT ,S1 FLOAT ,E FLOAT,  O FLOAT , M FLOAT, "
						+ "CCS FLOAT,YGC INT,YGCT FLOAT,FGC INT,FGCT FLOAT,GCT FLOAT,SERVERID VARCHAR (50))");
				//序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("JVM_MEM_INFO_JSTATE", "ID", initSqls);
				
				initSqls.add("CREATE TABLE EVENT_INFO (ID INTEGER PRIMARY KEY , INFO_TIME DATETIME, CLUSTER_ID VARCHAR(20), VERSION VARCHAR(20), "
						+ "EVENT_NAME VARCHAR(20), RESULT Number(1), EVENT_TYPE INT, EVENT_DESC VARCHAR(500), SIGNATURE VARCHAR(100), PROBLEM_GROUP INT, "
						+ "IP VARCHAR (50) ,SERVERNAME VARCHAR (225),EVENT_LEVEL int null)");
				// EVENT_LEVEL is already in the CREATE above. This ALTER matters only for an
				// EVENT_INFO table that predates the column.
				initSqls.add("alter table event_info add EVENT_LEVEL int null");
				
				initSqls.add("CREATE TABLE USER_OP_LOG (ID INTEGER PRIMARY KEY , INFO_TIME DATETIME, OP_KEY VARCHAR(20), OP_TYPE INT, OP_DESC VARCHAR(100), OP_COUNT INT, LAST_OP_TIME DATETIME)");
				//序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("USER_OP_LOG", "ID", initSqls);

				initSqls.add("CREATE TABLE CLIENT_CONFIG (ID INTEGER PRIMARY KEY , CONFIG_KEY VARCHAR(20), CONFIG_VALUE VARCHAR(30), CONFIG_TYPE INT, CONFIG_DESC VARCHAR(100), CONFIG_STATUS INT, CREATE_TIME DATETIME, UPDATE_TIME DATETIME)");
				//序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("CLIENT_CONFIG", "ID", initSqls);
				
				initSqls.add("CREATE TABLE APP_STATUS (ID INTEGER PRIMARY KEY, PID INT, STATUS INT, APP_TYPE INT, UPDATE_TIME DATETIME)");
				//序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("APP_STATUS", "ID", initSqls);
				
				initSqls.add("CREATE TABLE POOL_INFO (ID INTEGER PRIMARY KEY, INFO_TIME DATETIME, ALIAS VARCHAR(100), ACTIVE INT, AVAILABLE INT, MAX INT, SERVED INT, REFUSED INT, STARTDATE DATETIME, IP VARCHAR(50) ,SERVERNAME VARCHAR(50))");
				//序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("POOL_INFO", "ID", initSqls);
				//索引			
				initSqls.add("create  index idx_pool_ip on POOL_INFO(INFO_TIME,IP,SERVERNAME)");
				
				initSqls.add("CREATE TABLE CONCURRENT_INFO (ID INTEGER PRIMARY KEY, INFO_TIME DATETIME, USER_THREAD_COUNT INT, WEAVER_THREAD_COUNT INT, IDLE_THREAD_COUNT INT, DEAC_LOCK_COUNT INT, THREAD_COUNT INT,SERVERID VARCHAR(50))");
				//序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("CONCURRENT_INFO", "ID", initSqls);
		
				initSqls.add("CREATE TABLE interceptURLLOG (    id          INTEGER       PRIMARY KEY,    url         VARCHAR (100),    count       INT,    currentTime BIGINT,ip VARCHAR(50) , servername VARCHAR(50) )");
				
				//序列 
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("interceptURLLOG", "ID", initSqls);
				
				initSqls.add("CREATE TABLE USER_EXP_INFO (ID INTEGER PRIMARY KEY , IP VARCHAR(50) ,SERVERNAME VARCHAR(50), INFO_TIME DATETIME, EXP FLOAT, EXP_TIME FLOAT, STATUS INT, "
						+ "CTYPE INT, UNUSUAL_P_COUNT INT, LOW_P_COUNT INT, TOTAL_P_COUNT INT, P1 FLOAT, P2 FLOAT, P3 FLOAT, P4 FLOAT, P5 FLOAT, P6 FLOAT)");
				//序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("USER_EXP_INFO", "ID", initSqls);
				
				initSqls.add("CREATE TABLE USER_EXP_BASE_INFO (ID INTEGER PRIMARY KEY , IP VARCHAR(50) ,SERVERNAME VARCHAR(50) , INFO_TIME DATETIME, P1 FLOAT, P2 FLOAT, P3 FLOAT, P4 FLOAT, P5 FLOAT, P6 FLOAT)");
				//序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("USER_EXP_BASE_INFO", "ID", initSqls);
				
				initSqls.add("CREATE TABLE restart_info (ID INTEGER PRIMARY KEY,serverId VARCHAR(64), date VARCHAR (50), times VARCHAR (50), isrepate INT, state INT)");
				//序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("restart_info", "ID", initSqls);
						
				initSqls.add("CREATE TABLE ecology_cluster_state (id INTEGER PRIMARY KEY, ecology_intrIpPort VARCHAR (50), info_time VARCHAR (50), state VARCHAR (50))");
				//序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("ecology_cluster_state", "ID", initSqls);
				
				initSqls.add("CREATE TABLE integration_app_config (id INTEGER PRIMARY KEY, app_name VARCHAR (50), app_key VARCHAR (50), app_value VARCHAR (50), info_time VARCHAR (50))");
				//序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("integration_app_config", "ID", initSqls);
				
				initSqls.add("CREATE TABLE version (    id      INTEGER    PRIMARY KEY UNIQUE,    version CHAR (500) )");
				//序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("version", "ID", initSqls);
				
				initSqls.add("CREATE TABLE MONITOR_VERSION (id INTEGER PRIMARY KEY UNIQUE,ip CHAR (255),version CHAR (255),"
						+ "updateTime CHAR (255),updateDesc CHAR (255),status CHAR (255))");
				//序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("MONITOR_VERSION", "ID", initSqls);
				
				// ipPort is the primary key, so each address maps to exactly one serverId.
				initSqls.add("create table sync_serverid (ipPort varchar(50) PRIMARY KEY,serverId varchar(32) not null)");
				
				// Widens ipPort from the 50 declared just above to 1024. Because it runs after the
				// CREATE, a newly created table also ends at 1024.
				initSqls.add("alter table sync_serverid MODIFY ipPort varchar(1024)");
				
				initSqls.add("CREATE TABLE WARNING_MESSAGE (id varchar(50) not null,ip VARCHAR (255),title VARCHAR (1000),"
					+ "msg_type VARCHAR (255),server_id VARCHAR (255),time DATETIME,in_white_list INTEGER DEFAULT 0,warn_way VARCHAR (255) null,stack_trace TEXT null)");
				
				initSqls.add("alter table warning_message  modify id varchar(50) not null;");
				// title is declared VARCHAR(1000) above and becomes TEXT here. After the list
				// runs, it is TEXT on new and older databases alike.
				initSqls.add("alter table warning_message  modify title TEXT null");
				//自动增长序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("WARNING_MESSAGE", "ID", initSqls);
				
				initSqls.add("alter table warning_message  modify id varchar(50) not null;");
				
				//索引			
				initSqls.add("create INDEX idx_wxm_ip on WARNING_MESSAGE (ip)");
				initSqls.add("create INDEX idx_wxm_title on WARNING_MESSAGE (title)");
				initSqls.add("create INDEX idx_wxm_type on WARNING_MESSAGE (msg_type)");
				
				
				   //新增告警级别数据库更新
				initSqls.add("alter table WARNING_MESSAGE add column level INTEGER");
				// server_id, warn_way, in_white_list and stack_trace are already in the CREATE
				// above. These ALTERs matter only for a WARNING_MESSAGE table built before those
				// columns existed. level is added only by the ALTER.
				initSqls.add("alter table warning_message  add column server_id VARCHAR (255) null;");
				initSqls.add("alter table warning_message  add column warn_way VARCHAR (255) null;");
				initSqls.add("alter table WARNING_MESSAGE add column in_white_list INTEGER DEFAULT 0");
				initSqls.add("alter table WARNING_MESSAGE add column stack_trace TEXT null");
				
				
				initSqls.add("CREATE TABLE WARNING_MESSAGE_BAN (id varchar(50) not null,ip VARCHAR (255),title VARCHAR (1000),"
						+ "msg_type VARCHAR (255),server_id VARCHAR (255),time DATETIME)");
				//自动增长序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("WARNING_MESSAGE_BAN", "ID", initSqls);
				
				
				//索引
				initSqls.add("create INDEX idx_wxm_itt on WARNING_MESSAGE (ip,title,msg_type)");
				
				initSqls.add("alter table warning_message_ban  modify id varchar(50) not null;");
				
				initSqls.add("alter table WARNING_MESSAGE_BAN add column level INTEGER");
				
				initSqls.add("CREATE TABLE accesslog (    id          INTEGER    PRIMARY KEY,    collectTime BIGINT ,    counts      BIGINT,    url         CHAR (500),ip VARCHAR(50) , servername VARCHAR(50)   )");
				//序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("accesslog", "ID", initSqls);
				
				//索引
				initSqls.add("drop  index accesslogs");
				initSqls.add("drop  index idx_AC_CI");
				initSqls.add("drop  index idx_AC_IP");
				// The three old accesslog index names are dropped before the composite index on
				// (collectTime, ip, servername) is created. Each drop fails where that name never
				// existed.
				initSqls.add("create  index accesslog_cis on accesslog (collectTime,ip,servername)");
				
				//新增redis信息
				initSqls.add("CREATE TABLE redisSeting (    id        VARCHAR (50)       PRIMARY KEY,    ip        VARCHAR (50),    port      VARCHAR(50),    redisname VARCHAR(100) UNIQUE,    paw       VARCHAR (500) ,sourceIP  VARCHAR (50),isNow     INT)");
				initSqls.add("CREATE TABLE verifyNonce (    id        INTEGER       PRIMARY KEY,stime VARCHAR (50),nonce VARCHAR (50))");
				//序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("verifyNonce", "ID", initSqls);
				
				//增加数据库连接池
				initSqls.add("CREATE TABLE e10DruidPoolInfo (id INTEGER PRIMARY KEY,ActiveCount INTEGER,ActivePeak INTEGER,ActivePeakTime DATETIME,BlobOpenCount INTEGER,ClobOpenCount INTEGER,CommitCount INTEGER,ConnectionHoldTimeHistogram VARCHAR (500),"
						+ "ErrorCount INTEGER,ExecuteCount INTEGER,InitialSize INTEGER,LogicCloseCount INTEGER,LogicConnectCount INTEGER,LogicConnectErrorCount INTEGER,"
						+ "LoginTimeout INTEGER,MaxActive INTEGER,MinIdle INTEGER,NotEmptyWaitCount INTEGER,NotEmptyWaitMillis INTEGER,PSCacheAccessCount INTEGER,"
						+ "PSCacheHitCount INTEGER,PSCacheMissCount INTEGER,PhysicalCloseCount INTEGER,PhysicalConnectCount INTEGER,PhysicalConnectErrorCount INTEGER,"
						+ "PoolingCount INTEGER,PoolingPeak INTEGER,PoolingPeakTime DATETIME,QueryTimeout INTEGER,RollbackCount INTEGER,"
						+ "StartTransactionCount INTEGER,TransactionHistogram VARCHAR (500),TransactionQueryTimeout INTEGER,WaitThreadCount INTEGER,INFO_TIME DATETIME,SERVERID VARCHAR (50))");
										//序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("e10DruidPoolInfo", "ID", initSqls);
				
				//IO信息
				initSqls.add("CREATE TABLE IO_INFO (ID INTEGER PRIMARY KEY, INFO_TIME DATETIME, DEVICE VARCHAR(50) ,READ FLOAT, WRITE FLOAT,IP VARCHAR(50))");
				//自增长序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("IO_INFO", "ID", initSqls);
				//IO索引
				initSqls.add("create INDEX idx_io_time on IO_INFO (INFO_TIME)");
				//新增监控平台安全检查方式
          		initSqls.add(" create table securityInfo ( ip varchar(50), servername varchar(100),serverport varchar(10),ecVersion varchar(50),softwareVersion varchar(50),firewallStatus Number(1),enableServiceCheck Number(1))");
          		
          		//其它更新
          			//1.更新redis的isNow字段
          			initSqls.add("ALTER TABLE redisSeting ADD COLUMN isNow INT");
          			initSqls.add("ALTER TABLE redisSeting ADD COLUMN sourceIP  VARCHAR (50)");
          			//2.更新告警信息添加客户端
          			initSqls.add("ALTER TABLE EVENT_INFO ADD COLUMN EVENT_CLIENT_DESC VARCHAR(500)");
          			//告警生成的日志文件
          			initSqls.add("ALTER TABLE EVENT_INFO ADD COLUMN EVENT_FILE_PATH VARCHAR(200)");
          			// Changes EVENT_DESC from the VARCHAR(500) in the CREATE to Text, so longer
          			// descriptions fit.
          			initSqls.add("alter table event_info modify EVENT_DESC Text null");
          			//4.更新重启信息
          			initSqls.add("ALTER TABLE restart_info ADD COLUMN restartTime VARCHAR(200)");
          			//5.更新版本信息
          			initSqls.add("insert into version(id,version) values (1,'1.96')");
          			// The INSERT just before seeds row 1 only where no row with id 1 exists,
          			// because id is the primary key. This UPDATE has no WHERE, so afterwards every
          			// row holds '2.00', whether it was just inserted or already there.
          			initSqls.add("update version set version='2.00'");
          			initSqls.add("update CLIENT_CONFIG set UseDataBaseMachineRule='close'");
          			//6.EC接口统计字段更新
          			for (int i = 0; i < BaseConst.DEFAULT_EXP_URL_COUNT; i++) {
          				// Adds P1..PN and PS1..PN to USER_EXP_INFO and P1..PN to
          				// USER_EXP_BASE_INFO, where N is BaseConst.DEFAULT_EXP_URL_COUNT. With N =
          				// 3 that is P1, PS1, P2, PS2, P3, PS3 and then P1, P2, P3. Names start at
          				// 1 because of i + 1. P1..P6 already exist as FLOAT from the CREATEs, and
          				// ADD COLUMN does not change an existing column, so those stay FLOAT.
          				initSqls.add("ALTER TABLE USER_EXP_INFO ADD COLUMN P" + (i + 1) + " INT");
          				initSqls.add("ALTER TABLE USER_EXP_INFO ADD COLUMN PS" + (i + 1) + " INT");
          				initSqls.add("ALTER TABLE USER_EXP_BASE_INFO ADD COLUMN P" + (i + 1) + " INT");
          			}
          			// Needs PS1, which only the loop above creates, so it relies on
          			// DEFAULT_EXP_URL_COUNT being at least 1. Rows whose CTYPE is NULL are not
          			// updated, since NULL != 1 is not true.
          			initSqls.add("UPDATE USER_EXP_INFO SET P1=0,PS1=0 WHERE CTYPE!=1");
          			initSqls.add("ALTER TABLE USER_EXP_BASE_INFO ADD COLUMN CTYPE INT");
          			//7.应用状态表添加字段
          			initSqls.add("ALTER TABLE APP_STATUS ADD COLUMN INFO_TIME DATETIME");
          			//8.EC接口统计字段更新
          			initSqls.add("ALTER TABLE USER_EXP_INFO ADD COLUMN PSTATUS INT");
          			 //加索引
                        initSqls.add("create index ix_cpu_it on CPU_INFO(INFO_TIME)");
                        initSqls.add("create index ix_con_it on CONCURRENT_INFO(INFO_TIME)");
                        initSqls.add("create index ix_io_it on IO_INFO(INFO_TIME)");
                        initSqls.add("create index ix_jvm_it on JVM_MEM_INFO(INFO_TIME)");
                        initSqls.add("create index ix_jvmj_it on JVM_MEM_INFO_JSTATE(INFO_TIME)");
                        initSqls.add("create index ix_loadavg_it on LOADAVG_INFO(INFO_TIME)");
                        initSqls.add("create index ix_mem_it on MEM_INFO(INFO_TIME)");
                        initSqls.add("create index ix_net_it on NET_INFO(INFO_TIME)");
                        initSqls.add("create index ix_port_it on PORT_INFO(INFO_TIME)");
                        initSqls.add("create index ix_pool_it on POOL_INFO(INFO_TIME)");
                        initSqls.add("create index ix_thread_it on THREAD_INFO(INFO_TIME)");
                        initSqls.add("create index ix_ui_it on USER_INFO(INFO_TIME)");
                        initSqls.add("create index ix_event_it on EVENT_INFO(INFO_TIME)");
                    //oplog新增4个字段
                        initSqls.add("ALTER TABLE USER_OP_LOG ADD COLUMN OP_NAME VARCHAR(50)");
                        initSqls.add("ALTER TABLE USER_OP_LOG ADD COLUMN MODULE VARCHAR(50)");
                        initSqls.add("ALTER TABLE USER_OP_LOG ADD COLUMN URL VARCHAR(500)");
                        initSqls.add("ALTER TABLE USER_OP_LOG ADD COLUMN EXTEND_DATA VARCHAR(500)");
                        // 添加新的监控agent信息
                        initSqls.add("update CLIENT_CONFIG set CONFIG_VALUE = 'close' where CONFIG_KEY = 'UseDataBaseMachineRule'");
                        initSqls.add("CREATE TABLE monitoragent (ID VARCHAR(255) PRIMARY KEY, ip VARCHAR(512),port VARCHAR(30),code VARCHAR(255),monitorstatus INTEGER)");
                
                        //增加往新adagent核shi等连接port数据库表
                        initSqls.add("ALTER TABLE monitoragent ADD COLUMN monitorstatus INTEGER");
                        // The CREATE above already declares ip as 512. This widening matters only
                        // for an older monitoragent table.
                        initSqls.add("ALTER TABLE monitoragent MODIFY  ip VARCHAR(512)");
                        initSqls.add("ALTER TABLE monitoragent ADD is_container_deploy INTEGER");
                        // USED_PORT_INFO has no key, so the same ip and port pair can be stored
                        // more than once.
                        initSqls.add("CREATE TABLE USED_PORT_INFO(ip VARCHAR(64) ,port VARCHAR(16))");

                        //加system_info表
                        initSqls.add("CREATE TABLE system_info (" +
                                "id varchar(255) ," +
                                "cpu  varchar(2048)," +
                                "mem  varchar(2048)," +
                                "mem_total bigint," +
                                "os varchar(255) ," +
                                "create_time datetime(0) NULL DEFAULT NULL," +
                                "modify_time datetime(0) NULL DEFAULT NULL," +
                                "PRIMARY KEY (id) " +
                                ")");
                        // mem_total is already in the CREATE. Only an older system_info table
                        // gains it through this ALTER.
                        initSqls.add("alter table system_info add column mem_total bigint;");

                     	// Double-quoted identifiers keep their upper case exactly, so later
                     	// statements must match it. The UNIQUE constraint on "IP" allows only one
                     	// machine per address.
                     	initSqls.add("CREATE TABLE \"MACHINE_INFO\"" +
                     			"(\"ID\" VARCHAR(64) NOT NULL," +
                     			"\"MACHINE_NAME\" VARCHAR(64)," +
                     			"\"MACHINE_TYPE\" VARCHAR(64)," +
                     			"\"IP\" VARCHAR(32)," +
                     			"\"CONNECTION_PORT\" INT," +
                     			"\"SORT_ORDER\" INT," +
                     			"\"ENABLE\" VARCHAR(16) DEFAULT '1' NOT NULL," +
                     			"NOT CLUSTER PRIMARY KEY(\"ID\")," +
                     			"CONSTRAINT \"IP\" UNIQUE(\"IP\")) STORAGE(ON \"MAIN\", CLUSTERBTR) ;");
                     	
                     	// monitor_dir is added only by this ALTER; the quoted CREATE above does
                     	// not list it.
                     	initSqls.add("ALTER TABLE MACHINE_INFO ADD COLUMN monitor_dir VARCHAR(255)");
                     	
                     	initSqls.add("CREATE TABLE \"SERVER_INFO\"( " +
								"\"ID\" VARCHAR(64) NOT NULL, " +
								"\"PID\" VARCHAR(64) NULL, " +
								"\"W_PID\" VARCHAR(16) NULL, " +
								"\"DEV\" VARCHAR(64) NULL, " +
								"\"MACHINE_ID\" VARCHAR(512) NULL, " +
								"\"SERVER_NAME\" VARCHAR(64) NULL, " +
								"\"DEPSERVERINFOS\" VARCHAR(8) NULL, " +
								"\"SHOW_NAME\" VARCHAR(64) NULL, " +
								"\"SERVER_TYPE\" VARCHAR(16) NULL, " +
								"\"RUN_TYPE\" VARCHAR(512) NULL, " +
								"\"SERVER_PORT\" VARCHAR(64) NULL, " +
								"\"SERVER_URL\" VARCHAR(16) NULL, " +
								"\"INSTALL_PATH\" VARCHAR(512) NULL, " +
								"\"SERVER_STATUS\" INT NULL, " +
								"\"ROOT_DIR\" VARCHAR(64) NULL, " +
								"\"SERVER_DIR\" VARCHAR(512) NULL, " +
								"\"SERVERCONFS\" VARCHAR(64) NULL, " +
								"\"JAVA_PATH\" VARCHAR(16) NULL, " +
								"\"SCAN_GROUP_NAME\" VARCHAR(64) NULL, " +
								"\"START_SERVER_SH\" VARCHAR(16) NULL, " +
								"\"START_SERVER_SH_DIR\" VARCHAR(64) NULL, " +
								"\"STOP_SERVER_SH\" VARCHAR(512) NULL, " +
								"\"STOP_SERVER_SH_DIR\" VARCHAR(64) NULL, " +
								"\"IS_MASTER_NODE\" VARCHAR(8) NULL, " +
								"\"SORT_ORDER\" INT NULL, " +
								"\"ENABLE\" VARCHAR(512) DEFAULT '0' NOT NULL, " +
								"\"INSTALLSTATUS\" INT NULL, " +
								"\"ISINSTALLED\" INT NULL, " +
								"\"ISSCANNED\" INT NULL);");

            	// enable is a NOT NULL string flag defaulting to '0', so rows inserted without it
            	// start as '0'.
            	initSqls.add("CREATE TABLE MONITOR_INFO(id VARCHAR(64) PRIMARY KEY,machine_id VARCHAR(64),monitor_name VARCHAR(64),show_name VARCHAR(64),monitor_type VARCHAR(16), client_id VARCHAR(128), is_master_node VARCHAR(8),enable VARCHAR(16) NOT NULL DEFAULT '0');");
            	
            	initSqls.add("CREATE TABLE MODULE_INFO(id VARCHAR(64) PRIMARY KEY,module_name VARCHAR(32),sign_eng VARCHAR(32),root_dir VARCHAR(32))");
            	// The primary key is the (server_id, module_id) pair, so each server-module link
            	// is stored once. id only receives a generated value from the helper below and is
            	// not unique by itself.
            	initSqls.add("CREATE TABLE SERVER_MODULE_RELATION(id INTEGER NOT NULL,server_id VARCHAR(64),module_id VARCHAR(64),PRIMARY KEY(server_id,module_id))");
            	PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("SERVER_MODULE_RELATION", "ID", initSqls);
            	
            	// url is UNIQUE, so two connection entries cannot share a JDBC url.
            	initSqls.add("CREATE TABLE CONNECTION_DB ( id INTEGER PRIMARY KEY , ip VARCHAR(256) , port INTEGER , url VARCHAR(256) , driver VARCHAR(256) , db_instance varchar(64) , db_name varchar(64) , account varchar(32) , password varchar(32) , db_type varchar(16) , enable VARCHAR(16) NOT NULL DEFAULT '0', default_name varchar(100), CONSTRAINT connextion_db_url_uindex UNIQUE (url) )");
            	PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("CONNECTION_DB", "ID", initSqls);
            	
            	// begin_time defaults to the current time, so an insert that omits it records when
            	// it was inserted. end_time has no default and stays null until set.
            	initSqls.add("CREATE TABLE OPERATION_TASK(task_id VARCHAR(64) PRIMARY KEY,task_name VARCHAR(32),task_type VARCHAR(16),operater VARCHAR(16),ip VARCHAR(16),begin_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,end_time timestamp,current_step_id VARCHAR(64),result VARCHAR(8),reason VARCHAR(512),remark VARCHAR(512))");
            	initSqls.add("CREATE TABLE OPERATION_STEP(id VARCHAR(64) PRIMARY KEY,task_id VARCHAR(64),step_name VARCHAR(100),begin_step_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,in_param text, remark VARCHAR(512))");
                // id has no generated value, so every insert into event_server must supply its own
                // id.
                initSqls.add("create table event_server\n" +
                        "(\n" +
                        "    id             bigint       not null,\n" +
                        "    server_id      varchar(255) null,\n" +
                        "    event_type     varchar(255) null,\n" +
                        "    event_time     datetime     null,\n" +
                        "    operation_user varchar(255) null,\n" +
                        "    info           varchar(255) null,\n" +
                        "    create_time    datetime     null,\n" +
                        "    update_time    datetime     null,\n" +
                        "    enable         int          null,\n" +
                        "    constraint event_server_pk\n" +
                        "        primary key (id)\n" +
                        ")");

            	//索引
				initSqls.add("drop INDEX idx_cpu_time");
				// Each old index name is dropped before an index is created under the same name on
				// the composite (INFO_TIME, IP) key. On a new database the drop fails because
				// nothing by that name exists yet.
				initSqls.add("create INDEX idx_cpu_time on CPU_INFO (INFO_TIME,IP)");
				initSqls.add("drop INDEX idx_conn_time");
				initSqls.add("create INDEX idx_conn_time on CONCURRENT_INFO (INFO_TIME,SERVERID)");
				initSqls.add("drop INDEX idx_io_time");
				initSqls.add("drop INDEX idx_io_iip");
				initSqls.add("drop INDEX idx_io_ip");
				// idx_io_time, created on INFO_TIME alone earlier in this branch, is dropped
				// above. After the list runs, IO_INFO is indexed by idx_io_ip and ix_io_it rather
				// than idx_io_time.
				initSqls.add("create INDEX idx_io_ip on IO_INFO (INFO_TIME,IP)");
				initSqls.add("drop INDEX idx_jvm_time");
				initSqls.add("create INDEX idx_jvm_time on JVM_MEM_INFO (INFO_TIME,SERVERID)");
				initSqls.add("drop INDEX idx_jvm_js_time");
				initSqls.add("create INDEX idx_jvm_js_time on JVM_MEM_INFO_JSTATE (INFO_TIME,SERVERID)");
				initSqls.add("drop INDEX idx_loadavg_time");
				initSqls.add("drop INDEX idx_loadavg_iip");
				initSqls.add("drop INDEX idx_loadavg_ip");
				initSqls.add("create INDEX idx_loadavg_ip on LOADAVG_INFO (INFO_TIME,IP)");
				initSqls.add("drop INDEX ix_loadavg_ip");
				
				initSqls.add("drop INDEX idx_mem_time");
				initSqls.add("drop INDEX idx_mem_iip");
				initSqls.add("drop INDEX idx_mem_ip");
				initSqls.add("create INDEX idx_mem_ip on MEM_INFO (INFO_TIME,IP)");
				
				initSqls.add("drop INDEX idx_net_time");
				
				initSqls.add("drop INDEX idx_port_time");
				initSqls.add("create INDEX idx_port_time on PORT_INFO (INFO_TIME,IP)");
				
				initSqls.add("drop INDEX idx_thread_time");
				initSqls.add("drop INDEX idx_TT_IIT");
				initSqls.add("drop INDEX idx_TT_IP");
				initSqls.add("create INDEX idx_TT_IP on THREAD_INFO (INFO_TIME,IP)");
				
				initSqls.add("drop INDEX idx_ueb_time");
				initSqls.add("create INDEX idx_ueb_time on USER_EXP_BASE_INFO (INFO_TIME,IP,SERVERNAME)");
				initSqls.add("drop INDEX idx_ue_time");
				initSqls.add("create INDEX idx_ue_time on USER_EXP_INFO (INFO_TIME,IP,SERVERNAME)");
				initSqls.add("drop INDEX idx_user_time");
				initSqls.add("create INDEX idx_user_time on USER_INFO (INFO_TIME,IP)");
				
				initSqls.add("drop INDEX idx_file_time");
				initSqls.add("create INDEX idx_file_time on FILEHANDLER_INFO (INFO_TIME,IP)");
				
				initSqls.add("drop INDEX idx_event_time");
				initSqls.add("create INDEX idx_event_time on EVENT_INFO (INFO_TIME,IP)");
				initSqls.add("create INDEX idx_event_name_time on EVENT_INFO (INFO_TIME,SERVERNAME)");
				initSqls.add("create INDEX idx_event_name on EVENT_INFO (SERVERNAME)");
				
				initSqls.add("create INDEX idx_vn_st on verifyNonce (stime)");
				initSqls.add("create INDEX idx_vn_nonce on verifyNonce (nonce)");
				
				initSqls.add("create index IX_JMI_IIS on JVM_MEM_INFO(INFO_TIME,SERVERID)");
				initSqls.add("create index IX_NI_II on NET_INFO(INFO_TIME,IP)");
				initSqls.add("create index IX_E10DDB_TS on e10druidpoolinfo(INFO_TIME,SERVERID)");
				initSqls.add("create index IX_E10DDB_S on e10druidpoolinfo(SERVERID)");
				initSqls.add("ALTER TABLE monitoragent ADD COLUMN agenttype VARCHAR(255)");
				initSqls.add("ALTER TABLE monitoragent ADD COLUMN alias VARCHAR(50)");
				initSqls.add("ALTER TABLE monitoragent ADD COLUMN machine_id VARCHAR(225)");
				initSqls.add("ALTER TABLE CONNECTION_DB ADD COLUMN url VARCHAR(256) UNIQUE KEY");
				initSqls.add("ALTER TABLE CONNECTION_DB ADD COLUMN driver VARCHAR(256)");
				initSqls.add("ALTER TABLE SERVER_INFO MODIFY COLUMN dev VARCHAR(64)");
				initSqls.add("ALTER TABLE SERVER_INFO ADD COLUMN installStatus INTEGER");
				initSqls.add("ALTER TABLE SERVER_INFO ADD COLUMN isInstalled INTEGER");
				initSqls.add("ALTER TABLE SERVER_INFO ADD COLUMN isScanned INTEGER");

				String operationLogSql = "CREATE TABLE operationLog (id INTEGER  PRIMARY KEY,ip varchar(64) NOT NULL,operation_type varchar(64) NOT NULL ,operation_name varchar(64) NOT NULL ,operation_detail varchar(128) DEFAULT NULL , introduce varchar(512) DEFAULT NULL , handler varchar(32) NOT NULL , event_id bigint DEFAULT NULL, operation_time DATETIME  DEFAULT NULL  , log_time DATETIME  DEFAULT NULL   )";
				//自动增长序列
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("operationLog", "ID", initSqls);
				initSqls.add(operationLogSql);
				// event_id is already in the CREATE. This ALTER adds it only to an older
				// operationLog table.
				initSqls.add("alter table operationLog add column event_id bigint DEFAULT NULL");
				//索引
				initSqls.add("create index ix_ol_on_i on operationLog(operation_time,operation_name,introduce);");

				// operation_name is the primary key. The two inserts below add each operation
				// once, and repeated runs are rejected by the key.
				String operationSql = "CREATE TABLE operation (operation_type varchar(64) NOT NULL ,operation_name varchar(64) PRIMARY KEY ,operation_url varchar(64) ,operation_detail varchar(128) DEFAULT NULL )";
				initSqls.add(operationSql);

				initSqls.add("INSERT INTO operation(operation_type, operation_name, operation_url, operation_detail) " +
						"VALUES ('server_option', '停止服务', 'stopserver.json', '停止服务');");

				initSqls.add("INSERT INTO operation(operation_type, operation_name, operation_url, operation_detail) " +
						"VALUES ('server_option', '启动服务', 'startserver.json', '启动服务');");

				initSqls.add("create table commodity(id INTEGER  PRIMARY KEY,count INTEGER,cid INTEGER,name varchar(128)) ");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("commodity", "ID", initSqls);
				initSqls.add("create table OrderInfo(id INTEGER  PRIMARY KEY,count INTEGER,cid INTEGER,name varchar(128)) ");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("OrderInfo", "ID", initSqls);

				initSqls.add("CREATE TABLE redisbigkeys (id INTEGER PRIMARY KEY,redisName varchar(50) NOT NULL,redisId bigint NOT NULL,rediskey varchar(128) NOT NULL,type varchar(16) NOT NULL,keySize varchar(255) NOT NULL,create_time datetime NOT NULL );");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("redisbigkeys", "id", initSqls);
				initSqls.add("CREATE TABLE redisslowlog (id INTEGER PRIMARY KEY,redisName varchar(50) NOT NULL,slow_id bigint NOT NULL,execution_time bigint NOT NULL,args varchar(255) NOT NULL,timestamp bigint DEFAULT NULL,create_time datetime NOT NULL )");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("redisslowlog", "id", initSqls);
				initSqls.add("CREATE TABLE redis_data (id INTEGER PRIMARY KEY , redisName VARCHAR (50) not null ,\n" +
						" redis_RssMem BIGINT not null , redis_userMen BIGINT not null, redis_usercpu DOUBLE not null, \n" +
						" redis_key BIGINT not null, redis_QPS DOUBLE not null ,times BIGINT not null  ,redis_syscpu DOUBLE not null ,clientNum VARCHAR (50) not null)");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("redis_data", "id", initSqls);

				initSqls.add("CREATE TABLE CPU_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME, TOTAL_CPU FLOAT, PID INT, P_CPU FLOAT,P_NAME VARCHAR(1000) ,IP VARCHAR(50))");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("CPU_INFO", "ID", initSqls);
				initSqls.add("CREATE TABLE CPU_DETAIL_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME, US FLOAT, SY FLOAT, NI FLOAT, ID_VAL FLOAT, WA FLOAT, HI FLOAT, SI FLOAT, ST FLOAT, IP VARCHAR(50))");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("CPU_DETAIL_INFO", "ID", initSqls);
				initSqls.add("CREATE TABLE LOADAVG_INFO(ID INTEGER PRIMARY KEY, INFO_TIME DATETIME, LOADAVG1 FLOAT , LOADAVG5 FLOAT , LOADAVG15 FLOAT ,ACTIVE INTEGER, TOTAL INTEGER,LASTPID INTEGER,IP VARCHAR(50))");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("LOADAVG_INFO", "ID", initSqls);
				initSqls.add("CREATE TABLE MEM_INFO (ID INTEGER PRIMARY KEY , INFO_TIME DATETIME, MEMUSAGE FLOAT, SWAPUSAGE FLOAT,IP VARCHAR(50))");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("MEM_INFO", "ID", initSqls);
				// IDENTITY(1, 1) starts ID at 1 and steps by 1. The double-quoted names keep upper
				// case.
				initSqls.add("CREATE TABLE \"NET_INFO\"(\"ID\" INT IDENTITY(1, 1) NOT NULL,\"INFO_TIME\" TIMESTAMP(0),\"IFFACE\" VARCHAR(50),\"RXKB\" REAL,\"TXKB\" REAL,\"IP\" VARCHAR(50),NOT CLUSTER PRIMARY KEY(\"ID\")) STORAGE(ON \"MAIN\", CLUSTERBTR) ;");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("NET_INFO", "ID", initSqls);
				initSqls.add("CREATE TABLE PORT_INFO (ID INTEGER PRIMARY KEY, INFO_TIME DATETIME,PORTS INTEGER,IP VARCHAR(50))");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("PORT_INFO", "ID", initSqls);
				initSqls.add("CREATE TABLE THREAD_INFO (ID INTEGER PRIMARY KEY , INFO_TIME DATETIME,THREADS INTEGER,IP VARCHAR(50))");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("THREAD_INFO", "ID", initSqls);
				initSqls.add("CREATE TABLE USER_INFO (ID INTEGER PRIMARY KEY , INFO_TIME DATETIME,USERS INTEGER,IP VARCHAR(50))");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("USER_INFO", "ID", initSqls);

				// USER is a reserved word in SQL, so the table name has to be quoted wherever it
				// is used.
				initSqls.add("CREATE TABLE \"USER\" (\"ID\" INT NOT NULL,\"NAME\" VARCHAR(128),\"LOGINNAME\" VARCHAR(128),\"PAW\" VARCHAR(128),\"ROLEID\" VARCHAR(128));");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("user", "ID", initSqls);
				initSqls.add("CREATE TABLE role (roleDesc VARCHAR(128) ,name VARCHAR(128),id INTEGER PRIMARY KEY  ,permission TEXT)");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("role", "id", initSqls);
				initSqls.add("CREATE TABLE permission_url (id INTEGER PRIMARY KEY  ,permission VARCHAR(128) ,url VARCHAR(128))");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("permission_url", "id", initSqls);
				initSqls.add("CREATE TABLE Mysql_date ( id INTEGER PRIMARY KEY auto_increment, mysqlName VARCHAR (50), msyql_threadRun BIGINT, mysql_ThreadsConnected BIGINT,Table_locks_waited BIGINT,Com_rollback BIGINT,Questions BIGINT, Com_select DOUBLE, Com_update DOUBLE, Com_delete DOUBLE, Com_insert DOUBLE, Slow_queries BIGINT, Bytes_sent DOUBLE, Bytes_received DOUBLE, times  BIGINT )");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("Mysql_date", "id", initSqls);
				initSqls.add("CREATE TABLE install_micro_service_step ( Id int NOT NULL , taskid varchar(255),stepmsg text,installtime varchar(255),PRIMARY KEY (Id))");

				initSqls.add("CREATE TABLE WEIXINSETING(id INTEGER PRIMARY KEY,IP VARCHAR(1024), KEYMAP VARCHAR(2048), TYPE  VARCHAR(2))");

				// Seeds row 1 only, since id is the primary key. KEYMAP is a comma-separated list
				// of name:value entries, where a value is empty or several numbers joined by '@'.
				// For example, cpu:70@80@90 carries 70, 80 and 90.
				initSqls.add("insert into WEIXINSETING(id,IP,KEYMAP,TYPE) values (1,'','security:,ebridgeAccess:,em6Access:,em7Access:,down:,"
						+ "mem:,db:90@95@100,thread:800@900@1000,times:10@20@30,recordSetMonitor:100@200@300,diskNum:,unifyTime:,accessoryWarning:,"
						+ "mountWarning:,oracleTableWarning:,oracleTargetWarning:,oracleArchive:,sqlServerLogType:,sqlServerBackup:,mysqlBackUp:,"
						+ "mysqlMajor:,mysqlPerFrom:,cpu:70@80@90,sqlserverAccountExpires:,oracleAccountExpires:,serverMem:80@90@100,"
						+ "serverFileHandlers:65535000@65535001@65535002,serverPorts:819200@819201@819202,serverLoadAvg:16@18@20,"
						+ "serverNetRx:102400@102401@102402,serverNetTx:819200@819201@819202,serverDiskWrite:409600@409601@409602,"
						+ "serverDiskRead:819200@819201@819202,serverLoginUsers:10@20@30,diskFree:10@5@2,accessEx:5@3@1','0')");

				// 告警选项
				initSqls.add("CREATE TABLE warn_center_option  (  id varchar(255)   ,  warn_name varchar(255)   ,  machine_id varchar(255)   ,  enable int NULL DEFAULT NULL ,  deleted int NULL DEFAULT 0 ,  description varchar(255)   ,  warn_way_id varchar(255)   ,  rule_id varchar(255)   ,  datasource_id varchar(255)   ,  category int NULL DEFAULT NULL ,  high varchar(255)   ,  middle varchar(255)   ,  low varchar(255)   ,  high_frequency bigint NULL DEFAULT NULL ,  middle_frequency bigint NULL DEFAULT NULL ,  low_frequency bigint NULL DEFAULT NULL ,  create_time datetime(0) NULL DEFAULT NULL,  modify_time datetime(0) NULL DEFAULT NULL,  PRIMARY KEY (id) )");
				// def is added only by this ALTER. deleted is already in the CREATE with default
				// 0, so the second ALTER matters only for older tables.
				initSqls.add("ALTER TABLE warn_center_option ADD COLUMN def INTEGER");
				initSqls.add("ALTER TABLE warn_center_option ADD COLUMN deleted int NULL DEFAULT 0");

				// 告警方式
				initSqls.add("CREATE TABLE warn_center_warn_way  (  id varchar(255)   ,  name varchar(255)   ,  show_name varchar(255)   ,  class_name varchar(255)   ,  description varchar(255)   ,  create_time datetime(0) NULL DEFAULT NULL,  modify_time datetime(0) NULL DEFAULT NULL,  PRIMARY KEY (id) )");

				// 告警作用范围
				initSqls.add("CREATE TABLE warn_server  (  warn_option_id varchar(255)   ,  server_info_id varchar(255)   ,  PRIMARY KEY (warn_option_id, server_info_id) ) ");

				// 告警作用机器
				initSqls.add("CREATE\n" +
						"        TABLE warn_machine\n" +
						"        (\n" +
						"                warn_option_id varchar(255),\n" +
						"                machine_id     varchar(255),\n" +
						"                PRIMARY KEY (warn_option_id, machine_id)\n" +
						"        )");
				// 告警后置操作
				initSqls.add("create table warn_center_after_operation( id varchar(64)  not null, option_id varchar(64)  not null, operation_name varchar(255) NULL DEFAULT NULL, operation_description varchar(255) NULL DEFAULT NULL, operation_high int NULL DEFAULT NULL, operation_middle int NULL DEFAULT NULL, operation_low int NULL DEFAULT NULL, operation_type int NULL DEFAULT NULL, operation_class varchar(255) NULL DEFAULT NULL, create_time TIMESTAMP NULL DEFAULT NULL, update_time TIMESTAMP NULL DEFAULT NULL, enable int NULL DEFAULT NULL, def int NULL DEFAULT NULL, PRIMARY KEY (id));");
				// web hook 的相关配置
				initSqls.add("create table warn_web_hook_config\n" +
						"(\n" +
						"    id                        varchar(255)  not null,\n" +
						"    ms_name                   varchar(255)  not null,\n" +
						"    web_hook_url              varchar(1024) not null,\n" +
						"    web_hook_content_template TEXT          null,\n" +
						"    timeout                   int           null,\n" +
						"    enable                    int           null,\n" +
						"    create_time               datetime      null,\n" +
						"    update_time               datetime      null,\n" +
						"    constraint warn_web_hook_config_pk\n" +
						"        primary key (id)\n" +
						")");
				// CRM 证书
				initSqls.add("create table warn_custom_license\n" +
						"(\n" +
						"    crm_id       varchar(255)                       not null,\n" +
						"    company_name varchar(1000)                      not null,\n" +
						"    expire_date  varchar(255)                       null,\n" +
						"    license_code varchar(1000)                      null,\n" +
						"    create_time  datetime default CURRENT_TIMESTAMP null,\n" +
						"    update_time  datetime default CURRENT_TIMESTAMP null,\n" +
						"    enable       int      default 1                 not null,\n" +
						"    primary key (crm_id)\n" +
						")");
				// 新办公节点信息表
				initSqls.add("create table weaver_im_leveldb_node_info\n" +
						"(\n" +
						"    id            bigint       not null,\n" +
						"    server_id     varchar(255) not null,\n" +
						"    machine_id    varchar(255) not null,\n" +
						"    node_type     varchar(64)  null,\n" +
						"    master_ip     varchar(64)  not null,\n" +
						"    machine_order int          not null,\n" +
						"    master_port   int          null,\n" +
						"    master_sport  int          null,\n" +
						"    slave_ip      varchar(64)  null,\n" +
						"    slave_port    int          null,\n" +
						"    slave_server_id    varchar(255)          null,\n" +
						"    node_id       int          null,\n" +
						"    create_time   datetime     null,\n" +
						"    update_time   datetime     null,\n" +
						"    enable        int          null\n" +
						");");
				// 监控数据源表
				initSqls.add("CREATE\n" +
						"        TABLE monitor_datasource\n" +
						"        (\n" +
						"                id              varchar(255)            ,\n" +
						"                query_way       int NULL DEFAULT NULL,\n" +
						"                datasource_name varchar(255)            ,\n" +
						"                type            varchar(255)            ,\n" +
						"                url             varchar(255)            ,\n" +
						"                username        varchar(255)            ,\n" +
						"                password        varchar(255)            ,\n" +
						"                database_name   varchar(255)            ,\n" +
						"                table_name      varchar(255)            ,\n" +
						"                fields          varchar(255)            ,\n" +
						"                time_field      varchar(255)            ,\n" +
						"                query_sql text                          ,\n" +
						"                class_name       varchar(255)                 ,\n" +
						"                condition_fields varchar(255)                 ,\n" +
						"                show_name        varchar(255)                 ,\n" +
						"                description      varchar(255)                 ,\n" +
						"                result_type      int NULL DEFAULT NULL     ,\n" +
						"                enable           int NULL DEFAULT NULL     ,\n" +
						"                create_time      datetime(0) NULL DEFAULT NULL,\n" +
						"                modify_time      datetime(0) NULL DEFAULT NULL,\n" +
						"                PRIMARY KEY (id)\n" +
						"        )");

				// id is the primary key of monitor_datasource. Each seed row is inserted once, and
				// on later runs these INSERTs are rejected by the key instead of adding
				// duplicates.
				initSqls.add("INSERT INTO monitor_datasource(id, query_way, datasource_name, type, url, username, password, database_name, table_name, " +
						"fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, create_time, " +
						"modify_time, enable) VALUES ('1', 3, 'e10_jvm_data', 'monitor_db', NULL, NULL, NULL, NULL, 'JVM_MEM_INFO', 'FGC', " +
						"'INFO_TIME', NULL, NULL, 'SERVERID', 'JVM内存FGC次数', 'JVM内存FGC次数', 1, '2022-04-21 17:30:23', " +
						"'2022-04-21 17:30:26', 1);");

				initSqls.add("INSERT INTO monitor_datasource(id, query_way, datasource_name, type, url, username, password, database_name, table_name, " +
						"fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, create_time, " +
						"modify_time, enable) VALUES ('2', 4, 'e10_thread', 'monitor_db', NULL, NULL, NULL, NULL, 'CONCURRENT_INFO', " +
						"'WEAVER_THREAD_COUNT', 'INFO_TIME', NULL, NULL, 'SERVERID', '应用总线程数', '应用总线程数', 1, '2022-04-21 17:40:29', " +
						"'2022-04-21 17:40:31', 1);");

				// fields holds an expression over two INTEGER columns. With ActiveCount 15 and
				// MaxActive 60, 100*ActiveCount/MaxActive gives 1500/60 = 25. Putting the
				// multiplication first keeps integer division from truncating, as 15/60*100 would
				// give 0. A MaxActive of 0 makes the expression divide by zero.
				initSqls.add("INSERT INTO monitor_datasource(id, query_way, datasource_name, type, url, username, password, database_name, table_name, " +
						"fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, create_time, " +
						"modify_time, enable) VALUES ('3', 5, 'e10_DB_pool', 'monitor_db', NULL, NULL, NULL, NULL, 'e10druidpoolinfo', " +
						"'100*ActiveCount/MaxActive', 'INFO_TIME', NULL, NULL, 'SERVERID', '应用已用连接数百分比', '应用已用数据库连接数百分比', 1, " +
						"'2022-04-21 18:11:16', '2022-04-21 18:11:19', 1);");

				// For query_way 1 rows, class_name holds a prefix, a slash and a fully qualified
				// class name, while table_name and fields stay null. condition_fields here is
				// null, and other rows use SERVERID or machine_id.
				initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
						"                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
						"                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
						"VALUES ('33', 1, 'database_table_size', null, null, null, null, null, null, null, null, null,\n" +
						"        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.DataBaseTableSizeWarning', null, '数据库表大小',\n" +
						"        '数据库表大小', 1, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");

				initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('34', 1, 'around_server_status', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.AroundServerStatusWarning', 'SERVERID', '周边服务状态', '周边服务状态', 2, 1, '2024-01-03 11:37:55', '2024-01-03 11:37:57');");

				initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) " +
						"VALUES ('35', 1, 'server_nfs', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.NfsWarning', 'machine_id', 'Nfs挂载检查', 'Nfs挂载检查', 3, 1, '2024-03-14 15:37:35', '2024-03-14 15:37:36')");

				initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
						"                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
						"                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
						"VALUES ('36', 1, 'server_process_permission', null, null, null, null, null, null, null, null, null,\n" +
						"        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.ServerProcessPermissionsWarning', 'SERVERID',\n" +
						"        '服务进程权限',\n" +
						"        '服务进程权限', 3, 1, '2024-03-14 15:37:35', '2024-03-14 15:37:36');");
				initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('37', 1, 'e10_db_connect_status', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.AppDbConnectWarning', 'SERVERID', '服务数据库连接状态', '服务数据库连接状态', 3, 1, '2024-05-08 10:10:26', '2024-05-08 10:10:30');");
				initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('38', 1, 'server_system_disk', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.DiskSystemGenDirWarnData', 'machine_id', '服务器系统磁盘', '服务器系统磁盘', 3, 1, '2024-05-20 15:52:57', '2024-05-20 15:52:59');");
				initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('39', 1, 'server_dir_permission', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.ServerDirPermissionsWarning', 'SERVERID', '服务目录权限', '服务目录权限', 3, 1, '2024-06-24 17:10:52', '2024-06-24 17:10:54');");
				// Inserted with the secondev class name, then rewritten by the UPDATE that
				// follows. Both a newly inserted row and a row left from earlier runs end with the
				// common.dfault.warn class name.
				initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) " +
						"VALUES ('101', 1, 'server_logKeyword', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.secondev.warn.LogKeywordWarning', 'SERVERID', '日志关键字告警', '日志关键字告警', 3, 1, '2024-06-29 18:08:04', '2024-06-29 18:08:08')");

				// 修改日志关键字告警规则类名
				initSqls.add("update monitor_datasource set class_name='rule-WarningRule/weaver.monitor.rule.common.dfault.warn.LogKeywordWarning' where id='101'");

				initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
						"                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
						"                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
						"VALUES ('201', 1, 'oracle_tableSpace', null, null, null, null, null, null, null, null, null,\n" +
						"        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.OracleTableSpaceUsedWarning', null, 'oracle表空间大小',\n" +
						"        'oracle表空间大小', 1, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42')");

				initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
						"                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
						"                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
						"VALUES ('202', 1, 'oracle_userOverTime', null, null, null, null, null, null, null, null, null,\n" +
						"        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.OracleUserOverTimeWarning', null,\n" +
						"        'oracle数据库用户过期', 'oracle数据库用户过期', 3, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42')");

				initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('203', 1, 'oracle_usedSpace', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.OracleUsedSpaceWarning', null, 'oracle归档空间使用率', 'oracle归档空间使用率', 1, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");

				initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('204', 1, 'sqlserver_backup', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.SqlServerBackupWarning', null, 'sqlserver数据库备份', 'sqlserver数据库备份', 2, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");

				initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('205', 1, 'sqlserver_lognum', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.SqlServerLogNumWarning', null, 'sqlserver日志大小', 'sqlserver日志大小', 1, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");

				initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
						"                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
						"                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
						"VALUES ('206', 1, 'sqlserver_lognum', null, null, null, null, null, null, null, null, null,\n" +
						"        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.DMLastAnalyzedWarning', null,\n" +
						"        '达梦数据库未定时收集统计信息',\n" +
						"        '达梦数据库未定时收集统计信息', 3, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42')");

				initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
						"                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
						"                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
						"VALUES ('41', 1, 'server_nfs_dir_permission', null, null, null, null, null, null, null, null, null,\n" +
						"        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.NfsDirPermissionsWarning', 'SERVERID', 'nfs目录权限',\n" +
						"        'nfs目录权限', 3, 1, '2024-06-24 17:10:52', '2024-06-24 17:10:54')");

				// 增加员工表
				initSqls.add("CREATE TABLE warn_center_way_employee\n" +
						"(\n" +
						"    id               bigint,\n" +
						"    warn_way_id        varchar(255),\n" +
						"    employee_id       bigint,\n" +
						"    username         varchar(255) NULL DEFAULT NULL,\n" +
						"    mobile           bigint,\n" +
						"    job_num          varchar(255) NULL DEFAULT NULL,\n" +
						"    tenant_key        varchar(255),\n" +
						"    enable           int          NULL DEFAULT NULL,\n" +
						"    create_time      datetime(0) NULL DEFAULT NULL,\n" +
						"    update_time      datetime(0) NULL DEFAULT NULL,\n" +
						"    PRIMARY KEY (id)\n" +
						")");

				// id has no generated value; writers insert it themselves.
				initSqls.add("CREATE TABLE e10_table_size\n" +
						"(\n" +
						"    id                  BIGINT(0)    NOT NULL,\n" +
						"    db_instance           varchar(255) NULL DEFAULT NULL,\n" +
						"    table_schema           varchar(255) NULL DEFAULT NULL,\n" +
						"    table_name             varchar(255)  NULL DEFAULT NULL,\n" +
						"    size_gb              double         NULL,\n" +
						"    create_time         datetime     NULL DEFAULT NULL,\n" +
						"    update_time         datetime     NULL DEFAULT NULL,\n" +
						"    enable              int          NULL DEFAULT NULL,\n" +
						"    PRIMARY KEY (id)\n" +
						");");

				// When an insert leaves them out, exectime defaults to the current time and
				// dest_location to 'EC'.
				initSqls.add("create table up_sqlfileloginfo(\n" +
						"id int  primary key ,\n" +
						"server_id varchar(64)  ,\n" +
						"merge_service_name varchar(200) ,\n" +
						"db_name varchar(100) not null  ,\n" +
						"sqlfilename varchar(300) not null ,\n" +
						"expendtime int ,\n" +
						"exectime datetime default current_timestamp ,\n" +
						"dest_location varchar(20) default 'EC' \n" +
						")");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("up_sqlfileloginfo", "id", initSqls);
				initSqls.add("create table up_microserviceversion (\n" +
						"id int  primary key  , \n" +
						"single_service_name  VARCHAR(200) , \n" +
						"single_service_version  VARCHAR(30)    , \n" +
						"single_project_name VARCHAR(200) , \n" +
						"content VARCHAR(2000) , \n" +
						"operateTime datetime  \n" +
						" )");
				PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("up_microserviceversion", "id", initSqls);
		}else{
			 // server_manager_log keys on a VARCHAR id with no generated value, so writers must
			 // supply the id. log_name is a VARCHAR here but an INT in the Oracle branch.
			 initSqls.add("CREATE TABLE server_manager_log ( id varchar(50) NOT NULL, server_id varchar(128) , server_name varchar(128) , "
                    + "server_type varchar(128) , machine_id varchar(128) , machine_name varchar(128) , ip varchar(128) , log_name varchar(512) , log_path varchar(1024)"
                    + " , file_name varchar(512) , clear_time varchar(128) , check_cycle varchar(128) , clear_time_range varchar(128) , next_clear_time TIMESTAMP NULL DEFAULT NULL "
                    + ", bak_field varchar(128) , enable int NULL DEFAULT NULL, create_time TIMESTAMP NULL DEFAULT NULL, modify_time TIMESTAMP NULL DEFAULT NULL, PRIMARY KEY (id))");
			
			
			//动态日志更新表
			initSqls.add("CREATE TABLE DOWNLOAD_LOGTYPE (ID SERIAL PRIMARY KEY, LOGTYPE VARCHAR (256), LOGFLAG VARCHAR (10) ,SERVERIP VARCHAR(128), LOGPATH VARCHAR (512), "
					+ "\tFIRST_STORAGE_TIME TIMESTAMP, MODIFY_TIME TIMESTAMP, STATUS VARCHAR (10) ,ISDELETE VARCHAR (10) )");
			
			// In this branch SERIAL columns generate their own ids, so no auto-increment helper
			// calls follow the CREATEs.
			initSqls.add("CREATE TABLE JVM_MEM_INFO (ID SERIAL PRIMARY KEY, INFO_TIME TIMESTAMP, SC FLOAT, SU FLOAT, EC FLOAT, EU FLOAT, "
					+ "OC FLOAT, OU FLOAT, PC FLOAT, PU FLOAT, YGC INT, YGCT FLOAT, FGC INT, FGCT FLOAT, GCT FLOAT, CTYPE INT,SERVERID VARCHAR (50))");
			
			initSqls.add("CREATE TABLE JVM_MEM_INFO_JSTATE (ID SERIAL PRIMARY KEY, INFO_TIME TIMESTAMP,S0 FLOAT ,S1 FLOAT ,E FLOAT, O FLOAT , M FLOAT, "
					+ "CCS FLOAT,YGC INT,YGCT FLOAT,FGC INT,FGCT FLOAT,GCT FLOAT,SERVERID VARCHAR (50))");
			
			// RESULT is BOOLEAN here but Number(1) in the Oracle branch. Code that reads it has to
			// accept both types.
			initSqls.add("CREATE TABLE EVENT_INFO (ID SERIAL PRIMARY KEY, INFO_TIME TIMESTAMP, CLUSTER_ID VARCHAR(20), VERSION VARCHAR(20), "
					+ "EVENT_NAME VARCHAR(20), RESULT BOOLEAN, EVENT_TYPE INT, EVENT_DESC VARCHAR(500), SIGNATURE VARCHAR(100), PROBLEM_GROUP INT, "
					+ "IP VARCHAR (50) ,SERVERNAME VARCHAR (225),EVENT_LEVEL int null)");
			// As in the Oracle branch, EVENT_LEVEL is already declared above. Only older tables
			// gain it here.
			initSqls.add("alter table event_info add EVENT_LEVEL int null");
			
			initSqls.add("CREATE TABLE USER_OP_LOG (ID SERIAL PRIMARY KEY, INFO_TIME TIMESTAMP, OP_KEY VARCHAR(20), OP_TYPE INT, OP_DESC VARCHAR(100), OP_COUNT INT, LAST_OP_TIME TIMESTAMP)");
			initSqls.add("CREATE TABLE CLIENT_CONFIG (ID SERIAL PRIMARY KEY, CONFIG_KEY VARCHAR(20), CONFIG_VALUE VARCHAR(30), CONFIG_TYPE INT, CONFIG_DESC VARCHAR(100), CONFIG_STATUS INT, CREATE_TIME TIMESTAMP, UPDATE_TIME TIMESTAMP)");
			initSqls.add("CREATE TABLE APP_STATUS (ID SERIAL PRIMARY KEY, PID INT, STATUS INT, APP_TYPE INT, UPDATE_TIME TIMESTAMP)");
			initSqls.add("CREATE TABLE POOL_INFO (ID SERIAL PRIMARY KEY, INFO_TIME TIMESTAMP, ALIAS VARCHAR(100), ACTIVE INT, AVAILABLE INT, MAX INT, SERVED INT, REFUSED INT, STARTDATE TIMESTAMP, IP VARCHAR(50) ,SERVERNAME VARCHAR(50))");
			//索引			
			initSqls.add("create index idx_pool_ip on POOL_INFO(INFO_TIME,IP,SERVERNAME)");
			
			initSqls.add("CREATE TABLE CONCURRENT_INFO (ID SERIAL PRIMARY KEY, INFO_TIME TIMESTAMP, USER_THREAD_COUNT INT, WEAVER_THREAD_COUNT INT, IDLE_THREAD_COUNT INT, DEAC_LOCK_COUNT INT, THREAD_COUNT INT,SERVERID VARCHAR(50))");
			initSqls.add("CREATE TABLE interceptURLLOG (id SERIAL PRIMARY KEY,url VARCHAR (100),count INT,currentTime BIGINT,ip VARCHAR(50) ,servername VARCHAR(50))");
			
			initSqls.add("CREATE TABLE USER_EXP_INFO (ID SERIAL PRIMARY KEY , IP VARCHAR(50) ,SERVERNAME VARCHAR(50), INFO_TIME TIMESTAMP, EXP FLOAT, EXP_TIME FLOAT, STATUS INT, "
					+ "CTYPE INT, UNUSUAL_P_COUNT INT, LOW_P_COUNT INT, TOTAL_P_COUNT INT, P1 FLOAT, P2 FLOAT, P3 FLOAT, P4 FLOAT, P5 FLOAT, P6 FLOAT)");
			
			
			initSqls.add("CREATE TABLE USER_EXP_BASE_INFO (ID SERIAL PRIMARY KEY , IP VARCHAR(50) ,SERVERNAME VARCHAR(50) , INFO_TIME TIMESTAMP, P1 FLOAT, P2 FLOAT, P3 FLOAT, P4 FLOAT, P5 FLOAT, P6 FLOAT)");
			
			initSqls.add("CREATE TABLE restart_info (ID SERIAL PRIMARY KEY,serverId VARCHAR(64), date VARCHAR (50), times VARCHAR (50), isrepate INT, state INT)");
			
			initSqls.add("CREATE TABLE ecology_cluster_state (id SERIAL PRIMARY KEY, ecology_intrIpPort VARCHAR (50), info_time VARCHAR (50), state VARCHAR (50))");
			
			initSqls.add("CREATE TABLE integration_app_config (id SERIAL PRIMARY KEY, app_name VARCHAR (50), app_key VARCHAR (50), app_value VARCHAR (50), info_time VARCHAR (50))");
			
			initSqls.add("CREATE TABLE version (id SERIAL PRIMARY KEY UNIQUE, version CHAR (500) ) " );
			
			initSqls.add("CREATE TABLE MONITOR_VERSION (id SERIAL PRIMARY KEY UNIQUE,"
					+ "ip CHAR (255),"
					+ "version CHAR (255),"
					+ "updateTime CHAR (255),"
					+ "updateDesc CHAR (255),"
					+ "status CHAR (255))");
			
			initSqls.add("create table sync_serverid (ipPort varchar(50) PRIMARY KEY,serverId varchar(32) not null)");
			
			// Same widening of ipPort to 1024, placed after the CREATE so new and existing tables
			// match.
			initSqls.add("alter table sync_serverid MODIFY ipPort varchar(1024)");
			
			initSqls.add("CREATE TABLE WARNING_MESSAGE (id varchar(50) not null,ip VARCHAR (255),title VARCHAR (1000),"
					+ "msg_type VARCHAR (255),time TIMESTAMP,warn_way VARCHAR (255) null,stack_trace TEXT null)");

			// Same change of title to TEXT as in the Oracle branch, applied after the CREATE.
			initSqls.add("alter table warning_message  modify title TEXT null");
			
			initSqls.add("alter table warning_message  modify id varchar(50) not null;");
			//索引			
			initSqls.add("create INDEX idx_wxm_ip on WARNING_MESSAGE (ip)");
			initSqls.add("create INDEX idx_wxm_title on WARNING_MESSAGE (title)");
			initSqls.add("create INDEX idx_wxm_type on WARNING_MESSAGE (msg_type)");
			
			 //新增告警级别数据库更新
			initSqls.add("alter table WARNING_MESSAGE add column level INTEGER");
			initSqls.add("alter table WARNING_MESSAGE add column stack_trace TEXT null");
			
			initSqls.add("CREATE TABLE WARNING_MESSAGE_BAN (id varchar(50) not null,ip VARCHAR (255),title VARCHAR (1000),"
					+ "msg_type VARCHAR (255),time TIMESTAMP)");
			
			initSqls.add("alter table warning_message_ban  modify id varchar(50) not null;");
			
			//索引			
			initSqls.add("create INDEX idx_wxm_itt on WARNING_MESSAGE (ip,title,msg_type)");
			
			initSqls.add("alter table WARNING_MESSAGE_BAN add column level INTEGER");
			
			initSqls.add("alter table WARNING_MESSAGE_BAN  add column server_id VARCHAR (255) null;");
			initSqls.add("alter table warning_message  add column warn_way VARCHAR (255) null;");

			initSqls.add("CREATE TABLE accesslog (id SERIAL PRIMARY KEY,collectTime BIGINT ,counts BIGINT,url CHAR (500),ip VARCHAR(50),servername VARCHAR(50))");
			//索引			
			initSqls.add("drop index accesslogs");
			initSqls.add("drop index idx_AC_CI");
			initSqls.add("drop index idx_AC_IP");
			// Same replacement of the old accesslog indexes by accesslog_cis as in the Oracle
			// branch.
			initSqls.add("create index accesslog_cis on accesslog (collectTime,ip,servername)");
			
			//新增redis信息
			initSqls.add("CREATE TABLE redisSeting (id VARCHAR (50) PRIMARY KEY,ip VARCHAR (50),port VARCHAR(50),redisname VARCHAR(100) UNIQUE,paw VARCHAR (500),sourceIP VARCHAR (50),isNow INT)");
			
			//新增验证的随机字符
			initSqls.add("CREATE TABLE verifyNonce (id SERIAL PRIMARY KEY ,stime VARCHAR (50),nonce VARCHAR (50))  ");
			//增加数据库连接池
			initSqls.add("CREATE TABLE e10DruidPoolInfo (id SERIAL PRIMARY KEY,ActiveCount INTEGER,ActivePeak INTEGER,ActivePeakTime TIMESTAMP,BlobOpenCount INTEGER,ClobOpenCount INTEGER,CommitCount INTEGER,ConnectionHoldTimeHistogram VARCHAR (500),"
					+ "ErrorCount INTEGER,ExecuteCount INTEGER,InitialSize INTEGER,LogicCloseCount INTEGER,LogicConnectCount INTEGER,LogicConnectErrorCount INTEGER,"
					+ "LoginTimeout INTEGER,MaxActive INTEGER,MinIdle INTEGER,NotEmptyWaitCount INTEGER,NotEmptyWaitMillis INTEGER,PSCacheAccessCount INTEGER,"
					+ "PSCacheHitCount INTEGER,PSCacheMissCount INTEGER,PhysicalCloseCount INTEGER,PhysicalConnectCount INTEGER,PhysicalConnectErrorCount INTEGER,"
					+ "PoolingCount INTEGER,PoolingPeak INTEGER,PoolingPeakTime TIMESTAMP,QueryTimeout INTEGER,RollbackCount INTEGER,"
					+ "StartTransactionCount INTEGER,TransactionHistogram VARCHAR (500),TransactionQueryTimeout INTEGER,WaitThreadCount INTEGER,INFO_TIME TIMESTAMP,SERVERID VARCHAR (50))");
			
			//IO信息
			initSqls.add("CREATE TABLE IO_INFO (ID SERIAL PRIMARY KEY, INFO_TIME TIMESTAMP,DEVICE VARCHAR(50),READ FLOAT, WRITE FLOAT,IP VARCHAR(50))");
			
			//IO索引
			initSqls.add("create INDEX idx_io_time on IO_INFO (INFO_TIME)");
			
			//新增监控安全检查备份表
      		initSqls.add(" create table securityInfo (ip varchar(50),servername varchar(100),serverport varchar(10),ecVersion varchar(50),softwareVersion varchar(50),firewallStatus boolean,enableServiceCheck boolean)");
      		
      		
      		//其它更新
      			//1.更新redis的isNow字段
      			initSqls.add("ALTER TABLE redisSeting ADD COLUMN isNow INT");
      			initSqls.add("ALTER TABLE redisSeting ADD COLUMN sourceIP VARCHAR (50)");
      			initSqls.add("ALTER TABLE EVENT_INFO ADD COLUMN EVENT_CLIENT_DESC VARCHAR(500)");
      			initSqls.add("ALTER TABLE EVENT_INFO ADD COLUMN EVENT_FILE_PATH VARCHAR(200)");
      			initSqls.add("alter table event_info modify EVENT_DESC Text null");
      			initSqls.add("ALTER TABLE restart_info ADD COLUMN restartTime VARCHAR(200)");
      			initSqls.add("insert into version(id,version) values (1,'1.96')");
      			// Same pair as in the Oracle branch. The insert may be rejected by the key, but
      			// the unconditional update still leaves every row at '2.00'.
      			initSqls.add("update version set version='2.00'");
      			initSqls.add("update CLIENT_CONFIG set UseDataBaseMachineRule='close'");
      			//6.EC接口统计字段更新
      			for (int i = 0; i < BaseConst.DEFAULT_EXP_URL_COUNT; i++) {
      				// Same column loop as in the Oracle branch. N = 3 again yields P1, PS1, P2,
      				// PS2, P3, PS3 on USER_EXP_INFO and P1, P2, P3 on USER_EXP_BASE_INFO.
      				initSqls.add("ALTER TABLE USER_EXP_INFO ADD COLUMN P" + (i + 1) + " INT");
      				initSqls.add("ALTER TABLE USER_EXP_INFO ADD COLUMN PS" + (i + 1) + " INT");
      				initSqls.add("ALTER TABLE USER_EXP_BASE_INFO ADD COLUMN P" + (i + 1) + " INT");
      			}
      			// Depends on PS1 from the loop above. Rows with a NULL CTYPE are left unchanged.
      			initSqls.add("UPDATE USER_EXP_INFO SET P1=0,PS1=0 WHERE CTYPE!=1");
      			initSqls.add("ALTER TABLE USER_EXP_BASE_INFO ADD COLUMN CTYPE INT");
      			//7.应用状态表添加字段
      			initSqls.add("ALTER TABLE APP_STATUS ADD COLUMN INFO_TIME TIMESTAMP");
      			//8.EC接口统计字段更新
      			initSqls.add("ALTER TABLE USER_EXP_INFO ADD COLUMN PSTATUS INT");
      			//加索引
                initSqls.add("create index ix_cpu_it on CPU_INFO(INFO_TIME)");
                initSqls.add("create index ix_con_it on CONCURRENT_INFO(INFO_TIME)");
                initSqls.add("create index ix_io_it on IO_INFO(INFO_TIME)");
                initSqls.add("create index ix_jvm_it on JVM_MEM_INFO(INFO_TIME)");
                initSqls.add("create index ix_jvmj_it on JVM_MEM_INFO_JSTATE(INFO_TIME)");
                initSqls.add("create index ix_loadavg_it on LOADAVG_INFO(INFO_TIME)");
                initSqls.add("create index ix_mem_it on MEM_INFO(INFO_TIME)");
                initSqls.add("create index ix_net_it on NET_INFO(INFO_TIME)");
                initSqls.add("create index ix_port_it on PORT_INFO(INFO_TIME)");
                initSqls.add("create index ix_pool_it on POOL_INFO(INFO_TIME)");
                initSqls.add("create index ix_thread_it on THREAD_INFO(INFO_TIME)");
                initSqls.add("create index ix_ui_it on USER_INFO(INFO_TIME)");
                initSqls.add("create index ix_event_it on EVENT_INFO(INFO_TIME)");
              
            //oplog新增4个字段
                initSqls.add("ALTER TABLE USER_OP_LOG ADD COLUMN OP_NAME VARCHAR(50)");
                initSqls.add("ALTER TABLE USER_OP_LOG ADD COLUMN MODULE VARCHAR(50)");
                initSqls.add("ALTER TABLE USER_OP_LOG ADD COLUMN URL VARCHAR(500)");
                initSqls.add("ALTER TABLE USER_OP_LOG ADD COLUMN EXTEND_DATA VARCHAR(500)");
                 //增加往新ADMonitoragent核实等连接port数据库表
                initSqls.add("update CLIENT_CONFIG set CONFIG_VALUE = 'close' where CONFIG_KEY = 'UseDataBaseMachineRule'");
                
                // ID has no primary key in this branch, although the Oracle branch declares one,
                // so duplicate IDs are not rejected here.
                initSqls.add("CREATE TABLE monitoragent (ID VARCHAR(255), ip VARCHAR(512),port VARCHAR(30),code VARCHAR(255),monitorstatus INTEGER)");
                initSqls.add("ALTER TABLE monitoragent ADD COLUMN monitorstatus INTEGER");
                   
                initSqls.add("ALTER TABLE monitoragent MODIFY  ip VARCHAR(512)");
                initSqls.add("ALTER TABLE monitoragent ADD is_container_deploy INTEGER");
                // No key here either; duplicate ip and port pairs are accepted.
                initSqls.add("CREATE TABLE USED_PORT_INFO(ip VARCHAR(64) ,port VARCHAR(16))");
                //加system_info表
                initSqls.add("CREATE TABLE system_info ( id varchar(255) , cpu varchar(2048) , mem varchar(2048) , mem_total bigint, os varchar(255) , create_time TIMESTAMP NULL DEFAULT NULL, modify_time TIMESTAMP NULL DEFAULT NULL, PRIMARY KEY (id)) ");
                // As in the Oracle branch, mem_total reaches only tables built before the column.
                initSqls.add("alter table system_info add column mem_total bigint;");
    			// Unlike the Oracle branch, this MACHINE_INFO declares no unique constraint on ip.
    			initSqls.add("CREATE TABLE MACHINE_INFO(id VARCHAR(64) PRIMARY KEY,machine_name VARCHAR(512),machine_type VARCHAR(64),"
    					+ "ip VARCHAR(32),connection_port INTEGER,monitor_dir VARCHAR(255),sort_order INTEGER,enable VARCHAR(16) NOT NULL DEFAULT '1')");
                initSqls.add("ALTER TABLE MACHINE_INFO ADD COLUMN monitor_dir VARCHAR(255)");
                // Widens ip from the 32 in the CREATE to 512. Running after the CREATE means new
                // tables also end at 512.
                initSqls.add("ALTER TABLE MACHINE_INFO MODIFY  ip VARCHAR(512)");
                // is_container_deploy is added only by this ALTER; no CREATE of MACHINE_INFO
                // declares it.
                initSqls.add("alter table MACHINE_INFO  add is_container_deploy INTEGER ");
                // Only new container deployments drop the unique key on machine_info.ip and
                // deduplicate machines by name. Other deployments keep the schema the statements
                // around this block produce.
                if (ContainerUtil.isNewContainerDeploy()) {
                    try {
                        if (JdbcTemplateUtil.DataBaseName.isH2()) {
                            // queryForObject needs exactly one row. No row raises
                            // EmptyResultDataAccessException and several raise
                            // IncorrectResultSizeDataAccessException. Both are caught below, and
                            // then no drop is queued. The query runs now, against the schema as it
                            // was before this list executes.
                            String constraint_name = jdbcTemplate.queryForObject("SELECT constraint_name FROM information_schema.constraint_column_usage where table_name='MACHINE_INFO' and column_name='ip'", String.class);
                            // A null or blank name queues nothing; the concatenated DROP
                            // CONSTRAINT would have no name to drop.
                            if (StringUtils.isNotBlank(constraint_name)) {
                                // Only queued here. The drop executes later with the rest of the
                                // list, after the deduplication below has already changed rows.
                                initSqls.add("ALTER TABLE machine_info DROP CONSTRAINT " + constraint_name);
                            }
                        } else {
                            // Queued for later execution. Where no key named ip exists, this
                            // statement fails when the list runs, not during this method.
                            initSqls.add("alter table machine_info drop key ip");
                        }
                    } catch (Exception e) {
                        // A failed lookup is logged and does not stop the deduplication that
                        // follows.
                        logger.error("drop ip key error", e);
                    }

                    try {
                        // Runs immediately, before the caller executes any queued statement. That
                        // includes the constraint drop above and the SERVER_INFO and MACHINE_INFO
                        // ALTERs further down. Deletions made here are not undone if later
                        // statements fail.
                        fixContainerBaseData();
                    } catch (Exception e) {
                        // Logged so that building the rest of the list continues whatever happened
                        // to the existing rows.
                        logger.error("fixContainerBaseData error", e);
                    }

                }

                // This CREATE already includes create_time, del_time and is_container_deploy. The
                // ALTERs below add them only to SERVER_INFO tables built before those columns.
                initSqls.add(
                        "CREATE TABLE SERVER_INFO (id VARCHAR ( 64 ) PRIMARY KEY,pid VARCHAR ( 16 ),w_pid VARCHAR ( 64 ),dev VARCHAR ( 64 ),machine_id VARCHAR ( 64 ),server_name VARCHAR ( 64 ),depServerInfos VARCHAR ( 64 ),show_name VARCHAR ( 64 ),server_type VARCHAR ( 16 )," +
                                "run_type VARCHAR ( 16 ),server_port VARCHAR ( 16 ),server_url VARCHAR ( 64 ),install_path VARCHAR ( 512 ),server_status INTEGER,root_dir VARCHAR ( 512 ),server_dir VARCHAR ( 512 ),serverConfs VARCHAR ( 512 ),java_path VARCHAR ( 512 ),scan_group_name VARCHAR ( 64 ),start_server_sh VARCHAR ( 512 ),start_server_sh_dir VARCHAR ( 512 ),stop_server_sh VARCHAR ( 512 ),stop_server_sh_dir VARCHAR ( 512 ),is_master_node VARCHAR ( 8 ),sort_order INTEGER,ENABLE VARCHAR ( 16 ) NOT NULL DEFAULT '0',installStatus INTEGER,isInstalled INTEGER,is_container_deploy INTEGER,isScanned INTEGER,create_time datetime null,del_time datetime null );");
                // id has no generated value, so writers supply it.
                initSqls.add("create table server_info_database\n" +
                        "(\n" +
                        "    id            bigint        not null\n" +
                        "        primary key,\n" +
                        "    machine_id    varchar(255)  not null,\n" +
                        "    server_dir    varchar(1024) null,\n" +
                        "    monitorstatus int           null,\n" +
                        "    server_name   varchar(255)  null,\n" +
                        "    show_name     varchar(255)  null,\n" +
                        "    serverport    varchar(255)  null,\n" +
                        "    serverstatus  int           null,\n" +
                        "    db_type       varchar(255)  null,\n" +
                        "    deploy_type   varchar(255)  null,\n" +
                        "    same_with_monitor_db   boolean       null,\n" +
                        "    enable  int           null,\n" +
                        "    create_time   datetime     null,\n" +
                        "    update_time   datetime     null\n" +
                        ")");
                initSqls.add("create table up_server_info\n" +
                        "(\n" +
                        "    id                  varchar(64)             not null\n" +
                        "        primary key,\n" +
                        "    pid                 varchar(16)             null,\n" +
                        "    w_pid               varchar(64)             null,\n" +
                        "    dev                 varchar(64)             null,\n" +
                        "    machine_id          varchar(64)             null,\n" +
                        "    server_name         varchar(64)             null,\n" +
                        "    depServerInfos      varchar(64)             null,\n" +
                        "    show_name           varchar(64)             null,\n" +
                        "    server_type         varchar(16)             null,\n" +
                        "    run_type            varchar(16)             null,\n" +
                        "    server_port         varchar(16)             null,\n" +
                        "    server_url          varchar(64)             null,\n" +
                        "    install_path        varchar(512)            null,\n" +
                        "    server_status       int                     null,\n" +
                        "    root_dir            varchar(512)            null,\n" +
                        "    server_dir          varchar(512)            null,\n" +
                        "    serverConfs         varchar(512)            null,\n" +
                        "    java_path           varchar(512)            null,\n" +
                        "    scan_group_name     varchar(64)             null,\n" +
                        "    start_server_sh     varchar(512)            null,\n" +
                        "    start_server_sh_dir varchar(512)            null,\n" +
                        "    stop_server_sh      varchar(512)            null,\n" +
                        "    stop_server_sh_dir  varchar(512)            null,\n" +
                        "    is_master_node      varchar(8)              null,\n" +
                        "    sort_order          int                     null,\n" +
                        "    ENABLE              varchar(16) default '0' not null,\n" +
                        "    installStatus       int                     null,\n" +
                        "    isInstalled         int                     null,\n" +
                        "    isScanned           int                     null,\n" +
                        "    attach              int                     null\n" +
                        ")");
                // The container deduplication above reads create_time immediately, before this
                // ALTER runs. On a table that predates the column, that read happens while the
                // column does not exist yet.
                initSqls.add("alter table SERVER_INFO  add create_time datetime null ");
                initSqls.add("alter table SERVER_INFO  add del_time datetime null ");
                initSqls.add("alter table SERVER_INFO  add is_container_deploy INTEGER ");


                    initSqls.add("create table server_info_update_status_time\n" +
                            "(\n" +
                            "    id          varchar(255) not null\n" +
                            "        primary key,\n" +
                            "    update_time datetime     not null\n" +
                            ");");

                    initSqls.add("create table server_container_port\n" +
                            "(\n" +
                            "    id                    bigint        PRIMARY KEY,\n" +
                            "    server_name           varchar(225) not null,\n" +
                            "    server_container_port int          not null,\n" +
                            "    create_time             datetime null, \n" +
                            "    update_time             datetime null \n" +
                            ");\n");
                    // create_time and update_time are already in the CREATE above. These ALTERs
                    // matter only for older server_container_port tables.
                    initSqls.add("alter table server_container_port add create_time  datetime null");
                    initSqls.add("alter table server_container_port add update_time  datetime null");

                    initSqls.add("create table server_start_failed_info\n" +
                            "(\n" +
                            "    id          varchar(64) not null,\n" +
                            "    failed_info TEXT        null,\n" +
                            "    create_time datetime    null,\n" +
                            "    update_time datetime    null,\n" +
                            "    constraint server_start_failed_info_pk\n" +
                            "        primary key (id)\n" +
                            ")");



            	// Same NOT NULL '0' default on enable as in the Oracle branch.
            	initSqls.add("CREATE TABLE MONITOR_INFO(id VARCHAR(64) PRIMARY KEY,machine_id VARCHAR(64),monitor_name VARCHAR(64),show_name VARCHAR(64),monitor_type VARCHAR(16), client_id VARCHAR(128), is_master_node VARCHAR(8),enable VARCHAR(16) NOT NULL DEFAULT '0');");
            	
            	initSqls.add("CREATE TABLE MODULE_INFO(id VARCHAR(64) PRIMARY KEY,module_name VARCHAR(32),sign_eng VARCHAR(32),root_dir VARCHAR(32))");
            	// id is SERIAL, but as in the Oracle branch only the (server_id, module_id) pair
            	// is the key.
            	initSqls.add("CREATE TABLE SERVER_MODULE_RELATION(id SERIAL NOT NULL,server_id VARCHAR(64),module_id VARCHAR(64),PRIMARY KEY(server_id,module_id))");
            	
            	initSqls.add("CREATE TABLE CONNECTION_DB ( ID SERIAL PRIMARY KEY, ip VARCHAR ( 256 ), port INTEGER, url VARCHAR ( 256 ) , driver VARCHAR ( 256 ), db_instance VARCHAR ( 64 ), db_name VARCHAR ( 64 ), account VARCHAR ( 32 ), PASSWORD VARCHAR ( 32 )," +
                        " db_type VARCHAR ( 16 ), ENABLE VARCHAR ( 16 ) NOT NULL DEFAULT '0', default_name VARCHAR ( 100 ) , CONSTRAINT connextion_db_url_uindex UNIQUE (url) )");
            	
            	// Same default on begin_time as in the Oracle branch; end_time stays null until
            	// written.
            	initSqls.add("CREATE TABLE OPERATION_TASK(task_id VARCHAR(64) PRIMARY KEY,task_name VARCHAR(32),task_type VARCHAR(16),operater VARCHAR(16),ip VARCHAR(16),begin_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,end_time timestamp,current_step_id VARCHAR(64),result VARCHAR(8),reason VARCHAR(512),remark VARCHAR(512))");
            	initSqls.add("CREATE TABLE OPERATION_STEP(id VARCHAR(64) PRIMARY KEY,task_id VARCHAR(64),step_name VARCHAR(100),begin_step_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,in_param text, remark VARCHAR(512))");

            	// As in the Oracle branch, event_server has no generated id; writers supply it.
            	initSqls.add("create table event_server\n" +
                        "(\n" +
                        "    id             bigint       not null,\n" +
                        "    server_id      varchar(255) null,\n" +
                        "    event_type     varchar(255) null,\n" +
                        "    event_time     datetime     null,\n" +
                        "    operation_user varchar(255) null,\n" +
                        "    info           varchar(255) null,\n" +
                        "    create_time    datetime     null,\n" +
                        "    update_time    datetime     null,\n" +
                        "    enable         int          null,\n" +
                        "    constraint event_server_pk\n" +
                        "        primary key (id)\n" +
                        ")");

                // line_nums is quoted with backticks. The ALTER after the CREATE adds change_type
                // only to tables built before that column existed.
                initSqls.add("create table server_core_config_file_log\n" +
                        "(\n" +
                        "    id             varchar(64)   not null,\n" +
                        "    file_name      varchar(255)  not null,\n" +
                        "    machine_id     varchar(64)   not null,\n" +
                        "    file_path      TEXT          null,\n" +
                        "    `line_nums`        varchar(2048) null,\n" +
                        "    change_contents TEXT          null,\n" +
                        "    change_type varchar(64)          null,\n" +
                        "    change_time    datetime      not null,\n" +
                        "        primary key (id)\n" +
                        ")");
                initSqls.add("alter table server_core_config_file_log add column change_type varchar(64) null");

            	//索引
				initSqls.add("drop INDEX idx_cpu_time");
				// Same pattern as the Oracle branch: drop the old name, then recreate it on
				// (INFO_TIME, IP).
				initSqls.add("create INDEX idx_cpu_time on CPU_INFO (INFO_TIME,IP)");
				initSqls.add("drop INDEX idx_conn_time");
				initSqls.add("create INDEX idx_conn_time on CONCURRENT_INFO (INFO_TIME,SERVERID)");
				initSqls.add("drop INDEX idx_io_time");
				initSqls.add("drop INDEX idx_io_iip");
				initSqls.add("drop INDEX idx_io_ip");
				// As in the Oracle branch, the single-column idx_io_time created earlier is
				// dropped, leaving idx_io_ip and ix_io_it on IO_INFO.
				initSqls.add("create INDEX idx_io_ip on IO_INFO (INFO_TIME,IP)");
				initSqls.add("drop INDEX idx_jvm_time");
				initSqls.add("create INDEX idx_jvm_time on JVM_MEM_INFO (INFO_TIME,SERVERID)");
				initSqls.add("drop INDEX idx_jvm_js_time");
				initSqls.add("create INDEX idx_jvm_js_time on JVM_MEM_INFO_JSTATE (INFO_TIME,SERVERID)");
				initSqls.add("drop INDEX idx_loadavg_time");
				initSqls.add("drop INDEX idx_loadavg_iip");
				initSqls.add("drop INDEX idx_loadavg_ip");
				initSqls.add("create INDEX idx_loadavg_ip on LOADAVG_INFO (INFO_TIME,IP)");
				initSqls.add("drop INDEX ix_loadavg_ip");
				
				initSqls.add("drop INDEX idx_mem_time");
				initSqls.add("drop INDEX idx_mem_iip");
				initSqls.add("drop INDEX idx_mem_ip");
				initSqls.add("create INDEX idx_mem_ip on MEM_INFO (INFO_TIME,IP)");
				
				initSqls.add("drop INDEX idx_net_time");
				
				initSqls.add("drop INDEX idx_port_time");
				initSqls.add("create INDEX idx_port_time on PORT_INFO (INFO_TIME,IP)");
				
				initSqls.add("drop INDEX idx_thread_time");
				initSqls.add("drop INDEX idx_TT_IIT");
				initSqls.add("drop INDEX idx_TT_IP");
				initSqls.add("create INDEX idx_TT_IP on THREAD_INFO (INFO_TIME,IP)");
				
				initSqls.add("drop INDEX idx_ueb_time");
				initSqls.add("create INDEX idx_ueb_time on USER_EXP_BASE_INFO (INFO_TIME,IP,SERVERNAME)");
				initSqls.add("drop INDEX idx_ue_time");
				initSqls.add("create INDEX idx_ue_time on USER_EXP_INFO (INFO_TIME,IP,SERVERNAME)");
				initSqls.add("drop INDEX idx_user_time");
				initSqls.add("create INDEX idx_user_time on USER_INFO (INFO_TIME,IP)");
				
				initSqls.add("drop INDEX idx_file_time");
				initSqls.add("create INDEX idx_file_time on FILEHANDLER_INFO (INFO_TIME,IP)");
				
				initSqls.add("drop INDEX idx_event_time");
				initSqls.add("create INDEX idx_event_time on EVENT_INFO (INFO_TIME,IP)");
				initSqls.add("create INDEX idx_event_name_time on EVENT_INFO (INFO_TIME,SERVERNAME)");
				initSqls.add("create INDEX idx_event_name on EVENT_INFO (SERVERNAME)");
				
				initSqls.add("create INDEX idx_vn_st on verifyNonce (stime)");
				initSqls.add("create INDEX idx_vn_nonce on verifyNonce (nonce)");
				
				initSqls.add("create index IX_JMI_IIS on JVM_MEM_INFO(INFO_TIME,SERVERID)");
				initSqls.add("create index IX_NI_II on NET_INFO(INFO_TIME,IP)");
				initSqls.add("create index IX_E10DDB_TS on e10druidpoolinfo(INFO_TIME,SERVERID)");
				initSqls.add("create index IX_E10DDB_S on e10druidpoolinfo(SERVERID)");
				initSqls.add("ALTER TABLE monitoragent ADD COLUMN agenttype VARCHAR(255)");
				initSqls.add("ALTER TABLE monitoragent ADD COLUMN alias VARCHAR(50)");
				initSqls.add("ALTER TABLE monitoragent ADD COLUMN machine_id VARCHAR(225)");
					initSqls.add("ALTER TABLE CONNECTION_DB ADD COLUMN url VARCHAR(256) UNIQUE KEY");
					initSqls.add("ALTER TABLE CONNECTION_DB ADD COLUMN driver VARCHAR(256)");
					
					initSqls.add("ALTER TABLE SERVER_INFO ADD COLUMN installStatus INTEGER");
					initSqls.add("ALTER TABLE SERVER_INFO ADD COLUMN isInstalled INTEGER");
					initSqls.add("ALTER TABLE SERVER_INFO ADD COLUMN isScanned INTEGER");
					
					String operationLogSql = "CREATE TABLE operationLog (" +
                            "id SERIAL PRIMARY KEY ," +
                            "ip varchar(64) NOT NULL ," +
                            "operation_type varchar(64) NOT NULL ," +
                            "operation_name varchar(64) NOT NULL ," +
                            "operation_detail varchar(128) DEFAULT NULL , " +
                            "introduce varchar(512) DEFAULT NULL , " +
                            "handler varchar(32) NOT NULL , " +
                            "event_id bigint DEFAULT NULL, " +
                            "operation_time TIMESTAMP DEFAULT NULL , " +
                            "log_time TIMESTAMP DEFAULT NULL  " +
                            ")";
					initSqls.add(operationLogSql);
                    // Same as in the Oracle branch: event_id is already declared and reaches only
                    // older tables through this ALTER.
                    initSqls.add("alter table operationLog add column event_id bigint DEFAULT NULL");
					
					//索引			
					initSqls.add("create index ix_ol_on_i on operationLog(operation_time,operation_name,introduce);");
					
					// operation_name is again the primary key, so the seed rows below cannot be
					// duplicated.
					String operationSql = "CREATE TABLE operation (" +
							"operation_type varchar(64) NOT NULL ," +
							"operation_name varchar(64) PRIMARY KEY ," +
							"operation_url varchar(64) ," +
							"operation_detail varchar(128) DEFAULT NULL )";
					initSqls.add(operationSql);
					
					// The table name is qualified with schema weaverops. These rows reach the
					// table created above only when that table lives in weaverops.
					initSqls.add("INSERT INTO weaverops.operation(operation_type, operation_name, operation_url, operation_detail) " +
							"VALUES ('server_option', '停止服务', 'stopserver.json', '停止服务');");
					
					initSqls.add("INSERT INTO weaverops.operation(operation_type, operation_name, operation_url, operation_detail) " +
							"VALUES ('server_option', '启动服务', 'startserver.json', '启动服务');");
					
                    initSqls.add("create table commodity(id SERIAL PRIMARY KEY ,count INTEGER,cid INTEGER,name varchar(128)) ");
                    initSqls.add("create table OrderInfo(id SERIAL PRIMARY KEY ,count INTEGER,cid INTEGER,name varchar(128))");

					initSqls.add("CREATE TABLE redisbigkeys (id INTEGER PRIMARY KEY,redisName varchar(50) NOT NULL," +
							"redisId bigint NOT NULL,rediskey varchar(128) NOT NULL,type varchar(16) NOT NULL,keySize varchar(255)" +
							" NOT NULL,create_time TIMESTAMP NOT NULL );" );

					// The only CREATE here with IF NOT EXISTS. It does not error when redisslowlog
					// already exists.
					initSqls.add("CREATE TABLE if not exists redisslowlog ( id SERIAL PRIMARY KEY,redisName varchar(50) NOT NULL," +
							"slow_id bigint NOT NULL,execution_time bigint NOT NULL,args varchar(255) NOT NULL,timestamp bigint DEFAULT NULL," +
							"create_time TIMESTAMP NOT NULL )");
                    // Uses AUTO_INCREMENT instead of SERIAL, but id is generated either way.
                    initSqls.add("CREATE TABLE redis_data (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,redisName VARCHAR (50 ) NOT NULL,redis_RssMem BIGINT NOT NULL," +
                            "redis_userMen BIGINT NOT NULL,redis_usercpu DOUBLE NOT NULL,redis_key BIGINT NOT NULL,redis_QPS DOUBLE NOT NULL,times BIGINT NOT NULL,redis_syscpu DECIMAL NOT NULL,clientNum VARCHAR (50 ) NOT NULL )" );
                    initSqls.add("CREATE TABLE CPU_INFO (ID SERIAL PRIMARY KEY, INFO_TIME TIMESTAMP, TOTAL_CPU FLOAT, PID INT, P_CPU FLOAT,P_NAME VARCHAR(1000) ,IP VARCHAR(50))");
                    initSqls.add("CREATE TABLE CPU_DETAIL_INFO (ID SERIAL PRIMARY KEY, INFO_TIME TIMESTAMP, US FLOAT, SY FLOAT, NI FLOAT, ID_VAL FLOAT, WA FLOAT, HI FLOAT, SI FLOAT, ST FLOAT, IP VARCHAR(50))");
                    initSqls.add("CREATE TABLE LOADAVG_INFO(ID SERIAL PRIMARY KEY, INFO_TIME TIMESTAMP, LOADAVG1 FLOAT , LOADAVG5 FLOAT , LOADAVG15 FLOAT ,ACTIVE INTEGER, TOTAL INTEGER,LASTPID INTEGER,IP VARCHAR(50))");
                    initSqls.add("CREATE TABLE MEM_INFO (ID SERIAL PRIMARY KEY, INFO_TIME TIMESTAMP, MEMUSAGE FLOAT, SWAPUSAGE FLOAT,IP VARCHAR(50))");
                    initSqls.add("CREATE TABLE NET_INFO (ID SERIAL PRIMARY KEY, INFO_TIME TIMESTAMP,IFFACE VARCHAR(50), RXKB FLOAT,TXKB FLOAT,IP VARCHAR(50))");
                    initSqls.add("CREATE TABLE PORT_INFO (ID SERIAL PRIMARY KEY, INFO_TIME TIMESTAMP,PORTS INTEGER,IP VARCHAR(50))");
                    initSqls.add("CREATE TABLE THREAD_INFO (ID SERIAL PRIMARY KEY, INFO_TIME TIMESTAMP,THREADS INTEGER,IP VARCHAR(50))");
                    initSqls.add("CREATE TABLE USER_INFO (ID SERIAL PRIMARY KEY , INFO_TIME TIMESTAMP,USERS INTEGER,IP VARCHAR(50))");

                    // Quoted for the same reason as in the Oracle branch: user is a reserved word.
                    initSqls.add("CREATE TABLE \"user\" (id SERIAL PRIMARY KEY ,name VARCHAR(128),loginName VARCHAR(128),paw VARCHAR(128),roleid VARCHAR(128))");
                    initSqls.add("CREATE TABLE role (roleDesc VARCHAR(128) ,name VARCHAR(128),id SERIAL PRIMARY KEY ,permission TEXT)");
                    initSqls.add("CREATE TABLE permission_url (id SERIAL PRIMARY KEY ,permission VARCHAR(128) ,url VARCHAR(128))");
                    initSqls.add("CREATE TABLE Mysql_date (ID INTEGER PRIMARY KEY auto_increment,mysqlName VARCHAR ( 50 ),msyql_threadRun BIGINT,mysql_ThreadsConnected BIGINT," +
                            "Table_locks_waited BIGINT,Com_rollback BIGINT,Questions BIGINT,Com_select decimal,Com_update decimal,Com_delete decimal,Com_insert decimal,Slow_queries BIGINT," +
                            "Bytes_sent decimal,Bytes_received decimal,times BIGINT )");
                    initSqls.add("CREATE TABLE install_micro_service_step  (\n" +
                            "  Id SERIAL PRIMARY KEY NOT NULL ,\n" +
                            "  taskid varchar(255)  ,\n" +
                            "  stepmsg text  ,\n" +
                            "  installtime varchar(255)  \n" +
                            ")");

                    // id has no generated value, so each start-time record needs an id from the
                    // writer.
                    initSqls.add("CREATE TABLE server_start_time_log\n" +
                            "(\n" +
                            "    id              bigint,\n" +
                            "    server_id        varchar(255),\n" +
                            "    start_time       datetime(0) NULL DEFAULT NULL,\n" +
                            "    start_finish_time datetime(0) NULL DEFAULT NULL,\n" +
                            "    start_runtime    bigint,\n" +
                            "    start_state      boolean,\n" +
                            "    enable          int,\n" +
                            "    create_time     datetime(0) NULL DEFAULT NULL,\n" +
                            "    update_time     datetime(0) NULL DEFAULT NULL,\n" +
                            "    PRIMARY KEY (id)\n" +
                            ");" );

					
					initSqls.add("CREATE TABLE WEIXINSETING(id INTEGER PRIMARY KEY,IP VARCHAR(1024), KEYMAP VARCHAR(2048), TYPE VARCHAR(2))");
					
					// Same single seed row and KEYMAP layout as in the Oracle branch; the key on
					// id keeps it to one insert.
					initSqls.add("insert into WEIXINSETING(id,IP,KEYMAP,TYPE) values (1,'','security:,ebridgeAccess:,em6Access:,em7Access:,down:,"
							+ "mem:,db:90@95@100,thread:800@900@1000,times:10@20@30,recordSetMonitor:100@200@300,diskNum:,unifyTime:,accessoryWarning:,"
							+ "mountWarning:,oracleTableWarning:,oracleTargetWarning:,oracleArchive:,sqlServerLogType:,sqlServerBackup:,mysqlBackUp:,"
							+ "mysqlMajor:,mysqlPerFrom:,cpu:70@80@90,sqlserverAccountExpires:,oracleAccountExpires:,serverMem:80@90@100,"
							+ "serverFileHandlers:65535000@65535001@65535002,serverPorts:819200@819201@819202,serverLoadAvg:16@18@20,"
							+ "serverNetRx:102400@102401@102402,serverNetTx:819200@819201@819202,serverDiskWrite:409600@409601@409602,"
							+ "serverDiskRead:819200@819201@819202,serverLoginUsers:10@20@30,diskFree:10@5@2,accessEx:5@3@1','0')");

                    // websocket 发送消息日志
                    initSqls.add("CREATE TABLE websocket_log ( " +
                            "id SERIAL PRIMARY KEY , " +
                            "target_page varchar(200) NULL, " +
                            "msg text NULL, " +
                            "create_time TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP )");

                    // 合并模块
                    initSqls.add("CREATE TABLE merge_module ( " +
                            "ID SERIAL PRIMARY KEY, " +
                            "task_id VARCHAR ( 255 ) NULL, " +
                            "module_name VARCHAR ( 100 ) NULL , " +
                            "module_include TEXT NULL , " +
                            "service_name VARCHAR ( 255 ) NULL, " +
                            "service_include TEXT NULL, " +
                            "service_count INT NULL, " +
                            "db_name VARCHAR ( 50 ) NULL , " +
                            "db_include TEXT NULL, " +
                            "create_time TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP, " +
                            "update_time TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP, " +
                            "deleted INT NULL DEFAULT 0, " +
                            "merge_status INT NULL DEFAULT 0, " +
                            "memory INT NULL, " +
                            "merge_memory INT NULL " +
                            ")");

                    // 告警选项
                    initSqls.add("CREATE TABLE warn_center_option ( " +
                            "id varchar(255) , " +
                            "warn_name varchar(255) , " +
                            "machine_id varchar(255) , " +
                            "enable int NULL DEFAULT NULL, " +
                            "deleted int NULL DEFAULT 0 , " +
                            "description varchar(255) , " +
                            "warn_way_id varchar(255) , " +
                            "rule_id varchar(255) , " +
                            "datasource_id varchar(255) , " +
                            "category int NULL DEFAULT NULL , " +
                            "high varchar(255) , " +
                            "middle varchar(255) , " +
                            "low varchar(255) , " +
                            "high_frequency bigint NULL DEFAULT NULL , " +
                            "middle_frequency bigint NULL DEFAULT NULL , " +
                            "low_frequency bigint NULL DEFAULT NULL , " +
                            "create_time TIMESTAMP NULL DEFAULT NULL, " +
                            "modify_time TIMESTAMP NULL DEFAULT NULL, " +
                            "PRIMARY KEY (id))");
                    // As in the Oracle branch, def is added only by ALTER, while deleted already
                    // exists in the CREATE with default 0.
                    initSqls.add("ALTER TABLE warn_center_option ADD COLUMN def INTEGER");
                    initSqls.add("ALTER TABLE warn_center_option ADD COLUMN deleted int NULL DEFAULT 0");

                    // 告警方式
                    initSqls.add("CREATE TABLE warn_center_warn_way ( " +
                            "id varchar(255) , " +
                            "name varchar(255) , " +
                            "show_name varchar(255) , " +
                            "class_name varchar(255) , " +
                            "description varchar(255) , " +
                            "create_time TIMESTAMP NULL DEFAULT NULL, " +
                            "modify_time TIMESTAMP NULL DEFAULT NULL, " +
                            "PRIMARY KEY (id))");

                    // 告警作用范围
                    initSqls.add("CREATE TABLE warn_server ( " +
                            "warn_option_id varchar(255) , " +
                            "server_info_id varchar(255) , " +
                            "PRIMARY KEY (warn_option_id, server_info_id))");

                    // 告警作用机器
                    initSqls.add("CREATE TABLE warn_machine ( warn_option_id VARCHAR ( 255 ), machine_id VARCHAR ( 255 ), PRIMARY KEY ( warn_option_id, machine_id ) );");
                    // 告警后置操作
                    initSqls.add("create table warn_center_after_operation( id varchar(64)  not null, " +
                            "option_id varchar(64)  not null, " +
                            "operation_name varchar(255) NULL DEFAULT NULL, " +
                            "operation_description varchar(255) NULL DEFAULT NULL, " +
                            "operation_high int NULL DEFAULT NULL, " +
                            "operation_middle int NULL DEFAULT NULL, " +
                            "operation_low int NULL DEFAULT NULL, " +
                            "operation_type int NULL DEFAULT NULL, " +
                            "operation_class varchar(255) NULL DEFAULT NULL, " +
                            "create_time TIMESTAMP NULL DEFAULT NULL, " +
                            "update_time TIMESTAMP NULL DEFAULT NULL, " +
                            "enable int NULL DEFAULT NULL, " +
                            "def int NULL DEFAULT NULL, " +
                            "PRIMARY KEY (id));");
                    // web hook 的相关配置
                    initSqls.add("create table warn_web_hook_config\n" +
                            "(\n" +
                            "    id                        varchar(255)  not null,\n" +
                            "    ms_name                   varchar(255)  not null,\n" +
                            "    web_hook_url              varchar(1024) not null,\n" +
                            "    web_hook_content_template TEXT          null,\n" +
                            "    timeout                   int           null,\n" +
                            "    enable                    int           null,\n" +
                            "    create_time               datetime      null,\n" +
                            "    update_time               datetime      null,\n" +
                            "    constraint warn_web_hook_config_pk\n" +
                            "        primary key (id)\n" +
                            ")");
                    // CRM 证书
                    initSqls.add("create table warn_custom_license\n" +
                            "(\n" +
                            "    crm_id       varchar(255)                       not null,\n" +
                            "    company_name varchar(1000)                      not null,\n" +
                            "    expire_date  varchar(255)                       null,\n" +
                            "    license_code varchar(1000)                      null,\n" +
                            "    create_time  datetime default CURRENT_TIMESTAMP null,\n" +
                            "    update_time  datetime default CURRENT_TIMESTAMP null,\n" +
                            "    enable       int      default 1                 not null,\n" +
                            "    primary key (crm_id)\n" +
                            ")");
                    // 新办公节点信息表
                    initSqls.add("create table weaver_im_leveldb_node_info\n" +
                            "(\n" +
                            "    id            bigint       not null,\n" +
                            "    server_id     varchar(255) not null,\n" +
                            "    machine_id    varchar(255) not null,\n" +
                            "    node_type     varchar(64)  null,\n" +
                            "    master_ip     varchar(64)  not null,\n" +
                            "    machine_order int          not null,\n" +
                            "    master_port   int          null,\n" +
                            "    master_sport  int          null,\n" +
                            "    slave_ip      varchar(64)  null,\n" +
                            "    slave_port    int          null,\n" +
                            "    slave_server_id    varchar(255)          null,\n" +
                            "    node_id       int          null,\n" +
                            "    create_time   datetime     null,\n" +
                            "    update_time   datetime     null,\n" +
                            "    enable        int          null\n" +
                            ");");
                    // 监控数据源表
                    initSqls.add("CREATE TABLE monitor_datasource (  " +
                            "id varchar(255) ,  " +
                            "query_way int NULL DEFAULT NULL ,  " +
                            "datasource_name varchar(255) ,  " +
                            "type varchar(255) ,  " +
                            "url varchar(255) ,  " +
                            "username varchar(255) ,  " +
                            "password varchar(255) ,  " +
                            "database_name varchar(255) ,  " +
                            "table_name varchar(255) ,  " +
                            "fields varchar(255) ,  " +
                            "time_field varchar(255) ,  " +
                            "query_sql text ,  " +
                            "class_name varchar(255) ,  " +
                            "condition_fields varchar(255) ,  " +
                            "show_name varchar(255) ,  " +
                            "description varchar(255) ,  " +
                            "result_type int NULL DEFAULT NULL ,  " +
                            "enable int NULL DEFAULT NULL , " +
                            "create_time TIMESTAMP NULL DEFAULT NULL, " +
                            "modify_time TIMESTAMP NULL DEFAULT NULL, " +
                            "PRIMARY KEY (id) ) ");

                    // The same primary key on id applies in this branch. Each seed row lands once,
                    // and repeated runs are turned away by the key.
                    initSqls.add("INSERT INTO monitor_datasource(id, query_way, datasource_name, type, url, username, password, database_name, table_name, " +
                            "fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, create_time, " +
                            "modify_time, enable) VALUES ('1', 3, 'e10_jvm_data', 'monitor_db', NULL, NULL, NULL, NULL, 'JVM_MEM_INFO', 'FGC', " +
                            "'INFO_TIME', NULL, NULL, 'SERVERID', 'JVM内存FGC次数', 'JVM内存FGC次数', 1, '2022-04-21 17:30:23', " +
                            "'2022-04-21 17:30:26', 1);");

                    initSqls.add("INSERT INTO monitor_datasource(id, query_way, datasource_name, type, url, username, password, database_name, table_name, " +
                            "fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, create_time, " +
                            "modify_time, enable) VALUES ('2', 4, 'e10_thread', 'monitor_db', NULL, NULL, NULL, NULL, 'CONCURRENT_INFO', " +
                            "'WEAVER_THREAD_COUNT', 'INFO_TIME', NULL, NULL, 'SERVERID', '应用总线程数', '应用总线程数', 1, '2022-04-21 17:40:29', " +
                            "'2022-04-21 17:40:31', 1);");

                    initSqls.add("INSERT INTO monitor_datasource(id, query_way, datasource_name, type, url, username, password, database_name, table_name, " +
                            "fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, create_time, " +
                            "modify_time, enable) VALUES ('3', 5, 'e10_DB_pool', 'monitor_db', NULL, NULL, NULL, NULL, 'e10druidpoolinfo', " +
                            "'100*ActiveCount/MaxActive', 'INFO_TIME', NULL, NULL, 'SERVERID', '应用已用连接数百分比', '应用已用数据库连接数百分比', 1, " +
                            "'2022-04-21 18:11:16', '2022-04-21 18:11:19', 1);");

                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                            "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                            "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                            "VALUES ('33', 1, 'database_table_size', null, null, null, null, null, null, null, null, null,\n" +
                            "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.DataBaseTableSizeWarning', null, '数据库表大小',\n" +
                            "        '数据库表大小', 1, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");


                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                            "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                            "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                            "VALUES ('34', 1, 'around_server_status', null, null, null, null, null, null, null, null, null,\n" +
                            "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.AroundServerStatusWarning', 'SERVERID', '周边服务状态',\n" +
                            "        '周边服务状态', 2, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");
					
					initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) " +
                            "VALUES ('35', 1, 'server_nfs', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.NfsWarning', 'machine_id', 'Nfs挂载检查', 'Nfs挂载检查', 3, 1, '2024-03-14 15:37:35', '2024-03-14 15:37:36')");

                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('37', 1, 'e10_db_connect_status', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.AppDbConnectWarning', 'SERVERID', '服务数据库连接状态', '服务数据库连接状态', 3, 1, '2024-05-08 10:10:26', '2024-05-08 10:10:30');");
                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('38', 1, 'server_system_disk', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.DiskSystemGenDirWarnData', 'machine_id', '服务器系统磁盘', '服务器系统磁盘', 3, 1, '2024-05-20 15:52:57', '2024-05-20 15:52:59');");
                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('39', 1, 'server_dir_permission', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.ServerDirPermissionsWarning', 'SERVERID', '服务目录权限', '服务目录权限', 3, 1, '2024-06-24 17:10:52', '2024-06-24 17:10:54');");
                    // As in the Oracle branch, the UPDATE right after this INSERT rewrites
                    // class_name for id '101'. Fresh and existing rows then agree.
                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) " +
                            "VALUES ('101', 1, 'server_logKeyword', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.secondev.warn.LogKeywordWarning', 'SERVERID', '日志关键字告警', '日志关键字告警', 3, 1, '2024-06-29 18:08:04', '2024-06-29 18:08:08')");

                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) " +
                            "VALUES ('50', 1, 'e10_jvm_metaspace', 'monitor_db', null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.JvmMetaspaceWarning', 'SERVERID', 'Jvm元空间使用率', 'Jvm元空间使用率', 1, 1, '2026-04-27 08:11:16', '2026-04-27 08:11:19')");
                    // Moves an e10_jvm_metaspace row stored under id 49 to id 50. This frees 49
                    // for the container_status row inserted further down. It runs after the INSERT
                    // of '50'. Where that INSERT succeeded and a row 49 also exists, the primary
                    // key on id rejects the move and row 49 stays.
                    initSqls.add("update monitor_datasource set id=50 where id=49 and datasource_name='e10_jvm_metaspace'");

                    // 修改日志关键字告警规则类名
                    initSqls.add("update monitor_datasource set class_name='rule-WarningRule/weaver.monitor.rule.common.dfault.warn.LogKeywordWarning' where id='101'");

                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                            "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                            "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                            "VALUES ('201', 1, 'oracle_tableSpace', null, null, null, null, null, null, null, null, null,\n" +
                            "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.OracleTableSpaceUsedWarning', null, 'oracle表空间大小',\n" +
                            "        'oracle表空间大小', 1, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42')");

                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                            "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                            "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                            "VALUES ('202', 1, 'oracle_userOverTime', null, null, null, null, null, null, null, null, null,\n" +
                            "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.OracleUserOverTimeWarning', null,\n" +
                            "        'oracle数据库用户过期', 'oracle数据库用户过期', 3, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42')");

                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('203', 1, 'oracle_usedSpace', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.OracleUsedSpaceWarning', null, 'oracle归档空间使用率', 'oracle归档空间使用率', 1, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");

                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('204', 1, 'sqlserver_backup', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.SqlServerBackupWarning', null, 'sqlserver数据库备份', 'sqlserver数据库备份', 2, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");

                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('205', 1, 'sqlserver_lognum', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.SqlServerLogNumWarning', null, 'sqlserver日志大小', 'sqlserver日志大小', 1, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42');");
                    
                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                            "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                            "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                            "VALUES ('206', 1, 'sqlserver_lognum', null, null, null, null, null, null, null, null, null,\n" +
                            "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.DMLastAnalyzedWarning', null,\n" +
                            "        '达梦数据库未定时收集统计信息',\n" +
                            "        '达梦数据库未定时收集统计信息', 3, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42')");

                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                            "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                            "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                            "VALUES ('41', 1, 'server_nfs_dir_permission', null, null, null, null, null, null, null, null, null,\n" +
                            "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.NfsDirPermissionsWarning', 'SERVERID', 'nfs目录权限',\n" +
                            "        'nfs目录权限', 3, 1, '2024-06-24 17:10:52', '2024-06-24 17:10:54')");

                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url,\n" +
                            "                                username,\n" +
                            "                                password, database_name, table_name, fields, time_field, query_sql, class_name,\n" +
                            "                                condition_fields, show_name, description, result_type, enable, create_time,\n" +
                            "                                modify_time)\n" +
                            "VALUES ('42', 1, 'check_inner_container_mysql', null, null, null, null, null, null, null, null, null,\n" +
                            "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.CheckInnerContainerMysql',\n" +
                            "        null, '内置容器化数据库检查', '检查是不是使用了内置容器化数据库，如果使用了且不是E10TEST用户，需要告警提醒', 3, 1, '2025-03-12 10:00:00',\n" +
                            "        '2025-03-12 10:00:00')");

                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                            "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                            "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                            "VALUES ('102', 1, 'e10_p90_http', null, null, null, null, null, null, null,\n" +
                            "        null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.PnHttpResponseTimeWarning', 'SERVERID', '服务P90-Http平均响应时间', '服务P90-Http平均响应时间', 1, 1, '2025-03-13 17:40:29',\n" +
                            "        '2025-03-13 17:40:29')");

                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                            "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                            "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                            "VALUES ('43', 1, 'around_server_mq_message_tital', null, null, null, null, null, null, null, null, null,\n" +
                            "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.MqMessageTotalWarning', 'SERVERID',\n" +
                            "        'RabbitMQ消息堆积量',\n" +
                            "        'RabbitMQ消息堆积量', 1, 1, '2023-08-28 09:37:54', '2023-08-28 09:37:56')");

                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                            "                                table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                            "                                show_name, description, result_type, enable, create_time, modify_time)\n" +
                            "VALUES ('44', 1, 'around_server_es_mem', null, null, null, null, null, null, null, null, null,\n" +
                            "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.EsMemWarning', 'SERVERID',\n" +
                            "        'ES堆内存使用率', 'ES堆内存使用率', 1, 1, '2023-08-28 09:37:54', '2023-08-28 09:37:56')");

                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                            "                                table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                            "                                show_name, description, result_type, enable, create_time, modify_time)\n" +
                            "VALUES ('45', 1, 'around_server_es_read_time', null, null, null, null, null, null, null, null, null,\n" +
                            "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.EsReadTimeWarning', 'SERVERID',\n" +
                            "        'ES读取平均耗时', 'ES读取平均耗时', 1, 1, '2023-08-28 09:37:54', '2023-08-28 09:37:56')");

                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                            "                                table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                            "                                show_name, description, result_type, enable, create_time, modify_time)\n" +
                            "VALUES ('46', 1, 'around_server_es_write_time', null, null, null, null, null, null, null, null, null,\n" +
                            "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.EsWriteTimeWarning', 'SERVERID',\n" +
                            "        'ES写入平均耗时', 'ES写入平均耗时', 1, 1, '2023-08-28 09:37:54', '2023-08-28 09:37:56')");

                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                            "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                            "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                            "VALUES ('47', 1, 'around_server_es_health', null, null, null, null, null, null, null, null, null,\n" +
                            "        'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.EsHealthWarning', 'SERVERID', 'ES健康状态',\n" +
                            "        'ES健康状态', 3, 1, '2023-12-12 10:36:40', '2023-12-12 10:36:42')");

                    // The container_status row (id '49') is seeded only for new container
                    // deployments. Other installs have no datasource with this id.
                    if (ContainerUtil.isNewContainerDeploy()) {
                        initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name, table_name, fields, time_field, query_sql, class_name, condition_fields, show_name, description, result_type, enable, create_time, modify_time) VALUES ('49', 1, 'container_status', null, null, null, null, null, null, null, null, null, 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.ContainerStatusWarning', 'SERVERID', '容器状态异常告警', '容器状态异常告警', 3, 1, '2026-02-13 10:36:40', '2026-02-13 10:36:42')");
                    }

                    // Unlike row '3', which stores the percentage expression, this row reads the
                    // raw ActiveCount.
                    initSqls.add("INSERT INTO monitor_datasource (id, query_way, datasource_name, type, url, username, password, database_name,\n" +
                            "                                          table_name, fields, time_field, query_sql, class_name, condition_fields,\n" +
                            "                                          show_name, description, result_type, enable, create_time, modify_time)\n" +
                            "VALUES ('48', 6, 'e10_DB_pool_fixed', 'monitor_db', null, null, null, null, 'e10druidpoolinfo', 'ActiveCount',\n" +
                            "        'INFO_TIME', null, null, 'SERVERID', '应用活动连接数', '应用活动数据库连接数', 1, 1,\n" +
                            "        '2026-01-06 18:11:16', '2026-01-06 18:11:19')");

                    // 增加员工表
                    initSqls.add("CREATE TABLE warn_center_way_employee\n" +
                            "(\n" +
                            "    id               bigint,\n" +
                            "    warn_way_id        varchar(255),\n" +
                            "    employee_id       bigint,\n" +
                            "    username         varchar(255) NULL DEFAULT NULL,\n" +
                            "    mobile           bigint,\n" +
                            "    job_num          varchar(255) NULL DEFAULT NULL,\n" +
                            "    tenant_key        varchar(255),\n" +
                            "    enable           int          NULL DEFAULT NULL,\n" +
                            "    create_time      datetime(0) NULL DEFAULT NULL,\n" +
                            "    update_time      datetime(0) NULL DEFAULT NULL,\n" +
                            "    PRIMARY KEY (id)\n" +
                            ")");

                    initSqls.add("create table up_microserviceversion (id SERIAL primary key,single_service_name VARCHAR(200),single_service_version VARCHAR(30),single_project_name VARCHAR(200),content VARCHAR(2000),operateTime TIMESTAMP);");
                    // Same defaults as in the Oracle branch, with SERIAL generating id.
                    initSqls.add("create table up_sqlfileloginfo(id  SERIAL primary key,server_id varchar(64),merge_service_name varchar(200),db_name varchar(100) not null,sqlfilename varchar(300) not null,expendtime int,exectime TIMESTAMP default current_timestamp,dest_location varchar(20) default 'EC')");

                    // Backticks and ON UPDATE CURRENT_TIMESTAMP are MySQL syntax. Under MySQL,
                    // update_time refreshes on every row update without the writer setting it.
                    initSqls.add("CREATE TABLE `entity_disk` (\n" +
                            "  `id` bigint NOT NULL AUTO_INCREMENT,\n" +
                            "  `total` int DEFAULT NULL,\n" +
                            "  `used` int DEFAULT NULL,\n" +
                            "  `unused` int DEFAULT NULL,\n" +
                            "  `percentage` float DEFAULT NULL,\n" +
                            "  `ip` varchar(64)  DEFAULT NULL,\n" +
                            "  `shell_path` varchar(255)  DEFAULT NULL,\n" +
                            "  `create_time` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
                            "  `update_time` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,\n" +
                            "  PRIMARY KEY (`id`)\n" +
                            ")");
                    // As in the Oracle branch, id must be supplied by the writer.
                    initSqls.add("CREATE TABLE e10_table_size\n" +
                            "(\n" +
                            "    id                  BIGINT(0)    NOT NULL,\n" +
                            "    db_instance           varchar(255) NULL DEFAULT NULL,\n" +
                            "    table_schema           varchar(255) NULL DEFAULT NULL,\n" +
                            "    table_name             varchar(255)  NULL DEFAULT NULL,\n" +
                            "    size_gb              double         NULL,\n" +
                            "    create_time         datetime     NULL DEFAULT NULL,\n" +
                            "    update_time         datetime     NULL DEFAULT NULL,\n" +
                            "    enable              int          NULL DEFAULT NULL,\n" +
                            "    PRIMARY KEY (id)\n" +
                            ");");
			
		}
		
        // Prints the size of the whole list, so entries the caller added before this call are
        // counted too. Output goes to stdout, not the logger.
        System.out.println(initSqls.size()+"大小");
	}




    /**
     * Reduces machine_info rows that share a machine_name to one machine with one server, then
     * adds a unique constraint on machine_name. Unlike the rest of this class, it runs its
     * statements at once through jdbcTemplate instead of queuing them. It therefore sees the
     * schema as it stands before the caller executes the list. If machine_info cannot be read, the
     * first query throws and the caller's catch logs it.
     */
    private void fixContainerBaseData(){
        // Groups by machine_name and keeps only names that occur more than once. MySQL requires
        // the alias on a derived table, hence mnc. A NULL machine_name forms one group here, but
        // the "= ?" lookups below never match NULL, so such rows are neither read nor deleted.
        List<Map<String, Object>> serveNameCount = jdbcTemplate.queryForList("select  * from (select machine_name,count(*) c from machine_info group by machine_name) as mnc where c>1");
        for (Map<String, Object> map : serveNameCount) {
            try {
                // A value that is not a String throws ClassCastException here. Like any other
                // failure for this name, it is caught at the end of the loop body.
                String machineName = (String) map.get("machine_name");
                // Loads every server_info row whose machine is one of the machines carrying this
                // name. The code treats the first row as the oldest and the last row as the one to
                // keep. Which server and which machine survive therefore follows the row order
                // this query returns.
                List<Map<String, Object>> serverInfos = jdbcTemplate.queryForList("select * from server_info where machine_id in (select machine_info.id from machine_info where machine_name=? order by create_time)", machineName);
                // Example: name N has machines M1 and M2, with server S1 on M1 (create_time T1)
                // and S2 on M2 (create_time T2), returned in that order. Afterwards S2 remains and
                // carries create_time T1, S1 is deleted, and M1 is deleted. One machine, M2, is
                // left, hosting S2.
                if (serverInfos.size() > 1) {
                    logger.info("fixContainerBaseData:{}--del:{}", new Object[]{machineName, serverInfos.get(serverInfos.size() - 1)});
                    // Copies the first row's create_time onto the kept row before the other rows
                    // are deleted, so the surviving server shows the earliest creation time in the
                    // group. A row with no create_time value writes null here.
                    jdbcTemplate.update("update server_info set create_time=? where id=?", serverInfos.get(0).get("create_time"), serverInfos.get(serverInfos.size() - 1).get("id"));
                    // Deletes by the first row's server_name, not by machine. Every other
                    // server_info row with that server_name is removed, including rows on machines
                    // outside this group. Only the kept id is spared.
                    jdbcTemplate.update("delete from server_info where id <> ? and server_name=?", serverInfos.get(serverInfos.size() - 1).get("id"), serverInfos.get(0).get("server_name"));
                    // Keeps only the machine the kept server points to. Every other machine_info
                    // row with this name is deleted, whether or not a server referred to it.
                    jdbcTemplate.update("delete from machine_info where id <> ? and machine_name=?", serverInfos.get(serverInfos.size() - 1).get("machine_id"), machineName);
                } else if (serverInfos.size() == 1) {
                    logger.info("fixContainerBaseData:{}-1-", new Object[]{machineName});
                    // With exactly one server, its machine is the one kept and the other rows with
                    // this name are deleted. No server row is touched.
                    jdbcTemplate.update("delete from machine_info where id <> ? and machine_name=?", serverInfos.get(0).get("machine_id"), machineName);
                } else {
                    // With no servers on any of these machines, every row with this name is
                    // deleted and none is kept. The name disappears from machine_info entirely.
                    jdbcTemplate.update("delete from machine_info where machine_name=?", machineName);
                }
            } catch (Exception e) {
                // Per-name catch. Statements that already ran for this name stay in effect, and
                // the loop moves on to the next name. The empty message leaves the stack trace as
                // the only clue to the cause.
                logger.error("", e);
            }
        }

        try {
            // A unique machine_name keeps later inserts from bringing duplicates back. The ALTER
            // fails, and is only logged, when a name above could not be reduced to one row or when
            // the constraint already exists. Once it exists, every later call logs an error here.
            jdbcTemplate.execute("alter table machine_info\n" +
                    "    add constraint machine_info_pk_mn\n" +
                    "        unique (machine_name)");
        } catch (Exception e) {
            logger.error("", e);
        }

    }

    /**
     * Queues the SQL statements which create and alter the server, install, merge
     * and configuration-check tables.
     */
    public static void serverInstallTables(List<String> initSqls, boolean isOracle){
        // Nothing runs here: each statement is appended to initSqls, and an ALTER or INDEX works
        // only if the CREATE it targets comes earlier in the list. The DDL is MySQL syntax
        // throughout (datetime, backticks, modify, auto_increment, column comments). isOracle only
        // adds the extra auto-increment statements.
        initSqls.add("CREATE TABLE around_server (" +
                " id varchar(100) NULL," +
                " show_name varchar(100) NULL " +
                "," +
                " type varchar(20) NULL " +
                "," +
                " ip varchar(100) NULL," +
                " port varchar(10) NULL," +
                " username varchar(50) NULL," +
                " password varchar(100) NULL," +
                " create_time datetime NULL DEFAULT CURRENT_TIMESTAMP," +
                " update_time datetime NULL DEFAULT CURRENT_TIMESTAMP," +
                " deleted int NULL DEFAULT 0," +
                " machine_id varchar(100) NULL," +
                " task_id varchar(100) NULL" +
                " )" +
                " ");
        // Widens ip from the 100 characters in the CREATE above to 1000. The same is done for
        // username and password below, so a table built here ends with the wider columns.
        initSqls.add("alter table around_server modify ip varchar(1000) null;");
        // install_type codes: 0 for ansible install, 1 for externally provided, 2 for container
        // install. An existing row gets 0 when the column is added.
        initSqls.add("alter table around_server add install_type int default 0 null comment '安装类型 0代表ansible安装  1代表外部提供 2代表容器化安装 ';");
        initSqls.add("alter table around_server modify username varchar(1000) null;");
        initSqls.add("alter table around_server modify password varchar(1000) null;");

        // group and desc are MySQL reserved words, so they must stay in backticks here and in
        // every later statement that names them.
        initSqls.add("CREATE TABLE micro_server  (" +
                "id   varchar(100) NULL," +
                "server_name  varchar(100) NULL," +
                "product_name varchar(100) NULL," +
                "chinese_name varchar(200) NULL," +
                "package_name varchar(100) NULL," +
                "`group`  varchar(50) NULL DEFAULT 'DEFAULT_GROUP'," +
                "data_id      varchar(255) NULL," +
                "`desc` varchar(200) NULL," +
                "init_xmx bigint NULL  ," +
                "module      varchar(200) NULL      ," +
                "create_time datetime NULL DEFAULT CURRENT_TIMESTAMP ," +
                "update_time datetime NULL DEFAULT CURRENT_TIMESTAMP ," +
                "deleted     int NULL DEFAULT 0     ," +
                "main_db     varchar(64) NULL " +
                ",is_need  int NULL  " +
                ", dependent_service varchar(255) NULL " +
                ",front_module varchar(255) null " +
                ",is_merge int default 0 null" +
                ",if_allinone varchar(50) " +
                ",if_merge varchar(50) null" +
                ")");
        initSqls.add("alter table micro_server add task_id varchar(100) ;");
        // Adding a NOT NULL column with default 0 fills existing rows with 0. The modify on the
        // next line only attaches the comment, so it has to come after the add.
        initSqls.add("alter table micro_server add include_eb int default 0 not null ;");
        initSqls.add("alter table micro_server modify include_eb int default 0 not null comment '是否是EB独立部署服务 0 否 1是';");
        // project_type is expected to hold "special" or "normal", per its column comment.
        initSqls.add("alter table micro_server add project_type varchar(50) null comment '项目类型 special 专项服务 normal 普通服务';");
        initSqls.add("alter table micro_server add cross_db int default 0 null comment '是否需要跨库 0 不需要 1 需要';");
        initSqls.add("alter table micro_server add is_eb_alone int default 0 null comment '是否属于可以进行eb独立部署的服务';");
        initSqls.add("alter table micro_server modify `desc` varchar(2000) null;");

        initSqls.add("create table server_machine(" +
                " id varchar(100) null," +
                " server_type varchar(50) null," +
                " server_name varchar(100) null," +
                " machine_id varchar(100) null, " +
                "status int default 0 null," +
                " task_id varchar(100) null, " +
                "create_time datetime default CURRENT_TIMESTAMP null, " +
                "update_time datetime default CURRENT_TIMESTAMP null, " +
                "deleted int default 0 null, " +
                "product_name varchar(100) null, " +
                "server_port varchar(100) null, " +
                "dubbo_port varchar(50) null" +
                ", db_id varchar(100) null, db_url text null" +
                ", install_path varchar(500) null" +
                ", db_bind int default 0 null" +
                ", enable int default 0 null)  ");
        // The id column becomes NOT NULL before the primary key is added on it, and the constraint
        // statement must stay after this one.
        initSqls.add("alter table server_machine modify id varchar(100) not null");
        initSqls.add("alter table server_machine add constraint server_machine_pk " +
                "primary key (id)");
        // Changes machine_id from varchar(100) to text, so a row can hold a value longer than 100
        // characters.
        initSqls.add("alter table server_machine modify machine_id text null;");
        initSqls.add("CREATE TABLE sql_file_log_info (" +
                " id varchar(100) NOT NULL PRIMARY KEY," +
                " product_name varchar(50) NULL ," +
                " sql_file_name varchar(255) NULL ," +
                " sql_file_path varchar(255) NULL" +
                ", status int NULL DEFAULT 0 ," +
                " db_id varchar(255) NULL," +
                " exectime text NULL " +
                ", task_id varchar(100) NULL," +
                " create_time timestamp NULL DEFAULT CURRENT_TIMESTAMP," +
                " update_time timestamp NULL DEFAULT CURRENT_TIMESTAMP," +
                " deleted int NULL DEFAULT 0," +
                " db_name varchar(100) NULL" +
                " )");

        // Attaches a column comment only; the type and length stay as in the CREATE above.
        initSqls.add("alter table sql_file_log_info modify sql_file_name varchar(255) null comment 'sql脚本名称';");

        // Column order matters for this composite index: only lookups that filter on sql_file_name
        // first, then task_id, db_name and db_id in that order, can use it.
        initSqls.add("create index sql_file_log_info_db_id_index on sql_file_log_info (sql_file_name, task_id, db_name, db_id);");

        initSqls.add("CREATE TABLE sql_script_log_info (" +
                " id varchar(100) NULL, sql_file_id varchar(100) NULL" +
                ", exectime text NULL " +
                ", sql_content text NULL" +
                ", status int NULL DEFAULT 0 ," +
                " create_time datetime NULL DEFAULT CURRENT_TIMESTAMP," +
                " update_time datetime NULL DEFAULT CURRENT_TIMESTAMP," +
                " msg text NULL, db_name varchar(100) NULL )");
        if(isOracle){
            PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("need_edit_prop","ID",initSqls);
        }
        initSqls.add("CREATE\n" +
                "        TABLE server_install\n" +
                "        (\n" +
                "                id           varchar(100) NULL ,\n" +
                "                server_name  varchar(100) NULL,\n" +
                "                module       varchar(100) NULL,\n" +
                "                merge_status int NULL DEFAULT 0 ,\n" +
                "                task_id      varchar(100) NULL,\n" +
                "                create_time  datetime NULL DEFAULT CURRENT_TIMESTAMP ,\n" +
                "                update_time  datetime NULL DEFAULT CURRENT_TIMESTAMP\n" +
                "        )\n");
        initSqls.add("CREATE TABLE websocket_log ( id int PRIMARY KEY, target_page varchar(200) NULL, msg text NULL, create_time datetime NULL DEFAULT CURRENT_TIMESTAMP )");
        // On Oracle the auto-increment adaptation for websocket_log.ID is appended right after its
        // CREATE, so it runs once the table exists.
        if(isOracle){
            PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("websocket_log","ID",initSqls);
        }
        // merge_module.id is auto_increment, which only MySQL reads directly. On Oracle the
        // adaptation call below supplies the equivalent for column id.
        initSqls.add("CREATE\n" +
                "        TABLE merge_module\n" +
                "        (\n" +
                "                id          int     auto_increment   primary key   ,\n" +
                "                task_id     varchar(255) NULL                      ,\n" +
                "                module_name varchar(100) NULL                      ,\n" +
                "                module_include text NULL                           ,\n" +
                "                service_name varchar(255) NULL                     ,\n" +
                "                service_include text NULL                          ,\n" +
                "                service_count int NULL                             ,\n" +
                "                db_name       varchar(50) NULL                     ,\n" +
                "                db_include text NULL                               ,\n" +
                "                create_time  datetime NULL DEFAULT CURRENT_TIMESTAMP,\n" +
                "                update_time  datetime NULL DEFAULT CURRENT_TIMESTAMP,\n" +
                "                deleted      int NULL DEFAULT 0                     ,\n" +
                "                merge_status int NULL DEFAULT 0                     ,\n" +
                "                memory       int NULL                               ,\n" +
                "                merge_memory int NULL\n" +
                "        )");
        if(isOracle){
            PlatformDBHelper.dbAdaptationActuatorFor_auto_increment("merge_module","id",initSqls);
        }

        // 安装任务后 对应的服务信息记录表
        initSqls.add("CREATE TABLE server_install_info ( id int PRIMARY KEY AUTO_INCREMENT, server_type varchar(50) NULL COMMENT '类型'," +
                " server_name varchar(100) NULL" +
                ", install_path varchar(255) NULL, is_merge varchar(10) NULL" +
                ", include_service text NULL, main_db varchar(100) NULL" +
                ", project_name varchar(255) NULL, chinese_name varchar(255) NULL" +
                ", package_name varchar(255) NULL, `desc` varchar(255) NULL" +
                ", data_id varchar(255) NULL, init_xmx int NULL" +
                ", module varchar(255) NULL, is_need varchar(10) NULL" +
                ", front_module varchar(255) NULL, dependent_service varchar(255) NULL" +
                ", if_allinone varchar(20) NULL, if_merge varchar(20) NULL" +
                ", create_time datetime NULL DEFAULT CURRENT_TIMESTAMP, update_time datetime NULL DEFAULT CURRENT_TIMESTAMP" +
                ", deleted int NULL DEFAULT 0 ) COMMENT '安装服务后的信息';");
        // task_id is added after the CREATE, so a table built here gets it as the last column.
        initSqls.add("alter table server_install_info add task_id varchar(255) null");
        // 安装任务的计划表
        initSqls.add("create table server_install_task\n" +
                "(\n" +
                "    id           int auto_increment\n" +
                "        primary key," +
                "\n" +
                "    task_id      varchar(100)                       null comment '任务id'," +
                "\n" +
                "    install_type varchar(50)                        null comment '安装方式 normal正常安装  add 补充安装'," +
                "\n" +
                "    deploy       varchar(100)                       null comment '部署模式 standalone单体 micro微服务 merge组合安装'," +
                "\n" +
                "    status       int      default 0                 null comment '0 新建或配置阶段 1 开始执行 4 成功 5失败'," +
                "\n" +
                "    create_time  datetime default CURRENT_TIMESTAMP null," +
                "\n" +
                "    update_time  datetime default CURRENT_TIMESTAMP null," +
                "\n" +
                "    deleted      int      default 0                 null" +
                "\n" +
                ")");
        // container is wrapped in backticks to keep it usable as a column name. An existing task
        // gets 0, meaning not a container deployment.
        initSqls.add("alter table server_install_task add `container` int default 0 null comment '是否是容器化部署 0 不是 1是';");
        // MySQL requires an auto_increment column to be a key. Here the unique constraint on id is
        // that key, since the table has no primary key, so removing the constraint would make this
        // CREATE fail.
        initSqls.add("create table server_install_config\n" +
                "(\n" +
                "    id           int auto_increment,\n" +
                "    config_key   varchar(255)                       null,\n" +
                "    config_value varchar(255)                       null,\n" +
                "    config_desc  varchar(255)                       null,\n" +
                "    create_time  datetime default CURRENT_TIMESTAMP null,\n" +
                "    update_time  datetime default CURRENT_TIMESTAMP null,\n" +
                "    deleted      int      default 0                 null,\n" +
                "    taskId       varchar(255)                       null,\n" +
                "    constraint server_install_config_id_uindex\n" +
                "        unique (id)\n" +
                ");");
        // Supports lookups of one config_key within one task. taskId is camel case here, unlike
        // task_id in the other tables.
        initSqls.add("create index ix_server_install_config_ck on server_install_config(config_key,taskId)");
        // 服务的配置历史
        initSqls.add("create table server_config_info_history\n" +
                "(\n" +
                "    id          int auto_increment\n" +
                "        primary key,\n" +
                "    data_id     varchar(255)                       null,\n" +
                "    `group`     varchar(255)                       null,\n" +
                "    `key`       varchar(255)                       null,\n" +
                "    `value`     longtext                           null,\n" +
                "    old_value   longtext                           null,\n" +
                "    create_time datetime default CURRENT_TIMESTAMP null,\n" +
                "    update_time datetime default CURRENT_TIMESTAMP null,\n" +
                "    deleted     int      default 0                 null,\n" +
                "    config_id   varchar(255)                       null,\n" +
                "    type        int      default 0                 null comment '类型 0 不变 1 改变 2 新增',\n" +
                "    operation   int      default 0                 null comment '操作方式 0 安装 1升级'\n" +
                ");\n");
        // key is backticked here as in the CREATE above. Lookups must filter on data_id to use
        // this index.
        initSqls.add("create index server_config_info_history_data_id_key_index on server_config_info_history (data_id, `key`);");
        initSqls.add("alter table server_config_info_history add file_path varchar(255) null;");
        initSqls.add("alter table server_config_info_history add last_modify_time datetime null comment '文件最后修改的时间';");
        // This must follow the add of file_path two lines up, or the index has no column to cover.
        initSqls.add("create index server_config_info_history_file_path_index on server_config_info_history (file_path);");
        initSqls.add("create table micro_server_detail (\n" +
                "        id varchar(100) ,\n" +
                "        server_id varchar(64) ,\n" +
                "        data_id varchar(150) ,\n" +
                "        server_name varchar(150) ,\n" +
                "        main_db varchar(64),\n" +
                "        group_name varchar(255),\n" +
                "        create_time datetime default CURRENT_TIMESTAMP,\n" +
                "        update_time datetime default null,\n" +
                "        deleted int default 0\n" +
                "    ) ");
        // Makes id nullable. The two statements after it drop the primary key, first by index name
        // and then by ALTER form. Both target the same key, so once one has removed it the other
        // has nothing left to drop.
        initSqls.add("alter table micro_server_detail modify id varchar(100) null");
        initSqls.add("drop index `PRIMARY` on micro_server_detail");
        initSqls.add("alter table micro_server_detail drop primary key");

        // The following columns are added after the key removal, so they do not depend on whether
        // a primary key exists.
        initSqls.add("alter table micro_server_detail add server_name_parent varchar(150) null");
        initSqls.add("alter table micro_server_detail add show_name varchar(255) null comment '服务的展示名称'");
        initSqls.add("alter table micro_server_detail add task_id varchar(255) null comment '任务id'");

        // 数据库备份模块修改
        initSqls.add("alter table SYSTEMBAKUP_PROCESS modify status varchar(1024) null");

        // 数据库信息相关
        initSqls.add("create table server_install_db_info\n" +
                "(\n" +
                "    id          int auto_increment\n" +
                "        primary key,\n" +
                "    db_name     varchar(100)                       null,\n" +
                "    new_db_name varchar(100)                       null,\n" +
                "    db_user     varchar(100)                       null,\n" +
                "    db_password varchar(255)                       null,\n" +
                "    task_id     varchar(255)                       null,\n" +
                "    create_time datetime default CURRENT_TIMESTAMP null,\n" +
                "    update_time datetime default CURRENT_TIMESTAMP null,\n" +
                "    deleted     int      default 0                 null\n" +
                ");\n" +
                "\n");

        // 配置文件相关
        initSqls.add("create table config_check_result\n" +
                "(\n" +
                "    id          int auto_increment\n" +
                "        primary key,\n" +
                "    groupname     varchar(100)                       null,\n" +
                "    project     varchar(100)                       null,\n" +
                "    ip varchar(100)                       null,\n" +
                "    servername     varchar(100)                       null,\n" +
                "    filename varchar(500)                       null,\n" +
                "    itemname     varchar(255)                       null,\n" +
                "    itemvalue     varchar(255)                       null,\n" +
                "    recommendedvalue     varchar(255)                       null,\n" +
                "    msg     varchar(255)                       null,\n" +
                "    flag     varchar(255)                       null,\n" +
                "    color     varchar(255)                       null,\n" +
                "    create_time datetime default CURRENT_TIMESTAMP null,\n" +
                "    update_time datetime default CURRENT_TIMESTAMP null,\n" +
                "    deleted     int      default 0                 null\n" +
                ");\n" +
                "\n");

        initSqls.add("create table config_fix_history\n" +
                "(\n" +
                "    id          int auto_increment\n" +
                "        primary key,\n" +
                "    groupname     varchar(100)                       null,\n" +
                "    project     varchar(100)                       null,\n" +
                "    ip varchar(100)                       null,\n" +
                "    servername     varchar(100)                       null,\n" +
                "    filename varchar(500)                       null,\n" +
                "    itemname     varchar(255)                       null,\n" +
                "    itemvalue     varchar(255)                       null,\n" +
                "    recommendedvalue     varchar(255)                       null,\n" +
                "    result     varchar(255)                       null,\n" +
                "    create_time datetime default CURRENT_TIMESTAMP null,\n" +
                "    update_time datetime default CURRENT_TIMESTAMP null,\n" +
                "    deleted     int      default 0                 null\n" +
                ");\n" +
                "\n");
        // 巡检历史按整秒的检查时间查询（create_time = ?）；H2 的 datetime 保留小数秒，这里与 MySQL 一样存为整秒
        initSqls.add("alter table config_check_result modify create_time datetime(0) default CURRENT_TIMESTAMP null");
        initSqls.add("alter table config_fix_history modify create_time datetime(0) default CURRENT_TIMESTAMP null");

        // 配置变更记录表
        initSqls.add("create table config_record (\n" +
                    "id int auto_increment primary key,\n" +
                    "data_id varchar(100),\n" +
                    "key varchar(256),\n" +
                    "value varchar(1000)\n" +
                ");\n");


        // updated_time changes itself on every row update through ON UPDATE CURRENT_TIMESTAMP. The
        // other tables' update_time columns only get a default at insert time.
        initSqls.add("CREATE TABLE jar_fix_info (\n" +
                    "    id int AUTO_INCREMENT PRIMARY KEY COMMENT '主键ID',\n" +
                    "    jar_name VARCHAR(255) NOT NULL COMMENT 'JAR包名称',\n" +
                    "    baseline_version VARCHAR(50) NOT NULL COMMENT '基线版本',\n" +
                    "    fixed_version VARCHAR(100) NOT NULL COMMENT '修复后的版本号',\n" +
                    "    responsible_person VARCHAR(100) DEFAULT NULL COMMENT '负责人',\n" +
                    "    issue_description VARCHAR(100) DEFAULT NULL COMMENT '问题描述',\n" +
                    "    remark VARCHAR(100) DEFAULT NULL COMMENT '备注',\n" +
                    "    created_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',\n" +
                    "    updated_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',\n" +
                    "    INDEX idx_jar_name (jar_name),\n" +
                    "    INDEX idx_baseline_version (baseline_version),\n" +
                    "    INDEX idx_created_time (created_time)\n" +
                    ");\n" +
                    "\n");

        // 清空配置检查结果、配置修复历史和 jar_fix_info 表，再写入 jar_fix_info 对应的数据。
        initSqls.add("TRUNCATE  TABLE config_check_result ;\n" +
                    "\n");
        // Every time this list runs, the config check results and fix history are cleared along
        // with jar_fix_info. Rerunning the list therefore discards earlier rows from all three
        // tables.
        initSqls.add("TRUNCATE  TABLE config_fix_history ;\n" +
                    "\n");
        // jar_fix_info has no unique key on jar_name and baseline_version. Clearing it before the
        // INSERT below is what keeps a rerun from duplicating every seed row, so this TRUNCATE
        // must stay ahead of it.
        initSqls.add("TRUNCATE  TABLE jar_fix_info ;\n" +
                    "\n");
        // id, created_time and updated_time are left out of the column list, so the auto_increment
        // and CURRENT_TIMESTAMP defaults fill them. All 15 rows go in one statement, so if any row
        // fails, none of them are written. Some responsible_person values keep leading and
        // trailing spaces as stored text, and remark is always NULL.
        initSqls.add("INSERT INTO jar_fix_info ( jar_name, baseline_version, fixed_version, responsible_person, issue_description, remark )\n" +
                "VALUES\n" +
                "\t( 'weaver-common-data-permission', '10.0.2512.01', '2.16.0.RELEASE.hotfix9', ' 张三 ', '优化文档鉴权性能，解决大组织部门sql超长性能下降问题', NULL ),\n" +
                "\t( 'weaver-common-data-permission', '10.0.2601.01', '2.17.0.RELEASE.hotfix5', ' 张三 ', '优化文档鉴权性能，解决大组织部门sql超长性能下降问题，申请 eteams-doc  1.55.0-hotfix11', NULL ),\n" +
                "\t( 'weaver-common-data-permission', '10.0.2602.01', '2.17.1.RELEASE.hotfix3', ' 张三 ', '优化文档鉴权性能，解决大组织部门sql超长性能下降问题，申请 eteams-doc 1.56.0-hotfix4', NULL ),\n" +
                "\t( 'weaver-common-data-permission', '10.0.2603.01', '2.17.2.RELEASE.hotfix1', ' 张三 ', '优化文档鉴权性能，解决大组织部门sql超长性能下降问题，申请 eteams-doc  1.57.0-hotfix1', NULL ),\n" +
                "\t( 'weaver-common-elog-bean', '10.0.2507.01', '2.2.55.RELEASE.hotfix1', '李四', 'elog 报表导出内存溢出问题', NULL ),\n" +
                "\t( 'weaver-storage', '10.0.2507.01', '2.23.2.RELEASE.hotfix2', '王五', '已知的 amazon 内存溢出问题', NULL ),\n" +
                "\t( 'weaver-storage', '10.0.2506.01', '2.23.0.RELEASE.hotfix4', '王五', '已知的 amazon 内存溢出问题', NULL ),\n" +
                "\t( 'weaver-storage', '10.0.2505.01', '2.23.0.RELEASE.hotfix4', '王五', '已知的 amazon 内存溢出问题', NULL ),\n" +
                "\t( 'weaver-storage', '10.0.2504.01', '2.23.0.RELEASE.hotfix4', '王五', '已知的 amazon 内存溢出问题', NULL ),\n" +
                "\t( 'weaver-storage', '10.0.2503.01', '2.22.6.RELEASE.hotfix1', '王五', '已知的 amazon 内存溢出问题', NULL ),\n" +
                "\t( 'weaver-storage', '10.0.2502.01', '2.22.1.RELEASE.hotfix5', '王五', '已知的 amazon 内存溢出问题', NULL ),\n" +
                "\t( 'weaver-storage', '10.0.2501.01', '2.22.1.RELEASE.hotfix5', '王五', '已知的 amazon 内存溢出问题', NULL ),\n" +
                "\t( 'transmittable-thread-local', '10.0.2509.01', '2.13.2.weaver.20251020', '张三', '线程名长度泄露问题修复', NULL ),\n" +
                "\t( 'weaver-ebuilder-flow-engine', '10.0.2507.01', '2.15.0.RELEASE.hotfix10', '赵六', '死循环崩溃问题', NULL ),\n" +
                "\t( 'weaver-ebuilder-flow-engine', '10.0.2506.01', '2.14.0.RELEASE.hotfix13', '赵六', '死循环崩溃问题', NULL )\n");
    }
}
