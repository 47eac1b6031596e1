/*
 * Keeps the registry of log directories that are cleaned on a schedule, manages logging-level
 * overrides stored in Nacos, and lists or deletes log files either on this machine or through a
 * monitor agent. A single instance is reached through getInstance; its first use starts a
 * background thread that, after a ten-second wait, fills the server log table from the constant
 * scan map. Schedule rows share one rule for the next clear time: the given HH:mm today, or
 * tomorrow once that minute has already passed. Logging-level edits follow a fixed order: download
 * the Nacos data file, change its key list, push it back, and only then write the database row.
 * The mappers and JdbcTemplate are static fields taken from the Spring context when the class
 * loads, so the context must be ready first.
 */
package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.LoggingConfigVO;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.db.AppDbUtils;
import weaver.monitor.rule.common.entity.LoggingLevelConfig;
import weaver.monitor.rule.common.entity.MonitorLog;
import weaver.monitor.rule.common.entity.NacosValueDTO;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.WaringSetting;
import weaver.monitor.rule.common.entity.log.ServerLogManager;
import weaver.monitor.rule.common.mapper.LogginfLevelConfigMapper;
import weaver.monitor.rule.common.mapper.MonitorLogMapper;
import weaver.monitor.rule.common.mapper.ServerLogManagerMapper;
import weaver.monitor.rule.common.mapper.WaringSettingMapper;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.bean.LogManagermentBean;
import weaver.monitor.rule.common.ui.constant.LogManagerConstant;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.CheckNacosPropertiesUtils;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Holder-based singleton; the private constructor is reached only through getInstance, so the
 * background scan thread starts once per class loader.
 */
public class LogManagementService {
    /**
     * Agent service used to page the monitor agents and to find the master node when log rows are
     * registered.
     */
    private MonitorAgentService server = new MonitorAgentService();
    /**
     * Records each Nacos download as a "nacosLogInfo" row keyed by the task id, so a fetch can be
     * traced afterwards.
     */
    private static MonitorLogMapper monitorLogMapper = SpringContextUtil.getBean(MonitorLogMapper.class);
    /**
     * The empty-string concatenation turns a missing property into the text "null" instead of a
     * null reference.
     */
    final String ecologyPath = MonitorConfig.getProperty("ecologyRootDirectory")+"";
    /**
     * Ends with a file separator so that a relative name can be appended directly.
     */
    final String ResinPath = MonitorConfig.getProperty("oriServerHome") + File.separator;
    static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Backs the SERVER_MANAGER_LOG rows that drive scheduled log cleanup; every registration,
     * query and edit below goes through it.
     */
    private static ServerLogManagerMapper serverLogManagerMapper = SpringContextUtil.getBean(ServerLogManagerMapper.class);
    private static LogginfLevelConfigMapper logginfLevelConfigMapper = SpringContextUtil.getBean(LogginfLevelConfigMapper.class);

    private static Logger logger = Logger.getLogger(LogManagementService.class);
    private WaringSettingMapper waringSettingMapper = SpringContextUtil.getBean(WaringSettingMapper.class);


    /**
     * The update wrapper has a set clause but no where condition, so openStatus is written to
     * every warning-setting row; the method answers true whatever the row count.
     */
    public Object updateWaringSetting(String openStatus) {
        waringSettingMapper.update(null,Wrappers.<WaringSetting>lambdaUpdate()
                .set(WaringSetting::getOpenStatus,openStatus));
        return true;
    }

    /**
     * Validates the key, merges the new value into the Nacos data file and pushes it, then inserts
     * or updates the matching row with an expiry thirty days from now.
     */
    public Object saveLoggingConfig(LoggingConfigVO loggingConfigVO) {

        Map<String, Object> map = new HashMap<>();
        map.put("data_id",loggingConfigVO.getDataId());
        map.put("config_key",loggingConfigVO.getKey());

        String key = loggingConfigVO.getKey();
        // Validation runs before any download, so a rejected key causes no Nacos traffic and
        // writes no monitor-log row.
        if (!isValidJavaClassPath(key)){
            throw new BaseException("500","类级别全路径输入错误,请重新输入");
        }

        //nacos推送
        String logUuid = UUID.randomUUID().toString();

        File file = getLocalNacosFile(logUuid, loggingConfigVO.getDataId());

        List<NacosValueDTO> loclaNacosValueDTOS = CheckNacosPropertiesUtils.readJsonFile(file.getAbsolutePath());

        // An empty or unreadable file means the dataId has no content in Nacos, so the edit stops
        // before anything is pushed.
        if (CollectionUtils.isEmpty(loclaNacosValueDTOS)){
            throw new BaseException("500","dataId错误,请检查后重试");
        }
        Boolean have = false;
        // Every entry whose key matches gets the new value, so duplicate keys in the file are all
        // updated.
        for (NacosValueDTO loclaNacosValueDTO : loclaNacosValueDTOS) {
            if (loclaNacosValueDTO.getConfigKey().equals(loggingConfigVO.getKey())){
                loclaNacosValueDTO.setConfigValue(loggingConfigVO.getConfigValue());
                have = true;
            }
        }
        // A key not yet in the file is added to the end rather than rejected.
        if (!have){
            loclaNacosValueDTOS.add(NacosValueDTO.builder().configKey(loggingConfigVO.getKey()).configValue(loggingConfigVO.getConfigValue()).build());
        }

        // The whole list is pushed back, not just one key, so the file read above must be
        // complete; the push happens before the database write, so a failed insert still leaves
        // Nacos changed.
        CheckNacosPropertiesUtils.getNewNacosConfigPush(logUuid, loggingConfigVO.getDataId(), loclaNacosValueDTOS, "推送LogNacos数据", null);


        // A blank id means a new override; a duplicate key is reported through the unique
        // constraint as DuplicateKeyException and turned into a readable error.
        if (StringUtils.isEmpty(loggingConfigVO.getId())){
            Calendar calendar = Calendar.getInstance();
            // 添加 30 天
            calendar.add(Calendar.DAY_OF_MONTH, 30);
            try {
                logginfLevelConfigMapper.insert(LoggingLevelConfig.builder().dataId(loggingConfigVO.getDataId())
                        .configKey(loggingConfigVO.getKey()).configValue(loggingConfigVO.getConfigValue()).time(calendar.getTime()).build());
            }catch (DuplicateKeyException e){
                throw new BaseException("500","已存在该类路径，请修改后再试");
            }
        }else {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, 30);
            // Editing an existing override also restarts its thirty-day period from now.
            logginfLevelConfigMapper.updateById(LoggingLevelConfig.builder().id(loggingConfigVO.getId()).dataId(loggingConfigVO.getDataId())
                    .configKey(loggingConfigVO.getKey()).configValue(loggingConfigVO.getConfigValue()).time(calendar.getTime()).build());
        }

