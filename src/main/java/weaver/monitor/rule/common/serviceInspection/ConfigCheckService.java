/*
 * Registers every inspection item once, when the class loads, into three batch lists and matching
 * id-keyed maps, and picks either the standalone or the Nacos items according to
 * NacosService.isStandAlone(). check() runs the three batches through their runners and merges the
 * maps they return. getExamineResults and its variants run single items by rule id, wrap each item
 * value in a coloured span and turn the rows into ExamineResult objects. queryForListReport reads
 * every stored result, sorts the rows flagged wrong into four report sections by group text, and
 * encodes each column as a nested JSON string for a form. The remaining query methods pass
 * straight through to a new CheckResultDao.
 */
package weaver.monitor.rule.common.serviceInspection;

import cn.hutool.core.date.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RepairActionType;
import weaver.monitor.rule.ExamineResult;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.check.ConfigCheckImpl;
import weaver.monitor.rule.common.serviceInspection.check.JarVersionCheckImpl;
import weaver.monitor.rule.common.serviceInspection.check.WarningCheckImpl;
import weaver.monitor.rule.common.serviceInspection.config.ElasticsearchConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.ElasticsearchLocalConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.EmonitorLogConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.JvmConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.KafkaConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.LocalConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.MongodbLocalConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.NacosConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.NginxConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.RabbitMqConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.RedisConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.ServerHostConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.WeaverConfigImpl;
import weaver.monitor.rule.common.serviceInspection.config.ZookeeperConfigImpl;
import weaver.monitor.rule.common.serviceInspection.dao.CheckResultDao;
import weaver.monitor.rule.common.serviceInspection.inspection.ConfigCheckResult;
import weaver.monitor.rule.common.serviceInspection.inspection.ConfigFixHistory;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.DataBaseCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.model.PerformanceDatabaseDetectorFactory;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.PerformanceDatabaseDetector;
import weaver.monitor.rule.common.serviceInspection.otherInspection.gateway.GateWayJvmArgsCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.jarVersion.JarVersionImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.nacos.NacosIpPortCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.nacos.NacosModeCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.nginx.NginxLogFormatCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.redis.RedisMemAllocatorCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.DiskCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.DiskSpaceCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.IPv6CheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.JavaVersionCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.LocaleCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.SELinuxCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.ServerFontCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.ServerNetWorkCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.ServerProcessCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.TimeZoneCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.TooManyOpenFilesCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.UbuntuCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.server.YumCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat.TomcatCacheCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat.TomcatCookieCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat.TomcatDirPermissionsCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat.TomcatMaxPostSizeCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat.TomcatShutdownCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat.TomcatVersionCheckImpl;
import weaver.monitor.rule.common.serviceInspection.otherInspection.warn.WarningConfigImpl;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;

public class ConfigCheckService {

    /**
     * Shared by all instances; in the shown code it is written to only from the catch blocks of
     * getExamineResultsException.
     */
    private static Logger logger = LogManager.getLogger(NginxConfigImpl.class.getName());
    /**
     * Each check object is built once when the class loads and shared by every ConfigCheckService
     * instance and every call, so any state an item keeps lasts across runs.
     */
    private static LocalConfigImpl localConfigImpl = new LocalConfigImpl();
    private static WeaverConfigImpl nacosConfigImpl = new WeaverConfigImpl();
    private static NacosConfigImpl nacosLocalConfigImpl = new NacosConfigImpl();
    private static RabbitMqConfigImpl rabbitMqConfigImpl = new RabbitMqConfigImpl();
    private static JvmConfigImpl jvmConfigImpl = new JvmConfigImpl();
    private static EmonitorLogConfigImpl emonitorLogConfigImpl = new EmonitorLogConfigImpl();
    private static ServerHostConfigImpl serverHostConfigImpl = new ServerHostConfigImpl();
    private static DiskCheckImpl diskCheckImpl = new DiskCheckImpl();
    private static RedisConfigImpl redisConfigImpl = new RedisConfigImpl();
    private static NginxConfigImpl nginxConfigImpl = new NginxConfigImpl();

    /**
     * The three runners: configCheckImpl runs the cfs batch and single configMap items,
     * jarVersionCheckImpl runs jfv, and warningCheckImpl runs wfv, each through check for a batch
     * or checkAct for a direct run.
     */
    private static ConfigCheckImpl configCheckImpl = new ConfigCheckImpl();
    private static JarVersionCheckImpl jarVersionCheckImpl = new JarVersionCheckImpl();
    private static WarningCheckImpl warningCheckImpl = new WarningCheckImpl();

    /**
     * Server, Tomcat and middleware items; they take part in checks only once the static block
     * below adds them to cfs and configMap.
     */
    private static ServerNetWorkCheckImpl serverNetWorkCheckImpl = new ServerNetWorkCheckImpl();
    private static DiskSpaceCheckImpl diskSpaceCheckImpl = new DiskSpaceCheckImpl();
    private static TooManyOpenFilesCheckImpl tooManyOpenFilesConfigImpl = new TooManyOpenFilesCheckImpl();
    private static TimeZoneCheckImpl timeZoneCheckImpl = new TimeZoneCheckImpl();
    private static SELinuxCheckImpl seLinuxCheckImpl = new SELinuxCheckImpl();
    private static LocaleCheckImpl localeCheckImpl = new LocaleCheckImpl();
    private static IPv6CheckImpl ipv6CheckImpl = new IPv6CheckImpl();
    private static JavaVersionCheckImpl javaVersionCheckImpl = new JavaVersionCheckImpl();
    private static TomcatVersionCheckImpl tomcatVersionCheckImpl = new TomcatVersionCheckImpl();
    private static TomcatMaxPostSizeCheckImpl tomcatMaxPostSizeCheckImpl = new TomcatMaxPostSizeCheckImpl();
    private static TomcatCacheCheckImpl tomcatCacheCheckImpl = new TomcatCacheCheckImpl();
    private static TomcatCookieCheckImpl tomcatCookieCheckImpl = new TomcatCookieCheckImpl();
    private static TomcatShutdownCheckImpl tomcatShutdownCheckImpl = new TomcatShutdownCheckImpl();

