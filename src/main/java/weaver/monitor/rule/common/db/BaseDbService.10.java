package weaver.monitor.rule.common.db;
import java.util.List;
import weaver.monitor.core.PlatformDBHelper;

/**
 * Holds the schema statements for the install, merge and configuration-check tables, kept as
 * ordered SQL strings for the caller to run.
 */
public class BaseDbService {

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