        return true;
    }

    /**
     * Builds NACOS_FILE_PATH + taskId + "/source/" + dataId, asks NacosUtil to save the
     * DEFAULT_GROUP config into that parent directory, and returns the expected file. Download
     * errors are only printed, so callers must cope with a file that is missing or empty.
     */
    private static File getLocalNacosFile(String taskId,String dataId){

        String nacosFilePath = InstallConstant.NACOS_FILE_PATH + taskId
                + File.separator + "source"
                + File.separator + dataId;

        File file = new File(nacosFilePath);
        try {
            NacosUtil.getProp("DEFAULT_GROUP", dataId,
                    file.getParentFile().getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        monitorLogMapper.insert(MonitorLog.builder().taskId(taskId).type("nacosLogInfo").message(nacosFilePath).memo(dataId+"获取本地nacos").build());

        return file;
    }

    /**
     * Accepts only keys that start with "logging.level" and are dot-separated Java identifiers;
     * input must not be null, because startsWith is called on it.
     */
    private static boolean isValidJavaClassPath(String input) {
        // 首先检查字符串是否以 "logging.level" 开头
        if (!input.startsWith("logging.level")) {
            return false;
        }
        // 正则表达式用于匹配Java类路径，包括属性配置
        String javaClassPathRegex = "([a-zA-Z_$][a-zA-Z\\d_$]*\\.)*[a-zA-Z_$][a-zA-Z\\d_$]*";
        // 编译正则表达式
        Pattern pattern = Pattern.compile(javaClassPathRegex);
        // 创建 Matcher 对象
        Matcher matcher = pattern.matcher(input);
        // 使用 Matcher 进行匹配
        return matcher.matches();
    }

    /**
     * Returns every override and sets lastTime to whole days left before expiry, rounded down and
     * never negative: 2.5 days ahead gives "2天" and an expired row gives "0天".
     */
    public List<LoggingLevelConfig>  loggingConfigPage() {
        List<LoggingLevelConfig> loggingLevelConfigs = logginfLevelConfigMapper.selectList(null);
        for (LoggingLevelConfig loggingLevelConfig : loggingLevelConfigs) {
            Date currentDate = new Date();
            // A stored time of null would fail inside getTimeDifference, so every row is expected
            // to have an expiry.
            long timeDifference = getTimeDifference(currentDate, loggingLevelConfig.getTime());
            loggingLevelConfig.setLastTime(Math.max(timeDifference / (24 * 60 * 60 * 1000), 0)+"天");
        }
        return loggingLevelConfigs;
    }

    /**
     * Milliseconds from currentDate to futureDate; positive while futureDate is still ahead and
     * negative once it has passed.
     */
    private long getTimeDifference(Date currentDate, Date futureDate) {
        // 获取时间戳
        long currentTimestamp = currentDate.getTime();
        long futureTimestamp = futureDate.getTime();

        // 计算时间差（毫秒）
        long timeDifference = futureTimestamp - currentTimestamp;

        return timeDifference;
    }

    /**
     * Looks up the override by id, strips its key from the Nacos file and pushes the rest, and
     * only then deletes the row, so a failed push leaves the row in place.
     */
    public Boolean deleteLoggingConfig(LoggingConfigVO loggingConfigVO) {
        LoggingLevelConfig loggingLevelConfig = logginfLevelConfigMapper.selectById(loggingConfigVO.getId());
        String logUuid = UUID.randomUUID().toString();

        File file = getLocalNacosFile(logUuid, loggingLevelConfig.getDataId());

        List<NacosValueDTO> loclaNacosValueDTOS = CheckNacosPropertiesUtils.readJsonFile(file.getAbsolutePath());
        // Stops before pushing when the download failed, because pushing an empty list would clear
        // every key in that dataId.
        if (CollectionUtils.isEmpty(loclaNacosValueDTOS)){
            throw new BaseException("500","获取nacos配置失败,请稍后重试");
        }
        // Removes all entries with this key, duplicates included, and keeps every other key
        // unchanged.
        loclaNacosValueDTOS.removeIf(loclaNacosValueDTO -> loclaNacosValueDTO.getConfigKey().equals(loggingLevelConfig.getConfigKey()));
        CheckNacosPropertiesUtils.getNewNacosConfigPush(logUuid,loggingLevelConfig.getDataId(),loclaNacosValueDTOS,"推送LogNacos数据",null);

        logginfLevelConfigMapper.deleteById(loggingConfigVO.getId());
        return true;
    }

    /**
     * The JVM initializes this nested class on the first call to getInstance only, giving lazy,
     * once-only creation without explicit locking.
     */
    private static class LogManagementServiceHolder {
        private static final LogManagementService LOG_MANAGEMENT_SERVICE = new LogManagementService();
    }

    /**
     * The ten-second delay lets the server info managers load before the scan; the scan runs off
     * the caller's thread, so getInstance returns at once and the table fills later.
     */
    private LogManagementService() {
        new Thread(() -> {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                initServiceMsg();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }


    /**
     * Registers log directories of known servers first, then custom entries;
     * updateAllLogManagerMsg also calls this after emptying the table.
     */
    public void initServiceMsg() {
        //1-初始化加载WEB-TOOL拓展接口信息;

        scanWebToolHome();

        //2-获取自定义组件内容

        scanDefineSelfBeanLogManage();

    }

    /**
     * Walks the constant map of server key to directory to file names and inserts a schedule row
     * for each log not already registered. "E10_MICRO" looks servers up by type, "monitor"
     * registers agent and master logs, and any other key looks servers up by name.
     */
    private void scanWebToolHome() {
        Map<String, Map<String, List<String>>> scanLogInit = LogManagerConstant.getConstantMap();
        for (String key : scanLogInit.keySet()) {
            logger.info("日志清理："+key);
            List<ServerInfo> listServer;
            if("E10_MICRO".equals(key)){
                listServer=ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType(key);
            }else if("monitor".equals(key)){
                Set<String> dirPathSet=scanLogInit.get(key).keySet();


                for(String filename:dirPathSet){

                    Date now = new Date();
                    // Rows created in this branch share one next-clear time, the coming 02:00
                    // computed once for each file name.
                    Calendar nextTime = countNextCalendar("02:00", now);

                    // Only the first page, up to 100 agents, is registered here.
                    PageInfo<MonitorInfo> pageMS = server.getPageMSForNewContainerDeploy(null, 1, 100);
                    List<MonitorInfo> content = pageMS.getContent();
                    for (MonitorInfo monitorInfo : content) {

                        // The duplicate check matches server type, ip, log path and log name, all
                        // joined with AND, so re-running the scan adds nothing new.
                        QueryWrapper<ServerLogManager> queryWrapper = new QueryWrapper();
                        queryWrapper.eq("server_type","Monitor");
                        queryWrapper.eq("ip",monitorInfo.getIp());
                        // 使用and方法确保后续条件以AND方式逻辑连接
                        String finalLogPath= getLogPath(monitorInfo.getIp(), monitorInfo.getMachineId());
                        String finalLogName = "中间件" + filename + "日志";
                        queryWrapper.eq("ip",monitorInfo.getIp()).and(serverLogManagerQueryWrapper -> {
                            serverLogManagerQueryWrapper.eq("log_path", finalLogPath);
                            }).and(serverLogManagerQueryWrapper -> {
                                serverLogManagerQueryWrapper.eq("log_name", finalLogName);
                            });

                        if(serverLogManagerMapper.exists(queryWrapper)) continue;

                        // Agent rows are cleared daily at 02:00 and keep seven days of files.
                        boolean executeRes = insertLogManager(ServerLogManager.builder()
                                .id(UUID.randomUUID().toString())
                                .serverName("运维平台代理日志")
                                .serverType("Monitor")
                                .machineId(monitorInfo.getMachineId())
                                .machineName(monitorInfo.getMachineName())
                                .ip(monitorInfo.getIp())
                                .logName("中间件" + filename + "日志")
                                .logPath(getLogPath(monitorInfo.getIp(),monitorInfo.getMachineId()))
                                .fileName(filename)
                                .clearTime("02:00")
                                .checkCycle("1d")
                                .clearTimeRange("7d")
                                .bakField("")
                                .enable(1)
                                .nextClearTime(nextTime.getTime())
                                .createTime(now)
                                .modifyTime(now)
                                .build());

                        if (!executeRes){
                            logger.error(">>>>>初始化加载日志管理内容插入数据库失败");
                        }
                    }

                    // 主节点日志
                    MonitorInfo masterInfo = server.getMasterInfo();
                    QueryWrapper<ServerLogManager> queryWrapper = new QueryWrapper();
                    queryWrapper.eq("server_type","Monitor");
                    queryWrapper.eq("ip",masterInfo.getIp());
                    // 使用and方法确保后续条件以AND方式逻辑连接
                    String finalLogPath = getLogPath(null, masterInfo.getMachineId());
                    String finalLogName = "中间件" + filename + "日志";
                    queryWrapper.eq("ip",masterInfo.getIp()).and(serverLogManagerQueryWrapper -> {
                        serverLogManagerQueryWrapper.eq("log_path", finalLogPath);
                    }).and(serverLogManagerQueryWrapper -> {
                        serverLogManagerQueryWrapper.eq("log_name", finalLogName);
                    });

                    // This continue moves on to the next file name; the master insert below runs
                    // only when no matching master row exists.
                    if(serverLogManagerMapper.exists(queryWrapper)) continue;

                    boolean executeRes = insertLogManager(ServerLogManager.builder()
                            .id(UUID.randomUUID().toString())
                            .serverName("运维平台主节点日志")
                            .serverType("Monitor")
                            .machineId(masterInfo.getMachineId())
                            .machineName(masterInfo.getMachineName())
                            .ip(masterInfo.getIp())
                            .logName("中间件" + filename + "日志")
                            .logPath(getLogPath(null, masterInfo.getMachineId()))
                            .fileName(filename)
                            .clearTime("02:00")
                            .checkCycle("1d")
                            .clearTimeRange("7d")
                            .bakField("")
                            .enable(1)
                            .nextClearTime(nextTime.getTime())
                            .createTime(now)
                            .modifyTime(now)
                            .build());

                    if (!executeRes){
                        logger.error(">>>>>初始化加载日志管理内容插入数据库失败");
                    }
                }
                // Skips the per-server handling below, which does not apply to monitor entries.
                continue;

            } else {
                listServer=ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(key);
            }
            // A key with no matching servers is skipped rather than treated as an error.
            if (listServer == null) continue;

            Set<String> dirPathSet=scanLogInit.get(key).keySet();
            for(ServerInfo info:listServer){
                String webToolHome=info.getServerDir();
                // Servers without an install directory cannot yield a path, so they are skipped.
                if(StringUtils.isEmpty(webToolHome)) continue;

                // The log directory is the server directory plus the map's relative path, for
                // example "/opt/app" and "logs" give "/opt/app/logs"; a trailing slash on the
                // server directory avoids doubling the separator.
                for(String dirPath:dirPathSet){
                    String logPath="";
                    if (webToolHome.endsWith("/")) {
                        if(webToolHome.endsWith("weaver-im")){
                            logPath = webToolHome + "log";
                        }else {
                            logPath = webToolHome + dirPath;
                        }
                    } else {
                        if(webToolHome.endsWith("weaver-im")){
                            logPath = webToolHome + File.separator + "log";
                        }else {
                            logPath = webToolHome + File.separator + dirPath;
                        }
                    }
                    List<String> fileNameList = scanLogInit.get(key).get(dirPath);

                    //将数据写入服务器日志管理数据表中,注意判重,已重复则不进行插入
                    for(String filename:fileNameList){

                        // Blank file names in the constant lists are ignored.
                        if (null == filename || filename.length() <= 0) continue;
                        String logName = "";
                        // Performance logs live under "applog" rather than the mapped directory;
                        // logPath is declared outside this loop, so the new value also stays for
                        // later names in the same directory.
                        if("性能".equals(filename)){
                            logName = "性能日志";
                            if(webToolHome.endsWith("/")){
                                logPath = webToolHome + "applog";
                            }else {
                                logPath = webToolHome + "/applog";
                            }
                        }else{
                            logName = "中间件" + filename + "日志";
                            // Gateway servers write catalina logs to the server root, so the path
                            // is reduced to that directory with a trailing slash.
                            if("catalina".equals(filename) && (webToolHome.contains("weaver-gateway")||webToolHome.contains("weaver-open-gateway"))){
                                if(webToolHome.endsWith("/")){
                                    logPath = webToolHome;
                                }else {
                                    logPath = webToolHome + "/";
                                }
                            }
                        }


                        // Server-level rows are deduplicated by server id, path and name instead
                        // of by ip.
                        QueryWrapper<ServerLogManager> queryWrapper = new QueryWrapper();
                        String finalLogPath = logPath;
                        String finalLogName = logName;
                        queryWrapper.eq("server_id",info.getId()).and(serverLogManagerQueryWrapper -> {
                            serverLogManagerQueryWrapper.eq("log_path", finalLogPath);
                        }).and(serverLogManagerQueryWrapper -> {
                            serverLogManagerQueryWrapper.eq("log_name", finalLogName);
                        });
                        if(serverLogManagerMapper.exists(queryWrapper)) continue;

                        // Server logs are cleared daily at 02:00 and keep two days, shorter than
                        // the seven days used for monitor logs.
                        boolean executeRes = insertLogManager(buildServerLogManager(info, logName, logPath, filename,"02:00","1d"
                                ,"2d","", 1));


                        if (!executeRes){
                            logger.error(">>>>>初始化加载日志管理内容插入数据库失败");
                        }
                    }

                }


            }

        }
    }

    /**
     * An empty ip means this process itself; under Tomcat the path is the monitor directory plus
     * "logs", otherwise the middleware context decides, for the local monitor or for the agent's
     * machine id.
     */
    private String getLogPath(String ip,String machineId) {
        if (StringUtils.isEmpty(ip)){
            if (PlatformConfigHelper.isTomcat()) {
                return RuntimeUtil.getMonitorPath()+ File.separator+ "logs";
            }
            return MiddlewareContext.getMonitorLogPath();
        }
        if (PlatformConfigHelper.isTomcat()) {
            return (MachineInfoManager.getInstance().getMonitorDir(ip))+ File.separator+ "logs";
        }
        return MiddlewareContext.getRobotLogPath(machineId);
    }

    /**
     * Cache timestamp and contents for getDbUserNamesAsyn, shared by all callers because they are
     * static.
     */
    public static Long startFlag = 0L;
    public static Map<String,Set<String>> tempMap = new HashMap<>();
    /**
     * Builds a map from database "ip:port" to the set of usernames the microservices use, reading
     * each service's settings from Nacos.
     */
    public Map<String,Set<String>> getDbUserNamesAsyn(){
        Map<String,Set<String>> rs=new HashMap<>();
        System.out.println("getDbUserNames 总数>>>" +ServerInfoManager.getInstance(ActionType.OTHER).getServerNameKeyMap().keySet().size());
        // Cached results are reused for 300000 ms, five minutes; an empty result is never served
        // from cache, so a failed round is retried on the next call.
        if(System.currentTimeMillis()-startFlag<300000&&tempMap.size()>0){
            return tempMap;
        }
        List<String> serverNames=MicroServerManager.getInstance().queryAllMicroNames();
        for(String key:serverNames){
            long starttime = System.currentTimeMillis();
            try {
                // Each setting falls back from spring.datasource to weaver.datasource.master to
                // commondb.spring.datasource, and the first non-empty one wins.
                String serUsrName = NacosUtil.getSingleConfigByServerName(key,"spring.datasource.username");
                if(null==serUsrName || serUsrName.length()<1){
                    serUsrName = NacosUtil.getSingleConfigByServerName(key,"weaver.datasource.master.username");
                }
                if(null==serUsrName || serUsrName.length()<1){
                    serUsrName = NacosUtil.getSingleConfigByServerName(key,"commondb.spring.datasource.username");
                }

                String url = NacosUtil.getSingleConfigByServerName(key,"spring.datasource.url");
                if(null==url || url.length()<1){
                    url = NacosUtil.getSingleConfigByServerName(key,"weaver.datasource.master.url");
                }
                if(null==url||url.length()<1){
                    url = NacosUtil.getSingleConfigByServerName(key,"commondb.spring.datasource.url");
                }

                // Nacos can return the text "null", which is treated like a missing URL.
                if(null!=url&&url.length()>1 && !url.equals("null")){

                    // The type is guessed from the URL text and defaults to mysql when no other
                    // name appears, for example "jdbc:oracle:thin:@..." gives oracle.
                    String dbType = "mysql";
                    if (url.toLowerCase().contains("oracle")) {
                        dbType = "oracle";
                    } else if (url.toLowerCase().contains("sqlserver")) {
                        dbType = "sqlserver";
                    } else if (url.toLowerCase().contains("postgresql")) {
                        dbType = AppDbUtils.DB_TYPE_PG;
                    }
                    String ip = AppDbUtils.getDbIp(url, dbType);
                    String host = StringUtils.defaultIfEmpty(AppDbUtils.getDbDomainName(url, dbType), ip);
                    // SQL Server URLs carry the port in a different form, so they use a dedicated
                    // parser; the host falls back to the ip when no domain name is found.
                    int port = "sqlserver".equals(dbType) ? AppDbUtils.getDbPortForSqlServer(url, host) : AppDbUtils.getDbPort(url, host);
                    String serIpPOrt = ip + ":" + port;
                    Set<String> usernames = new HashSet<>();
                    // Services pointing at the same ip and port add to one username set instead of
                    // replacing it.
                    if (rs.containsKey(serIpPOrt)) {
                        usernames = rs.get(serIpPOrt);
                    }
                    if(serUsrName!=null){
                        usernames.add(serUsrName);
                    }
                    rs.put(serIpPOrt, usernames);
                }else{
                    logger.info("异常点，通过key:"+key+"获取不到nacos配置");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("getDbUserNames >>>" +key+">>>"+ (System.currentTimeMillis() - starttime));
        }
        // The cache is swapped for the fresh map and the timestamp restarted even when some
        // services failed.
        tempMap=rs;
        startFlag=System.currentTimeMillis();
        return rs;
    }

    /**
     * Copies server, machine and schedule fields into a new row with a random id, with its next
     * clear time computed from clearTime relative to now.
     */
    private ServerLogManager buildServerLogManager(ServerInfo serverInfo,String logName,String logPath
            ,String fileName,String clearTime,String checkCycle,String clearTimeRange,String BAKFIELD
            ,Integer enable){
        Date now = new Date();
        Calendar nextTime = countNextCalendar(clearTime, now);

        return new ServerLogManager(UUID.randomUUID().toString(),serverInfo.getId(),serverInfo.getServerName(),serverInfo.getServertype(),serverInfo.getMachineInfo().getId(),serverInfo.getMachineInfo().getMachineName(),serverInfo.getMachineInfo().getIp()
                ,logName,logPath,fileName,clearTime,checkCycle,clearTimeRange,nextTime.getTime(),BAKFIELD,enable,now,now );
    }

    /**
     * Looks up the machine by the bean's ip, so an ip unknown to MachineInfoManager leaves
     * machineInfo null.
     */
    private ServerLogManager buildServerLogManager(LogManagermentBean logManagermentBean){
        Date now = new Date();
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(logManagermentBean.getIp());
        Calendar nextTime = countNextCalendar(logManagermentBean.getClearTime(), now);
        return new ServerLogManager("custom-data",machineInfo.getId(),machineInfo.getMachineName(),machineInfo.getIp()
                ,logManagermentBean.getLogName(),logManagermentBean.getLogPath(),logManagermentBean.getFileName(),logManagermentBean.getClearTime(),logManagermentBean.getCheckCycle(),logManagermentBean.getClearTimeRange(),nextTime.getTime(), 1,now,now );
    }

    /**
     * Next occurrence of clearTime ("HH:mm") after now: 14:30 with "02:00" gives tomorrow 02:00,
     * 01:10 gives today 02:00, and an exact minute match moves to tomorrow. Text without a colon
     * or with non-digits throws.
     */
    private Calendar countNextCalendar(String clearTime,Date now){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        int H = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        int nextH = Integer.parseInt(clearTime.split(":")[0]);
        int nextm = Integer.parseInt(clearTime.split(":")[1]);
        if (nextH < H) {
            calendar.add(Calendar.DATE, 1);
        }
        if (nextH == H && nextm <= m) {
            calendar.add(Calendar.DATE, 1);
        }

        // Year, month and day are read after the optional one-day shift, so month and year
        // rollover are handled by Calendar.
        int h = calendar.get(Calendar.YEAR);
        int M = calendar.get(Calendar.MONTH); // 月份从0开始
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        int s = calendar.get(Calendar.SECOND);
        Calendar nextTime = Calendar.getInstance();
        // Seconds are copied from now, so the result is not aligned to a whole minute.
        nextTime.set(h, M, d, nextH, nextm, s);

        return nextTime;
    }


    /**
     * Inserts each custom entry directly, with no duplicate check unlike scanWebToolHome.
     */
    private void scanDefineSelfBeanLogManage(){

        List<LogManagermentBean> listScan=getBeanList();
        for(LogManagermentBean bean:listScan){
            insertLogManager(buildServerLogManager(bean));
        }
    }

    /**
     * Maps each server's machine ip to whether that machine is the master monitor; servers without
     * an ip are skipped and a repeated ip keeps the last value. Callers use it to choose between
     * local file access and an agent call.
     */
    private static Map<String,Boolean> getIpMap(){
        List<ServerInfo> serverInfoList=ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        Map<String,Boolean> ipMap=new HashMap<>();
        if(null!=serverInfoList && serverInfoList.size()>0){
            for(ServerInfo serverInfo:serverInfoList){
                String Ip=serverInfo.getMachineInfo().getIp();
                if(null!=Ip && Ip.length()>0){
                    ipMap.put(Ip,MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId()));
                }
            }
        }
        return ipMap;
    }

    private static List<LogManagermentBean> getBeanList(){
        List<LogManagermentBean> listBean=new ArrayList<>();

        return listBean;
    }

    /**
     * True when at least one row was inserted.
     */
    private static boolean insertLogManager(ServerLogManager serverLogManager){

        int respon = serverLogManagerMapper.insert(serverLogManager);

        return respon > 0;
    }

    /**
     * Pages the schedule table with optional filters; "page" and "rows" must be Integers, and the
     * name and path filters are substring matches.
     */
    public IPage<ServerLogManager> getAllLogManagerMsg(Map<String,Object> req){
        Integer page = (Integer) req.get("page");
        Integer rows = (Integer) req.get("rows");

        List<Map<String,Object>> listResult =new ArrayList<>();
        QueryWrapper<ServerLogManager> queryWrapper = new QueryWrapper();
        // 检查是否存在 "enable" 字段，并添加查询条件
        if (req.get("enable") != null) {
            // The value must be an Integer; another type throws ClassCastException.
            Integer enable = (Integer) req.get("enable");
            queryWrapper.eq("enable", enable);
        }

        // 检查是否存在 "serverName" 字段，并添加模糊查询条件
        if (req.get("serverName") != null) {
            String serverName = (String) req.get("serverName");
            queryWrapper.and(wrapper -> wrapper.like("server_name", serverName));
        }

        // 检查是否存在 "logName" 字段，并添加模糊查询条件
        if (req.get("logName") != null) {
            String logName = (String) req.get("logName");
            queryWrapper.and(wrapper -> wrapper.like("log_name", logName));
        }

        // 检查是否存在 "logPath" 字段，并添加模糊查询条件
        if (req.get("logPath") != null) {
            String logPath = (String) req.get("logPath");
            queryWrapper.and(wrapper -> wrapper.like("log_path", logPath));
        }


        // Page numbering starts at 1, as MyBatis-Plus expects.
        Page<ServerLogManager> serverLogManagerPage = new Page<>(page,rows);
        IPage<ServerLogManager> daoRs = serverLogManagerMapper.selectPage(serverLogManagerPage,queryWrapper);

        return daoRs;
    }

    /**
     * Clears every schedule row, rebuilds them synchronously, then applies the given clear time
     * and retention to all rebuilt rows, re-enabled and checked daily.
     */
    public Boolean updateAllLogManagerMsg(String clearTime,String clearTimeRange){
        serverLogManagerMapper.delete(null);
        // Runs on the caller's thread, unlike the startup scan, so the rows exist before the page
        // query below.
        getInstance().initServiceMsg();
        Map<String,Object> req = new HashMap<>();
        Integer page = 1;
        Integer rows = 1000;

        List<Map<String,Object>> listResult =new ArrayList<>();
        QueryWrapper<ServerLogManager> queryWrapper = new QueryWrapper();
        // 检查是否存在 "enable" 字段，并添加查询条件
        if (req.get("enable") != null) {
            Integer enable = (Integer) req.get("enable");
            queryWrapper.eq("enable", enable);
        }

        // 检查是否存在 "serverName" 字段，并添加模糊查询条件
        if (req.get("serverName") != null) {
            String serverName = (String) req.get("serverName");
            queryWrapper.and(wrapper -> wrapper.like("server_name", serverName));
        }

        // 检查是否存在 "logName" 字段，并添加模糊查询条件
        if (req.get("logName") != null) {
            String logName = (String) req.get("logName");
            queryWrapper.and(wrapper -> wrapper.like("log_name", logName));
        }

        // 检查是否存在 "logPath" 字段，并添加模糊查询条件
        if (req.get("logPath") != null) {
            String logPath = (String) req.get("logPath");
            queryWrapper.and(wrapper -> wrapper.like("log_path", logPath));
        }


        Page<ServerLogManager> serverLogManagerPage = new Page<>(page,rows);
        IPage<ServerLogManager> daoRs = serverLogManagerMapper.selectPage(serverLogManagerPage,queryWrapper);

        // Each row gets two updates by id: one to re-enable it and one to set the schedule and
        // next clear time.
        for (ServerLogManager record : daoRs.getRecords()) {
            String id = record.getId();
            Integer enable = 1;
            ServerLogManager serverLogManager = new ServerLogManager();
            serverLogManager.setId(id);
            serverLogManager.setEnable(enable);
            serverLogManagerMapper.updateById(serverLogManager);

            ServerLogManager serverLogManager2 = new ServerLogManager();
            serverLogManager2.setCheckCycle("1d");
            serverLogManager2.setClearTime(clearTime);
            serverLogManager2.setClearTimeRange(clearTimeRange);
            serverLogManager2.setId(record.getId());

            Date now = new Date();
            // Next clear time is today at the set hour and minute, moved to tomorrow if that
            // minute has passed: set 02:00 at 10:15 gives tomorrow 02:00, set 23:00 gives today
            // 23:00.
            Calendar setCalendar = TimeUtil.getCalendar(serverLogManager2.getClearTime(), "HH:mm");
            int sethour = setCalendar.get(Calendar.HOUR_OF_DAY);
            int setminute = setCalendar.get(Calendar.MINUTE);

            Calendar nowCalendar = Calendar.getInstance();
            int nowhour = nowCalendar.get(Calendar.HOUR_OF_DAY);
            int nowminute = nowCalendar.get(Calendar.MINUTE);
            Calendar netClearCalendar = Calendar.getInstance();
            netClearCalendar.set(Calendar.HOUR_OF_DAY, sethour);
            netClearCalendar.set(Calendar.MINUTE, setminute);


            if ((sethour == nowhour && setminute <= nowminute) || sethour < nowhour) {
                netClearCalendar.add(Calendar.DATE, 1);
            }

            serverLogManager2.setNextClearTime(netClearCalendar.getTime());
            serverLogManagerMapper.updateById(serverLogManager2);
        }

        return true;
    }

    private Map<String,Object> buildRsMap(Integer id,String serverName,String logName,String logPath,String checkCycle,String clearTimeRange,Integer enable){
        Map<String,Object> rs=new HashMap<>();
        rs.put("id",id);
        rs.put("serverName",serverName);
        rs.put("logName",logName);
        rs.put("logPath",logPath);
        rs.put("checkCycle",checkCycle);
        rs.put("clearTimeRange",clearTimeRange);
        rs.put("enable",enable);
        return rs;
    }

    /**
     * Needs a String id and an Integer enable; a missing one returns false without touching the
     * database.
     */
    public boolean updateEnable(Map<String,Object> req){
        String id = (String) req.get("id");
        Integer enable = (Integer) req.get("enable");
        if(null == enable || null == id){
            return false;
        }

        ServerLogManager serverLogManager = new ServerLogManager();
        serverLogManager.setId(id);
        serverLogManager.setEnable(enable);
        return serverLogManagerMapper.updateById(serverLogManager) > 0;
    }

    /**
     * Converts the request map into an entity through a JSON round trip, recomputes the next clear
     * time from its clearTime and updates by id; clearTime must be present in HH:mm form.
     */
    public boolean editLogManageInfo(Map<String,Object> requestBody){
        ServerLogManager serverLogManager = JSON.parseObject(JSON.toJSONString(requestBody),ServerLogManager.class);
        Date now = new Date();
        Calendar setCalendar = TimeUtil.getCalendar(serverLogManager.getClearTime(), "HH:mm");
        int sethour = setCalendar.get(Calendar.HOUR_OF_DAY);
        int setminute = setCalendar.get(Calendar.MINUTE);

        Calendar nowCalendar = Calendar.getInstance();
        int nowhour = nowCalendar.get(Calendar.HOUR_OF_DAY);
        int nowminute = nowCalendar.get(Calendar.MINUTE);
        // Seconds and milliseconds stay those of the current moment, since only hour and minute
        // are set.
        Calendar netClearCalendar = Calendar.getInstance();
        netClearCalendar.set(Calendar.HOUR_OF_DAY, sethour);
        netClearCalendar.set(Calendar.MINUTE, setminute);

        if ((sethour == nowhour && setminute <= nowminute) || sethour < nowhour) {
            netClearCalendar.add(Calendar.DATE, 1);
        }

        serverLogManager.setNextClearTime(netClearCalendar.getTime());
        return serverLogManagerMapper.updateById(serverLogManager) > 0;
    }

    public Object getLogManagerByCon(Map<String,Object> req){

        List<Map<String,String>> listResult = new ArrayList<>();

        return listResult;
    }

    /**
     * 获取Server——Manager-LOG 表中的属性
     * @param ID
     * @return
     */
    private String getLogManagerFileById(String ID){
        // Reads the file-name filter stored for a schedule row so that listing can be narrowed to
        // matching files.
        String sql = " select FILE_NAME from  SERVER_MANAGER_LOG where ID=? ";

        List<Map<String, Object>> list = null;
        try {
            list = jdbcTemplate.queryForList(sql, ID);
        } catch (Exception e) {
            logger.error(">>>>>-根据ID查询日志管理功能表记录异常,表名为SERVER_MANAGER_LOG,异常信息>>>："+e.getMessage()+"////查询语句为："+sql);
            return null;
        }

        // Returns the first non-empty name; a null column becomes the text "null" through
        // concatenation, which is why that text is rejected.
        if(null != list && list.size()>0 && null!= list.get(0)){
            for(Map<String, Object> map:list){
                String fileName=map.get("FILE_NAME") + "";
                if(null != fileName && fileName.length() >0 && !fileName.contains("null")){
                    return fileName;
                }
            }
        }
        return null;

    }

    //request.getParameter("logPath")  serverIp   logId  desc
    public Object getLogFiles(Map<String,Object> req){

        // Concatenation turns a missing key into "null", so the checks below look for that text
        // instead of null.
        String serverIp = req.get("serverIp")+"";
        String logId = req.get("logId")+"";
        String logPath = req.get("logPath")+ "";

        String descType = req.get("desc") + "";

        Map<String,Object> result = new HashMap<>();

        if(null==serverIp || serverIp.length()<1 || serverIp.contains("null")){
            return result;
        }

        if(null==logPath || logPath.length()<1 || logPath.contains("null")){
            return result;
        }
        if(null==logId || logId.length()<1 || logId.contains("null")){
            return result;
        }
        // The stored name can be null, in which case every file in the directory is listed.
        String fileName = getLogManagerFileById(logId);

        serverIp=serverIp.trim();
        // Only ips belonging to known servers are served; others get an empty result.
        Map<String, Boolean> ipMap=getIpMap();
        if(!ipMap.containsKey(serverIp)){
            return result;
        }

        Boolean isLocal=ipMap.get(serverIp);

        // A master machine is read directly from disk; any other machine is reached through its
        // agent.
        if(isLocal){
            List<Map<String,Object>> list = getLocalLogsByCon(logPath,fileName);
            if(null != list && list.size()>0) {
                // "1" sorts by name ascending, "2" by name descending, "3" by size ascending, "4"
                // by size descending; any other value keeps directory order.
                if ("1".equals(descType)) {
                    list.sort((o1, o2) -> {
                        int i = (o1.get("fileName") + "").compareTo(o2.get("fileName") + "");
                        return i;
                    });
                } else if ("2".equals(descType)) {
                    list.sort((o1, o2) -> {
                        int i = (o2.get("fileName") + "").compareTo(o1.get("fileName") + "");
                        return i;
                    });

                } else if ("3".equals(descType)) {
                    list.sort((o1, o2) -> {
                        int i = Integer.parseInt(o1.get("fileCount") + "")-Integer.parseInt(o2.get("fileCount") + "");
                        return i;
                    });

                } else if ("4".equals(descType)) {
                    list.sort((o1, o2) -> {
                        int i = Integer.parseInt(o2.get("fileCount") + "")-Integer.parseInt(o1.get("fileCount") + "");
                        return i;
                    });

                }
                try {
                    // start and end bound the slice, with end clipped to the list size: 25 files
                    // with start 20 and end 40 give entries 20 to 24. Bad values are logged and
                    // "data" is left out, while recordsTotal is still set.
                    int start = Integer.parseInt(req.get("start") + "");
                    int end = Integer.parseInt(req.get("end") + "") ;
                    end = end > list.size() ? list.size() : end;

                    result.put("data", list.subList(start,end));
                }catch (Exception e){
                    logger.info("获取文件出错！"+e);
                }
                result.put("recordsTotal", list.size());
            }

        }else {


            // The agent gets the stored file-name filter along with the original request and
            // applies the listing itself.
            req.put("fileName", fileName);
            //调用对端服务器内容
            String respon = HttpClient.doPostSecurityByIp("LOGS",serverIp, req, 6000000, 60000);
            Map<String, Object> resmap = null;
            try {
                resmap = JsonUtil.toObjectMap(respon);
            } catch (IOException e) {
                logger.error(">>>>无法执行JsonUtil.toObjectMap(respon),异常栈信息为：" + e.getMessage());
                return result;
            }
            // Only the agent reply's "data" part is returned, so local and remote callers get the
            // same shape.
            return (Map<String,Object>)resmap.get("data");
        }
        return result;
    }

    /**
     * Deletes one or more files from a registered log directory, locally on the master or through
     * the agent, and reports status "1" or "0" with a message.
     */
    public Object delLogFiles(Map<String,Object> req){
        String serverIp = req.get("serverIp")+"";
        String logPath = req.get("logPath")+"";
        String fileName = req.get("fileName")+"";
        Map<String,String> result = new HashMap<>();

        if(null==serverIp || serverIp.length()<1 || serverIp.contains("null")){
            result.put("status","0");
            result.put("message","删除失败，serverIP字段值传入异常");
            return result;
        }
        if(null==logPath || logPath.length()<1 || logPath.contains("null")){
            result.put("status","0");
            result.put("message","删除失败，logPath字段值传入异常");
            return result;
        }
        if(null==fileName || fileName.length()<1 || fileName.contains("null")){
            result.put("status","0");
            result.put("message","删除失败，fileName字段值传入异常");
            return result;
        }
        serverIp=serverIp.trim();
        Map<String, Boolean> ipMap=getIpMap();
        if(!ipMap.containsKey(serverIp)){

            result.put("status","0");
            result.put("message","删除失败,"+serverIp+",不存在");
            return result;
        }
        // The directory must be registered for this exact ip in the schedule table, which limits
        // deletions to managed log paths.
        if(!serverLogManagerMapper.exists(new QueryWrapper<ServerLogManager>().eq("ip",serverIp).eq("log_path",logPath))){
            result.put("status","0");
            result.put("message","删除失败,"+logPath+",不是该服务器已登记的日志目录");
            return result;
        }

        Boolean isLocal=ipMap.get(serverIp);

        List<String> listFileName = new ArrayList<>();
        // Several names can be given comma-separated; pieces shorter than two characters are
        // dropped.
        if(fileName.contains(",")){
            String[] fileNames = fileName.split(",");
            for(String name:fileNames){
                if(null!=name && name.length()>1){
                    listFileName.add(name);
                }
            }
        }else{
            listFileName.add(fileName);
        }

        if(isLocal){
            for(String fileNamePrefix:listFileName){
                String absFilePath = logPath + File.separator + fileNamePrefix;
                File file = new File(absFilePath);
                // Names such as "../x" that resolve outside logPath are logged and skipped.
                if(!isInsideDirectory(new File(logPath), file)) {
                    logger.error("------------删除文件时，文件不在日志目录内，服务器信息为："+serverIp+"/////路径信息为:"+absFilePath);
                    continue;
                }
                if(!file.exists()) {
                    logger.error("------------删除文件时，文件找不到，服务器信息为："+serverIp+"/////路径信息为:"+absFilePath);
                    continue;
                }
                logger.info("--------日志管理delete删除文件:" + absFilePath);
                // Missing files are skipped as well; once the loop ends the reply is status "1".
                file.delete();
            }
            result.put("status","1");
            result.put("message","删除成功");
            return result;

        }else {

            // The agent receives the full name list with type "delete" and does its own deletion;
            // its reply is passed back unchanged.
            req.put("fileName", fileName);
            req.put("type", "delete");
            //调用对端服务器内容
            String respon = HttpClient.doPostSecurityByIp("LOGS",serverIp, req, 6000000, 60000);
            Map<String, Object> resmap = null;
            try {
                resmap = JsonUtil.toObjectMap(respon);
                return resmap;
            } catch (IOException e) {
                logger.error(">>>>无法执行JsonUtil.toObjectMap(respon),异常栈信息为：" + e.getMessage());
                return result;
            }
        }

    }


    /**
     * Resolves both paths canonically, removing ".." and links, then tests a prefix that ends with
     * a separator, so "/logs2/a" is not inside "/logs". An I/O error gives false.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns name and size in bytes ("fileCount") for regular files in logPath whose name
     * contains fileName, or all files when fileName is empty; null means the path does not exist.
     */
    public List<Map<String,Object>> getLocalLogsByCon(String logPath,String fileName) {

        File file = new File(logPath);
        if(!file.exists()){

            logger.error(">>>>>当前主节点服务器上不存在该路径："+logPath);
            return null;
        }
        // Subdirectories are listed too but filtered out below, since only regular files are
        // collected.
        File[] files = file.listFiles();
        List<Map<String,Object>> list = new ArrayList<>();
        if(files.length<1){
            return list;
        }

        boolean allFile = false;
        if(null == fileName || fileName.length()<1){
            allFile = true;
        }

        for(int i = 0;i<files.length;i++){
            if(files[i].isFile()){
                if(allFile){
                    Map<String,Object> map = new HashMap<>();
                    map.put("fileName",files[i].getName());
                    map.put("fileCount",files[i].length());
                    list.add(map);
                }else {
                    if(files[i].getName().contains(fileName)){
                        Map<String,Object> map = new HashMap<>();
                        map.put("fileName",files[i].getName());
                        map.put("fileCount",files[i].length());
                        list.add(map);
                    }
                }

            }
        }
        return list;
    }

    /**
     * Static fields initialize in textual order; this one is read only when a method runs, after
     * class loading has finished.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Loads the holder on first call, which builds the instance and starts its delayed scan
     * thread.
     */
    public static LogManagementService getInstance() {
        return LogManagementServiceHolder.LOG_MANAGEMENT_SERVICE;
    }

    /**
     * Updates the timer, retention and next check for one server; the next check is now plus
     * clearTime days in milliseconds, so "3" adds 259,200,000 ms. clearTime and ID must be
     * numeric.
     */
    public Object setDiskInfo(Map<String,Object> requestBody) {

        String isTimmer = requestBody.get("isTimmer")+"";
        String clearTime = requestBody.get("clearTime")+"";
        String logNum = requestBody.get("logNum")+"";
        String clearLog = requestBody.get("clearLog")+"";
        int serverId = Integer.parseInt(requestBody.get("ID")+"");
        long nextCheck = Long.parseLong(clearTime)*24*1000*60*60+System.currentTimeMillis();
        String sql = "update logManagerInfo set isTimmer = ?, clearTime = ?, logNum = ?, clearLog = ?, nextCheck = ? where serverId = ?";
        int i = jdbcTemplate.update(sql, new Object[]{isTimmer, clearTime, logNum, clearLog, nextCheck, serverId});
        // No matching row means the server has no record yet, so one is created and the same
        // update runs again; 1 is returned either way.
        if(i==0){
            new MonitorAgentService().saveLogmanageById(serverId);
            jdbcTemplate.update(sql, new Object[]{isTimmer, clearTime, logNum, clearLog, nextCheck, serverId});
        }
        return 1;
    }
}