    private static ElasticsearchConfigImpl elasticsearchConfigImpl = new ElasticsearchConfigImpl();
    private static ElasticsearchLocalConfigImpl elasticsearchLocalConfigImpl = new ElasticsearchLocalConfigImpl();
    private static MongodbLocalConfigImpl mongodbLocalConfigImpl = new MongodbLocalConfigImpl();
    private static ServerProcessCheckImpl serverProcessCheckImpl = new ServerProcessCheckImpl();
    private static NacosIpPortCheckImpl nacosIpPortCheckImpl = new NacosIpPortCheckImpl();
    private static RedisMemAllocatorCheckImpl redisMemAllocatorCheckImpl = new RedisMemAllocatorCheckImpl();
    private static NacosModeCheckImpl nacosModeCheckImpl = new NacosModeCheckImpl();
    private static ServerFontCheckImpl serverFontCheck = new ServerFontCheckImpl();
    private static KafkaConfigImpl kafkaConfigImpl = new KafkaConfigImpl();
    private static ZookeeperConfigImpl zookeeperConfig = new ZookeeperConfigImpl();
    private static GateWayJvmArgsCheckImpl gateWayJvmArgsCheck = new GateWayJvmArgsCheckImpl();
    private static NginxLogFormatCheckImpl nginxLogFormatCheck = new NginxLogFormatCheckImpl();
    private static UbuntuCheckImpl ubuntuCheck = new UbuntuCheckImpl();
    private static YumCheckImpl yumCheck = new YumCheckImpl();

    private static TomcatDirPermissionsCheckImpl tomcatDirPermissionsCheck = new TomcatDirPermissionsCheckImpl();

    private static JarVersionImpl jarVersionImpl = new JarVersionImpl();

    private static WarningConfigImpl warningConfigImpl = new WarningConfigImpl();
    private static DataBaseCheckImpl dataBaseCheck = new DataBaseCheckImpl();

    /**
     * cfs, jfv and wfv are the batches that check() runs whole, while configMap is how one item is
     * found by rule id. Its keys must equal the ruleId strings from getExamineRules, because
     * configMap.get returns null for any other id.
     */
    private static List<Config> cfs = new ArrayList<>();
    private static List<Config> jfv = new ArrayList<>();
    private static List<Config> wfv = new ArrayList<>();
    private static Map<String, Config> configMap = new HashMap<>();
    private static Map<String, Config> jfvMap = new HashMap<>();
    private static Map<String, Config> wfvMap = new HashMap<>();

