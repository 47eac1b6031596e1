package weaver.monitor.rule.common.db;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.BaseConst;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Builds the list of schema statements the monitor database needs at startup. For new container
 * deployments it also deduplicates machine rows directly in the database. Creating an instance
 * requires a Spring context that already holds a JdbcTemplate.
 */
public class BaseDbService {

    private static final Logger logger = Logger.getLogger(BaseDbService.class);
	
	
	/**
	 * Looked up once, when the instance is built, so the Spring context must be ready by then.
	 * Only the container-deployment code uses it.
	 */
	private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

	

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

}
