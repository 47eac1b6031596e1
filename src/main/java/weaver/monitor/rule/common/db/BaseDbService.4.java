package weaver.monitor.rule.common.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import org.springframework.util.CollectionUtils;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.entity.MonitorMenu;
import weaver.monitor.rule.common.mapper.MonitorMenuMapper;
import weaver.monitor.springSecrity.config.MD5PasswordEncoder;
import weaver.monitor.util.SpringContextUtil;

/**
 * @description: 初始化数据库
 */
public class BaseDbService  {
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
        initSqls.add("INSERT INTO `monitor_menu` VALUES (105, 'profiler工具', '/emonitor/system', '0', 'system:profiler', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, NULL, 9, 2);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 105);");
        initSqls.add("INSERT INTO `monitor_menu` VALUES (106, 'nginx流量监控', '/emonitor/dailyMaintenance/logManage', '0', 'dailyMaintenance:logManage:ngTrafficStatistics', 1, '2023-03-30 16:49:54', 1, '2023-03-30 16:49:58', 0, 'nginx流量监控。', 25, 3);");
        initSqls.add("INSERT INTO `monitor_role_menu` VALUES (3, 105);");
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

}