    static {
        // Filled once, in this order, which is also the order in which the cfs batch is handed to
        // configCheckImpl.check. The deployment mode is read only here, so cfs and configMap keep
        // whatever mode was in force when the class first loaded.
        cfs.add(redisConfigImpl);
        configMap.put("redisConfig", redisConfigImpl);
        cfs.add(jvmConfigImpl);
        configMap.put("jvmConfig", jvmConfigImpl);
        cfs.add(nginxConfigImpl);
        configMap.put("nginxConfig", nginxConfigImpl);
        // The two mode branches test the same call in opposite senses: standalone registers the
        // single local application item, and Nacos mode registers the Nacos config, Nacos local
        // and Nacos mode items in its place.
        if (NacosService.isStandAlone()) {
            cfs.add(localConfigImpl);
            configMap.put("localConfig", localConfigImpl);
        }
        // In Nacos mode the localConfig id has no configMap entry, so asking for it by id looks up
        // null, and the same holds for the three Nacos ids in standalone mode.
        if (!NacosService.isStandAlone()) {
            cfs.add(nacosConfigImpl);
            configMap.put("nacosConfig", nacosConfigImpl);
            cfs.add(nacosLocalConfigImpl);
            configMap.put("nacosLocalConfig", nacosLocalConfigImpl);
            cfs.add(nacosModeCheckImpl);
            configMap.put("nacosModeCheck",nacosModeCheckImpl);
        }
        cfs.add(emonitorLogConfigImpl);
        configMap.put("emonitorLogConfig", emonitorLogConfigImpl);
        cfs.add(serverHostConfigImpl);
        configMap.put("serverHostConfig", serverHostConfigImpl);
        // These items are registered in both modes, even though getExamineRules offers
        // tooManyOpenFilesConfig only in standalone mode.
        cfs.add(nacosIpPortCheckImpl);
        configMap.put("nacosIpPortCheck",nacosIpPortCheckImpl);
        cfs.add(redisMemAllocatorCheckImpl);
        configMap.put("redisMemAllocatorCheck",redisMemAllocatorCheckImpl);
        cfs.add(tooManyOpenFilesConfigImpl);
        configMap.put("tooManyOpenFilesConfig",tooManyOpenFilesConfigImpl);

        cfs.add(elasticsearchConfigImpl);
        configMap.put("elasticsearchConfig", elasticsearchConfigImpl);
        cfs.add(elasticsearchLocalConfigImpl);
        configMap.put("elasticsearchLocalConfig", elasticsearchLocalConfigImpl);
        cfs.add(serverProcessCheckImpl);
        configMap.put("serverProcessCheck", serverProcessCheckImpl);

        cfs.add(diskCheckImpl);
        configMap.put("diskCheck", diskCheckImpl);
        cfs.add(rabbitMqConfigImpl);
        configMap.put("rabbitMqConfig", rabbitMqConfigImpl);
        cfs.add(mongodbLocalConfigImpl);
        configMap.put("mongodbLocalConfig", mongodbLocalConfigImpl);

        cfs.add(diskSpaceCheckImpl);
        configMap.put("diskSpaceCheck", diskSpaceCheckImpl);

        cfs.add(serverNetWorkCheckImpl);
        configMap.put("serverNetWorkCheck", serverNetWorkCheckImpl);

        cfs.add(timeZoneCheckImpl);
        configMap.put("timeZoneCheck", timeZoneCheckImpl);

        cfs.add(seLinuxCheckImpl);
        // Registered under the id SELinux, which is the ruleId that getExamineRules hands out, so
        // the two strings have to change together.
        configMap.put("SELinux", seLinuxCheckImpl);

        cfs.add(localeCheckImpl);
        configMap.put("localeCheck", localeCheckImpl);

        cfs.add(ipv6CheckImpl);
        configMap.put("ipv6Check", ipv6CheckImpl);

        cfs.add(javaVersionCheckImpl);
        configMap.put("javaVersionCheck", javaVersionCheckImpl);

        cfs.add(tomcatVersionCheckImpl);
        configMap.put("tomcatVersionCheck", tomcatVersionCheckImpl);

        cfs.add(tomcatMaxPostSizeCheckImpl);
        configMap.put("tomcatMaxPostSizeCheck", tomcatMaxPostSizeCheckImpl);

        cfs.add(tomcatCacheCheckImpl);
        configMap.put("tomcatCacheCheck", tomcatCacheCheckImpl);

        cfs.add(tomcatCookieCheckImpl);
        configMap.put("tomcatCookieCheck", tomcatCookieCheckImpl);

        cfs.add(tomcatShutdownCheckImpl);
        configMap.put("tomcatShutdownCheck", tomcatShutdownCheckImpl);
        cfs.add(serverFontCheck);
        configMap.put("serverFontCheck", serverFontCheck);

        //add kafkaConfig
        cfs.add(kafkaConfigImpl);
        // The key ends in Impl and matches the kafka ruleId built in getExamineRules; renaming
        // only one side breaks the lookup.
        configMap.put("kafkaConfigImpl", kafkaConfigImpl);

        //add zookeeperConfig
        cfs.add(zookeeperConfig);
        configMap.put("zookeeperConfig", zookeeperConfig);

        cfs.add(gateWayJvmArgsCheck);
        configMap.put("gateWayJvmArgsCheck",gateWayJvmArgsCheck);

        cfs.add(nginxLogFormatCheck);
        configMap.put("nginxLogFormatCheck",nginxLogFormatCheck);

        //添加乌班图服务器检查项
        cfs.add(ubuntuCheck);
        configMap.put("ubuntuCheck", ubuntuCheck);

        cfs.add(yumCheck);
        configMap.put("yumCheck", yumCheck);

        cfs.add(tomcatDirPermissionsCheck);
        configMap.put("tomcatDirPermissionsCheck", tomcatDirPermissionsCheck);

        //数据库检查
        cfs.add(dataBaseCheck);
        // Listed in cfs whatever the database type, while getExamineRules offers it only when a
        // detector can be created for the configured type.
        configMap.put("dataBaseCheck", dataBaseCheck);

        // The jar and warning items stay out of cfs and configMap and are run by their own
        // runners. That is why getExamineResultsException checks for their ids before it looks
        // anything up in configMap.
        jfv.add(jarVersionImpl);
        jfvMap.put("jarVersionConfig", jarVersionImpl);

        wfv.add(warningConfigImpl);
        wfvMap.put("WarningConfig", warningConfigImpl);


    }

    /**
     * Runs the three batches one after another. putAll overwrites, so a key returned by a later
     * runner replaces the same key from an earlier one. No exception is caught here, so a failure
     * in one runner stops the later batches and propagates.
     */
    public Map<String, Object> check() {
        Map<String, Object> result = new HashMap<>();
        //1.应用配置检查
        result.putAll(configCheckImpl.check(cfs));
        //2.jar包检查
        result.putAll(jarVersionCheckImpl.check(jfv));
        //3.告警项检查
        result.putAll(warningCheckImpl.check(wfv));

        return result;
    }


    /**
     * Each query method below builds a new CheckResultDao for the call and returns the DAO's
     * result unchanged.
     */
    public List<Map<String, Object>> queryForTimeList() {
        List<Map<String, Object>> listTimeMap = new CheckResultDao().queryForTimeList();
        return listTimeMap;
    }

    public List<Map<String, Object>> queryForFixHistoryTimeList() {
        List<Map<String, Object>> listTimeMap = new CheckResultDao().queryForFixHistoryTimeList();
        return listTimeMap;
    }

    /**
     * create_time is passed to the DAO exactly as received.
     */
    public List<ConfigCheckResult> queryForDetailList(String create_time) {
        List<ConfigCheckResult> configCheckResultList = new CheckResultDao().queryForDetailList(create_time);
        return configCheckResultList;
    }

    public List<ConfigCheckResult> queryForDetailAllList() {
        List<ConfigCheckResult> configCheckResultList = new CheckResultDao().queryForDetailAllList();
        return configCheckResultList;
    }

