package weaver.monitor.rule.common.db;

import java.util.List;
import org.springframework.jdbc.core.JdbcTemplate;
import weaver.monitor.common.Const;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.BaseConst;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.TableFieldCheckUtil;

/**
 * Holds the schema bootstrap for the monitor database. The only database access made while
 * building is in the container branch of createTable; every other step is text queued for a later
 * executor.
 */
public class BaseDbService {
	private static final Logger logger = Logger.getLogger(BaseDbService.class);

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

		// This list creates CONCURRENT_INFO, IO_INFO, JVM_MEM_INFO, JVM_MEM_INFO_JSTATE, POOL_INFO
		// and EVENT_INFO. It does not create CPU_INFO, LOADAVG_INFO, MEM_INFO, NET_INFO,
		// PORT_INFO, THREAD_INFO or USER_INFO, so the index statements for those only succeed
		// where the tables already exist.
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
		// FILEHANDLER_INFO is not created by this list either, so this index depends on the table
		// already being there.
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
}