    public List<ConfigCheckResult> queryForDetailNeedFixList() {
        List<ConfigCheckResult> configCheckResultList = new CheckResultDao().queryForDetailFixList();
        return configCheckResultList;
    }


    public List<ConfigCheckResult> queryForDetailNeedFixList2() {
        List<ConfigCheckResult> configCheckResultList = new CheckResultDao().queryForDetailFixList2();
        return configCheckResultList;
    }

    /**
     * Looks up fix history for one create_time value, using the same DAO method name as the
     * request-body overload further down.
     */
    public List<ConfigFixHistory> fixHistory(String create_time) {
        List<ConfigFixHistory> configCheckResultList = new CheckResultDao().queryForFixHistoryList(create_time);
        return configCheckResultList;
    }

    /**
     * The DAO returns a raw Map, which is passed back under the generic type with no conversion or
     * check.
     */
    public Map<String, Object> queryForList(Map<String, Object> requestBody) {
        Map resultMap = new CheckResultDao().queryForList(requestBody);
        return resultMap;
    }

    /**
     * The report covers every stored result that queryForDetailAllList returns, not just the
     * latest run. praseCheckResult turns them into a flat map of section-column labels to encoded
     * form values.
     */
    public Map<String, String> queryForListReport() {
        List<ConfigCheckResult> checkResults = new CheckResultDao().queryForDetailAllList();
        Map<String, String> result = praseCheckResult(checkResults);

        return result;
    }

    /**
     * Keys are dotted section.column labels and values come from buildJsonArray. Only rows flagged
     * wrong go into the version, server, alarm and config sections. The inspection-content section
     * takes the whole input list, null rows included, and a null row becomes a single-space cell
     * in each of its columns.
     */
    private Map<String, String> praseCheckResult(List<ConfigCheckResult> checkResults) {
        Map<String, String> convertParams = new HashMap<>();

        // 设置巡检日期
        Date date = new Date();
        // Stamps the report with the day it is generated, formatted year-month-day, not with the
        // create time of the stored checks.
        String dateStr = DateUtil.format(date, "yyyy-MM-dd");
        convertParams.put("巡检日期", dateStr);

        // 分别创建各个类型的检查结果列表
        List<ConfigCheckResult> jarCheckList = new ArrayList<>();
        List<ConfigCheckResult> serverCheckList = new ArrayList<>();
        List<ConfigCheckResult> alarmCheckList = new ArrayList<>();
        List<ConfigCheckResult> configCheckList = new ArrayList<>();

        // 预定义的服务器检查组
        Set<String> serverGroups = new HashSet<>(Arrays.asList(
                "检查应用服务器Hostname配置", "系统设置hosts配置", "服务器TooManyOpenFiles问题参数检查",
                "服务器TooManyOpenFiles优化配置检查", "服务器编码检查", "IPv6禁用检查",
                "服务器IPv6禁用检查", "服务器SELinux检查", "应用服务器其他中间件网络检查",
                "检查服务器磁盘空间", "服务器磁盘空间检查", "服务器时区检查",
                "服务器SELinux检查", "SELinux检查", "Tomcat目录权限检查",
                "服务器安装字体检查", "检查服务器磁盘性能", "服务器磁盘性能", "异常进程检查"));

        // 分类处理检查结果
        for (ConfigCheckResult checkResult : checkResults) {
            // 跳过null值
            if (checkResult == null) {
                // Null rows are kept out of the four problem sections, but the full listing
                // further down still receives them.
                continue;
            }

            // 筛选出有问题的报告
            if (!"wrong".equals(checkResult.getFlag())) {
                // Any flag other than exactly wrong, null included, keeps the row out of the
                // problem sections. Such rows show up only in the full listing, where they read as
                // normal.
                continue;
            }

            // Rows are routed by exact group text: one string for jar rows, membership in
            // serverGroups for server rows, and one string for alarm rows. Everything else, a null
            // group included, falls into the config section, so a check that renames its group
            // moves to the config section.
            String group = checkResult.getGroup();
            if ("Jar包是否存在已修复问题检查".equals(group)) {
                jarCheckList.add(checkResult);
            } else if (serverGroups.contains(group)) {
                serverCheckList.add(checkResult);
            } else if ("运维平台是否有服务高危告警检查".equals(group)) {
                alarmCheckList.add(checkResult);
            } else {
                configCheckList.add(checkResult);
            }
        }

        // Jar包检查
        convertParams.put("版本检查.Jar包版本", buildJsonArray(jarCheckList, CheckResultField.FILE_NAME_ITEM));
        // Each section builds three parallel columns from the same list. extractContent never
        // returns null, so every row adds one entry to each column, and row i in one column
        // matches row i in the others.
        convertParams.put("版本检查.描述", buildJsonArray(jarCheckList, CheckResultField.PROJECT));
        convertParams.put("版本检查.修复说明", buildJsonArray(jarCheckList, CheckResultField.MSG));

        // 服务器检查
        convertParams.put("服务器检查.配置参数", buildJsonArray(serverCheckList, CheckResultField.FILE_NAME_ITEM));
        convertParams.put("服务器检查.参数说明", buildJsonArray(serverCheckList, CheckResultField.PROJECT));
        convertParams.put("服务器检查.修复说明", buildJsonArray(serverCheckList, CheckResultField.MSG));

        // 告警项检查
        convertParams.put("告警项检查.告警项", buildJsonArray(alarmCheckList, CheckResultField.FILE_NAME_ITEM));
        convertParams.put("告警项检查.告警说明", buildJsonArray(alarmCheckList, CheckResultField.PROJECT));
        convertParams.put("告警项检查.修复说明", buildJsonArray(alarmCheckList, CheckResultField.MSG));

        // 配置项检查
        convertParams.put("配置项检查.配置项", buildJsonArray(configCheckList, CheckResultField.FILE_NAME_ITEM));
        convertParams.put("配置项检查.检查结果", buildJsonArray(configCheckList, CheckResultField.PROJECT));
        convertParams.put("配置项检查.修复说明", buildJsonArray(configCheckList, CheckResultField.MSG));

        // 巡检内容
        convertParams.put("巡检内容.巡检项", buildJsonArray(checkResults, CheckResultField.FILE_NAME_ITEM));
        convertParams.put("巡检内容.巡检结果", buildJsonArray(checkResults, CheckResultField.PROJECT));
        convertParams.put("巡检内容.修复说明", buildJsonArray(checkResults, CheckResultField.MSG));
        convertParams.put("巡检内容.是否正常", buildJsonArray(checkResults, CheckResultField.FLAG));

        return convertParams;
    }

    /**
     * Chooses which part of a result extractContent renders for a column.
     */
    private enum CheckResultField {
        FILE_NAME_ITEM,
        PROJECT,
        MSG,
        FLAG
    }

    /**
     * Returns a JSON object whose contentList value is itself a JSON array written as a string, so
     * the text is decoded twice. A null or empty list gives one placeholder entry whose content is
     * a single space, so the form never receives an empty array.
     */
    private String buildJsonArray(List<ConfigCheckResult> checkResults, CheckResultField field) {
        if (checkResults == null || checkResults.isEmpty()) {
            return "{\"isSubFormField\":true,\"componentKey\":\"Text\",\"contentList\":\"[{\\\"optionList\\\":[],\\\"content\\\":\\\" \\\"}]\"}";
        }

        // Each entry is written with pre-escaped quotes because the whole array ends up inside the
        // quoted contentList string.
        StringBuilder contentList = new StringBuilder("[");
        // Puts a comma before every entry except the first.
        boolean first = true;

        // Worked example for content a"b: the quote becomes three backslashes plus a quote, the
        // outer parse reduces that to a backslash and a quote, and the inner parse gives back a"b.
        for (ConfigCheckResult checkResult : checkResults) {
            String content = extractContent(checkResult, field);
            if (content != null) {
                if (!first) {
                    contentList.append(",");
                }
                first = false;

                // Backslashes and double quotes in content are escaped here for both levels of
                // nesting.
                // PROJECT and MSG values have already had double quotes removed by
                // escapeJsonString. FILE_NAME_ITEM values have only had backslashes swapped for
                // forward slashes.
                contentList.append("{\\\"optionList\\\":[],\\\"content\\\":\\\"")
                           .append(content.replace("\\", "\\\\\\\\").replace("\"", "\\\\\\\""))
                           .append("\\\"}");
            }
        }

        contentList.append("]");

        // The array goes between plain quotes, which makes contentList a string field.
        // isSubFormField and componentKey are fixed for every column this class builds.
        return "{\"isSubFormField\":true,\"componentKey\":\"Text\",\"contentList\":\"" +
                contentList.toString() +
                "\"}";
    }

    /**
     * Renders one column of one result. A missing result, a missing StaticConfig or a null part
     * becomes a single space rather than null, so every row adds exactly one entry.
     */
    private String extractContent(ConfigCheckResult checkResult, CheckResultField field) {
        if (checkResult == null) {
            return " ";
        }

        switch (field) {
            case FILE_NAME_ITEM:
                StaticConfig staticConfig = checkResult.getStaticConfig();
                if (staticConfig == null) {
                    return " ";
                }
                String ip = staticConfig.getIp() != null ? staticConfig.getIp() : " ";
                String fileName = staticConfig.getFileName() != null ? staticConfig.getFileName() : " ";
                String itemName = staticConfig.getItemName() != null ? staticConfig.getItemName() : " ";
                // The three parts are joined by single spaces, and backslashes in the file name
                // become forward slashes, so conf\app.xml turns into conf/app.xml. When all three
                // parts are null the result is five spaces.
                return ip + " " + fileName.replace("\\", "/") + " " + itemName;

            case PROJECT:
                StaticConfig sc = checkResult.getStaticConfig();
                if (sc == null) {
                    return " ";
                }
                String itemValue = sc.getItemValue() != null ? sc.getItemValue() : " ";
                // Tags are removed only when a span tag is present, which strips the coloured span
                // that getExamineResults adds. The pattern then removes every run from < to >, not
                // just span tags.
                if (itemValue.contains("<span") || itemValue.contains("</span>")) {
                    itemValue = itemValue.replaceAll("<[^>]+>", "");
                }
                // escapeJsonString already maps blank input to a single space, and the trim check
                // here keeps the same single-space rule for the returned value.
                String escaped = escapeJsonString(itemValue);
                return (escaped != null && !escaped.trim().isEmpty()) ? escaped : " ";

            case MSG:
                // The message is cleaned the same way as the item value: null becomes a space,
                // span markup is stripped and the text goes through escapeJsonString.
                String msg = checkResult.getMsg() != null ? checkResult.getMsg() : " ";
                if (msg.contains("<span") || msg.contains("</span>")) {
                    msg = msg.replaceAll("<[^>]+>", "");
                }
                String escapedMsg = escapeJsonString(msg);
                return (escapedMsg != null && !escapedMsg.trim().isEmpty()) ? escapedMsg : " ";

            case FLAG:
                // Only the exact flag wrong gives 否; a null flag or any other value gives 是.
                return checkResult.getFlag() != null && checkResult.getFlag().equals("wrong") ? "否" : "是";

            default:
                return " ";
        }
    }

    /**
     * Cleans text by replacing characters with spaces rather than escaping them, in the order
     * shown below. The order matters: for max=10; then a newline then "on", the steps give max 10
     * on with two spaces, because quotes are replaced after spaces have already been collapsed.
     */
    private String escapeJsonString(String input) {
        // Null or empty input becomes a single space, so no report cell is ever empty.
        if (input == null || input.isEmpty()) {
            return " ";
        }

        // 将换行符、制表符等替换为空格
        String result = input.replaceAll("[\\t\\n\\r\\f]+", " ");

        // 替换分号和其他可能导致问题的特殊字符
        result = result.replaceAll("[;()\\*~{}=]+", " ");

        // 替换连续多个空格为单个空格
        result = result.replaceAll(" +", " ");

        // 将双引号替换为空格
        result = result.replaceAll("\"", " ");

        // 去除首尾空格
        result = result.trim();

        // 如果结果为空，则返回一个空格
        return result.isEmpty() ? " " : result;
    }



    /**
     * This overload passes the whole request map to the DAO, unlike fixHistory, which takes a
     * single create_time.
     */
    public List<ConfigFixHistory> queryForFixHistoryList(Map<String, Object> requestBody) {
        List<ConfigFixHistory> resultMap = new CheckResultDao().queryForFixHistoryList(requestBody);
        return resultMap;
    }

    /**
     * Builds, on every call, the list of rules a user can choose. Each ruleId is later passed to
     * getExamineResults* and has to be a configMap key or one of jarVersionConfig and
     * WarningConfig. Which entries appear depends on the deployment mode, the database type and
     * the registered servers.
     */
    public List<Map<String, String>> getExamineRules() {
        List<Map<String, String>> examineRules = new ArrayList<>();
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "Jar包是否存在已修复问题检查");
            put("ruleName", "Jar包是否存在已修复问题检查");
            put("examineType", "Jar包版本");
            put("ruleId", "jarVersionConfig");
        }});
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "检查Redis[mem_allocator]配置");
            put("ruleName", "检查Redis[mem_allocator]配置");
            put("examineType", "Redis[mem_allocator]配置");
            put("ruleId", "redisMemAllocatorCheck");
        }});
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "检查Redis本地配置");
            put("ruleName", "检查Redis本地配置");
            put("examineType", "Redis服务配置");
            put("ruleId", "redisConfig");
        }});
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "运维平台高危告警");
            put("ruleName", "运维平台高危险告警");
            put("examineType", "运维平台高危险告警");
            put("ruleId", "WarningConfig");
        }});
        // In Nacos mode the three Nacos rules are offered, matching the ids the static block
        // registers for that mode.
        if (!NacosService.isStandAlone()) {
            examineRules.add(new HashMap<String, String>() {{
                put("ruleDesc", "检查nacos配置中心配置");
                put("ruleName", "检查nacos配置中心配置");
                put("examineType", "应用服务配置");
                put("ruleId", "nacosConfig");
            }});
            examineRules.add(new HashMap<String, String>() {{
                put("ruleDesc", "检查nacos服务自身配置");
                put("ruleName", "检查nacos服务自身配置");
                put("examineType", "应用服务配置");
                put("ruleId", "nacosLocalConfig");
            }});
            examineRules.add(new HashMap<String, String>() {{
                put("ruleDesc", "检查nacos模式配置");
                put("ruleName", "检查nacos模式配置");
                put("examineType", "nacos服务配置");
                put("ruleId", "nacosModeCheck");
            }});

        }
        // In standalone mode the local config rule is offered, and so is the open-files rule,
        // whose item is in configMap in both modes.
        if (NacosService.isStandAlone()) {
            examineRules.add(new HashMap<String, String>() {{
                put("ruleDesc", "检查应用本地配置");
                put("ruleName", "检查应用本地配置");
                put("examineType", "应用服务配置");
                put("ruleId", "localConfig");
            }});
            examineRules.add(new HashMap<String, String>() {{
                put("ruleDesc", "服务器TooManyOpenFiles问题参数检查");
                put("ruleName", "服务器TooManyOpenFiles问题参数检查");
                put("examineType", "所有服务器");
                put("ruleId", "tooManyOpenFilesConfig");
            }});
        }
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "检查Nginx静态缓存配置");
            put("ruleName", "检查Nginx静态缓存配置");
            put("examineType", "Nginx服务");
            put("ruleId", "nginxConfig");
        }});

        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "nginx日志格式检查");
            put("ruleName", "nginx日志格式检查");
            put("examineType", "nginx服务");
            put("ruleId", "nginxLogFormatCheck");
        }});
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "服务Jvm启动参数配置");
            put("ruleName", "服务Jvm启动参数配置");
            put("examineType", "Jvm启动参数");
            put("ruleId", "jvmConfig");
        }});
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "检查应用服务器Hostname配置");
            put("ruleName", "检查应用服务器Hostname配置");
            put("examineType", "应用服务器");
            put("ruleId", "serverHostConfig");
        }});
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "检查ES服务自身配置");
            put("ruleName", "检查ES服务自身配置");
            put("examineType", "ES服务服务配置");
            put("ruleId", "elasticsearchLocalConfig");
        }});
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "应用服务器进程检查");
            put("ruleName", "应用服务器进程检查");
            put("examineType", "应用服务器");
            put("ruleId", "serverProcessCheck");
        }});
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "检查rabbitMq");
            put("ruleName", "检查rabbitMq");
            put("examineType", "rabbitMq服务");
            put("ruleId", "rabbitMqConfig");
        }});
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "检查Mongodb配置");
            put("ruleName", "检查Mongodb配置");
            put("examineType", "Mongodb服务");
            put("ruleId", "mongodbLocalConfig");
        }});
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "检查服务器磁盘空间");
            put("ruleName", "检查服务器磁盘空间");
            put("examineType", "所有服务器");
            put("ruleId", "diskSpaceCheck");
        }});
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "服务器时区检查");
            put("ruleName", "服务器时区检查");
            put("examineType", "所有服务器");
            put("ruleId", "timeZoneCheck");
        }});
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "服务器编码检查");
            put("ruleName", "服务器编码检查");
            put("examineType", "所有服务器");
            put("ruleId", "localeCheck");
        }});
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "IPv6禁用检查");
            put("ruleName", "IPv6禁用检查");
            put("examineType", "所有服务器");
            put("ruleId", "ipv6Check");
        }});
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "服务器SELinux检查");
            put("ruleName", "服务器SELinux检查");
            put("examineType", "所有服务器");
            put("ruleId", "SELinux");
        }});
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "JavaVersion检查");
            put("ruleName", "JavaVersion检查");
            put("examineType", "所有服务器");
            put("ruleId", "javaVersionCheck");
        }});
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "检查服务器磁盘性能");
            put("ruleName", "检查服务器磁盘性能");
            put("examineType", "所有服务器");
            put("ruleId", "diskCheck");
        }});
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "网关服务检查");
            put("ruleName", "网关服务检查");
            put("examineType", "gateway服务");
            put("ruleId", "gateWayJvmArgsCheck");
        }});
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "乌班图服务器检查");
            put("ruleName", "乌班图服务器检查");
            put("examineType", "乌班图服务器");
            put("ruleId", "ubuntuCheck");
        }});

        // The database rule is added only when the factory returns a detector for the configured
        // type. Any exception while reading the type or creating the detector is caught and simply
        // leaves the rule out.
        String dbType = null;
        try {
            dbType = UpDBUtils.getCommondbOrgindbtype();
            PerformanceDatabaseDetector detector = PerformanceDatabaseDetectorFactory.createDetector(dbType);
            if (detector != null) {
                examineRules.add(new HashMap<String, String>() {{
                    put("ruleDesc", "数据库检查");
                    put("ruleName", "数据库检查");
                    put("examineType", "数据库");
                    put("ruleId", "dataBaseCheck");
                }});
            }
        } catch (Exception e) {

        }
        examineRules.add(new HashMap<String, String>() {{
            put("ruleDesc", "应用服务器其他中间件网络检查");
            put("ruleName", "应用服务器其他中间件网络检查");
            put("examineType", "应用服务器其他中间件网络检查");
            put("ruleId", "serverNetWorkCheck");
        }});
        // A kafka rule is added for each server record of type around_server named kafka, so two
        // such records add the rule twice.
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo serverInfo : serverInfoList) {
            if (serverInfo.getServertype().equals("around_server") && serverInfo.getServerName().equals("kafka")) {
                examineRules.add(new HashMap<String, String>() {{
                    put("ruleDesc", "kafka配置检查");
                    put("ruleName", "kafka配置检查");
                    put("examineType", "kafka服务");
                    put("ruleId", "kafkaConfigImpl");
                }});
            }
        }
        // The server list is fetched again and filtered the same way for zookeeper, with the same
        // one-entry-per-record behaviour.
        List<ServerInfo> serverInfoList1 = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo serverInfo : serverInfoList1) {
            if (serverInfo.getServertype().equals("around_server") && serverInfo.getServerName().equals("zookeeper")) {
                examineRules.add(new HashMap<String, String>() {{
                    put("ruleDesc", "zookeeper配置检查");
                    put("ruleName", "zookeeper配置检查");
                    put("examineType", "zookeeper服务");
                    put("ruleId", "zookeeperConfig");
                }});
            }
        }
        return examineRules;
    }


    /**
     * Returns one ExamineResult per requested id, in the order requested, each from running that
     * item alone through configCheckImpl.checkAct. Duplicate ids run twice. No exception is
     * caught, so one failing item aborts the whole call, and jar or warning ids are not handled
     * here.
     */
    public List<ExamineResult> getExamineResults(List<String> ids) {
        List<ExamineResult> examineResults = new ArrayList<>();
        for (String id : ids) {
            Config cf = configMap.get(id);
            List<ConfigCheckResult> results = configCheckImpl.checkAct(cf);
            for (ConfigCheckResult cr : results) {
                StaticConfig sc = cr.getStaticConfig();
                // Changes the StaticConfig objects returned by checkAct in place: a colour red and
                // value 1024 become 1024 wrapped in a span styled color:red;. extractContent later
                // strips this markup for reports.
                sc.setItemValue("<span style=\"color:" + cr.getColor() + ";\">" + sc.getItemValue() + "</span>");
            }
            examineResults.add(praseCheckResultAsExamineResult(results));
        }
        return examineResults;
    }

    /**
     * Works like getExamineResults, but a failure becomes an error row instead of propagating. If
     * jarVersionConfig is present, only the jar batch runs and all other ids are ignored;
     * WarningConfig is handled the same way when jarVersionConfig is absent. An empty result list
     * adds nothing, so the output can be shorter than ids.
     */
    public List<ExamineResult> getExamineResultsException(List<String> ids) {
        List<ExamineResult> examineResults = new ArrayList<>();
        if (ids.contains("jarVersionConfig")){
            try {
                List<ConfigCheckResult> results = jarVersionCheckImpl.checkAct(jfv);
                if (!CollectionUtils.isEmpty(results)) {
                    for (ConfigCheckResult cr : results) {
                        StaticConfig sc = cr.getStaticConfig();
                        sc.setItemValue("<span style=\"color:" + cr.getColor() + ";\">" + sc.getItemValue() + "</span>");
                    }
                }
                if (!CollectionUtils.isEmpty(results)) {
                    examineResults.add(praseCheckResultAsExamineResult(results));
                }
            } catch (Exception e) {
                // On failure the error is logged and an entry is added holding the error row
                // built here, flagged wrong.
                logger.error(e.getMessage(), e);
                List<ConfigCheckResult> results = new ArrayList<>();
                ConfigCheckResult configCheckResult = new ConfigCheckResult();
                StaticConfig sc = new StaticConfig();
                // Only the item value and the flag are set on this error row before it is
                // converted.
                sc.setItemValue("<span style=\"color:3346ff;\">检测报错</span>");
                configCheckResult.setStaticConfig(sc);
                configCheckResult.setFlag("wrong");
                results.add(configCheckResult);
                examineResults.add(praseCheckResultAsExamineResult(results));
            }
        } else if (ids.contains("WarningConfig")){
            try {
                List<ConfigCheckResult> results = warningCheckImpl.checkAct(wfv);
                if (!CollectionUtils.isEmpty(results)) {
                    for (ConfigCheckResult cr : results) {
                        StaticConfig sc = cr.getStaticConfig();
                        sc.setItemValue("<span style=\"color:" + cr.getColor() + ";\">" + sc.getItemValue() + "</span>");
                    }
                }
                if (!CollectionUtils.isEmpty(results)) {
                    examineResults.add(praseCheckResultAsExamineResult(results));
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                List<ConfigCheckResult> results = new ArrayList<>();
                ConfigCheckResult configCheckResult = new ConfigCheckResult();
                StaticConfig sc = new StaticConfig();
                sc.setItemValue("<span style=\"color:3346ff;\">检测报错</span>");
                configCheckResult.setStaticConfig(sc);
                configCheckResult.setFlag("wrong");
                results.add(configCheckResult);
                examineResults.add(praseCheckResultAsExamineResult(results));
            }
        } else{
            // Each id is wrapped in its own try, so a failing item adds its error entry and the
            // later ids still run.
            for (String id : ids) {
                Config cf = configMap.get(id);
                try {
                    List<ConfigCheckResult> results = configCheckImpl.checkAct(cf);
                    if (!CollectionUtils.isEmpty(results)) {
                        for (ConfigCheckResult cr : results) {
                            StaticConfig sc = cr.getStaticConfig();
                            sc.setItemValue("<span style=\"color:" + cr.getColor() + ";\">" + sc.getItemValue() + "</span>");
                        }
                    }
                    if (!CollectionUtils.isEmpty(results)) {
                        examineResults.add(praseCheckResultAsExamineResult(results));
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    List<ConfigCheckResult> results = new ArrayList<>();
                    ConfigCheckResult configCheckResult = new ConfigCheckResult();
                    StaticConfig sc = new StaticConfig();
                    sc.setItemValue("<span style=\"color:3346ff;\">检测报错</span>");
                    configCheckResult.setStaticConfig(sc);
                    // 未知的检查项不算报错，仍为无数据、不告警的结果
                    if (cf != null) {
                        configCheckResult.setFlag("wrong");
                        results.add(configCheckResult);
                    }
                    // In the catch path an entry is always added, even when results is empty,
                    // unlike the success path, which skips empty lists. An empty list converts to
                    // warning false with empty data.
                    examineResults.add(praseCheckResultAsExamineResult(results));
                }
            }
        }
        return examineResults;
    }

    /**
     * Returns the raw checkAct rows for one id, with no span wrapping and no exception handling.
     * An id missing from configMap is passed to checkAct as null.
     */
    public List<ConfigCheckResult> getExamineResults4Alarm(String id) {
        Config cf = configMap.get(id);
        List<ConfigCheckResult> results = configCheckImpl.checkAct(cf);
        return results;
    }

    /**
     * Sets warning to true when at least one row's flag equals wrong; an empty list leaves it
     * false with empty data. Each row must have a non-null flag and StaticConfig, because
     * getFlag().equals and the StaticConfig getters are called on them directly.
     */
    public ExamineResult praseCheckResultAsExamineResult(List<ConfigCheckResult> results) {
        ExamineResult result = new ExamineResult();
        result.setWarning(false);
        List wrongList = results.stream().filter(u -> u.getFlag().equals("wrong")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(wrongList)) {
            result.setWarning(true);
        }
        // The repair action type is GENERAL for every result, whatever the rows contain.
        result.setRepairActionType(RepairActionType.GENERAL);
        List resultList = new ArrayList<>();
        for (ConfigCheckResult ccr : results) {
            StaticConfig sc = ccr.getStaticConfig();
            // Each row becomes a String map with the same ten keys. Null fields are stored as null
            // values, since HashMap accepts them.
            resultList.add(new HashMap<String, String>() {{
                put("group", ccr.getGroup());
                put("project", ccr.getProject());
                put("ip", sc.getIp());
                put("serverName", sc.getServerName());
                put("fileName", sc.getFileName());
                put("itemName", sc.getItemName());
                put("itemValue", sc.getItemValue());
                put("recommendedValue", ccr.getRecommendedValue());
                put("msg", ccr.getMsg());
                put("flag", ccr.getFlag());
            }});
        }
        result.setData(resultList);
        return result;
    }

}
