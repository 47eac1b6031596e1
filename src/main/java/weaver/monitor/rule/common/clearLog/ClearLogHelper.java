/*
 * Removes or truncates old log files for configured services, either directly on the master
 * monitor's file system or by posting a clear request to the agent on another machine. doClearLog
 * wraps doClear; for the elasticsearch entry of type E10_ELK it also runs the index-cleanup shell
 * script, with credentials from NacosUtil configuration when available. clearServerLog drives
 * doClearLog for every configured log of one machine, with warringClear set. A cutoff timestamp
 * from parseTimeDiff decides age: most files are compared in milliseconds, and dated folders by
 * calendar day. Kafka log clearing is throttled by static compare-and-set windows shared across
 * threads, and container-branch deletes are bounded by a 60-second wait.
 */
package weaver.monitor.rule.common.clearLog;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.cluster.StaticStringQueue;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.log.ServerLogManager;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.mapper.ServerLogManagerMapper;
import weaver.monitor.rule.common.operationLog.api.OperationLogUtil;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.KafkaUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

/**
 * <p>清理日志功能 辅助类</p>
 */
public class ClearLogHelper {

    private static final Logger logger = Logger.getLogger(ClearLogHelper.class);
    /**
     * Longest time, 60,000 ms (60 s), that deleteWithTimeout and deleteFolderWithTimeout wait for
     * one delete before giving up and reporting false.
     */
    private static final long DELETE_TIMEOUT_MS = 60_000L;
    /**
     * Minimum gap between two Kafka log clears on the master: 6 × 60 × 60 × 1000 = 21,600,000 ms,
     * which is six hours, enforced by tryAcquireKafkaClearWindow.
     */
    private static final long KAFKA_CLEAR_INTERVAL_MS = 6 * 60 * 60 * 1000L;
    /**
     * The same six-hour gap, applied separately to each server id by tryAcquireKafkaRestartWindow.
     */
    private static final long KAFKA_RESTART_INTERVAL_MS = 6 * 60 * 60 * 1000L;
    /**
     * Epoch milliseconds of the last granted Kafka clear window, shared by all threads; the
     * initial 0 lets the first call through because now − 0 exceeds the interval.
     */
    private static final AtomicLong LAST_KAFKA_CLEAR_TIME = new AtomicLong(0L);
    /**
     * One last-restart timestamp per server id; computeIfAbsent creates each entry at 0, so a
     * server's first request is granted.
     */
    private static final Map<String, AtomicLong> LAST_KAFKA_RESTART_TIME_BY_SERVER = new ConcurrentHashMap<>();
    /**
     * Source of the master node's MonitorInfo, whose monitor directory anchors the script paths
     * and the extra logs directory cleared in doClear.
     */
    private static MonitorAgentService server = new MonitorAgentService();
    /**
     * Looked up once from the Spring context during class initialisation, as are the other static
     * beans here; used to find the elasticsearch server's ip:port.
     */
    private static ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);
    /**
     * Root of downloaded application data, ending in a separator; with dockerEnv=1 the performance
     * data path becomes downloadPath + serverName + /applog.
     */
    private static String downloadPath = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator;

    /**
     * Loads the ServerLogManager rows configured for a machine in clearServerLog.
     */
    private static ServerLogManagerMapper serverLogManagerMapper = SpringContextUtil.getBean(ServerLogManagerMapper.class);

    /**
     * Temporary-file directory that doClearLog removes entirely, the directory itself included,
     * whenever StaticStringQueue.start is false.
     */
    private static String fileTmp = RuntimeUtil.getWebAppRootPath() + File.separator + "tempFile" + File.separator;

    private static Executor taskExecutor = SpringContextUtil.getBean("taskExecutor", Executor.class);

    /**
     * 清理指定服务的日志，es 服务还会执行清理索引的脚本
     * @return 清理结果
     */
    public static boolean doClearLog(ServerLogManager serverLogManager,String machineId,
                                     String clearTimeRange,String fileName,
                                     String logPath, Long timeDiff, Boolean warringClear){
        // clearStatus starts true and only doClear's return value replaces it, so an exception
        // inside doClear is printed and the method still reports true. The elasticsearch script
        // outcome below is only logged and never changes the result.
        boolean clearStatus=true;
        try {
            clearStatus=doClear(timeDiff, machineId, fileName, logPath, serverLogManager.getServerName(), warringClear, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //若为es，还要执行清理es的命令
        if("elasticsearch".equals(serverLogManager.getServerName())&&"E10_ELK".equals(serverLogManager.getServerType())){
            logger.info("开始定时清理es ");
            LogUtil.writeLog("ClearMonitorLog","","开始定时清理es");
            // Rows for the configured server id; only the first entry's ip:port is used in the
            // script URL.
            List<ServerInfo> serverInfoList = serverInfoMapper.getServerInfosByID(serverLogManager.getServerId());
            // Both stay null unless every credential condition below holds; userName == null later
            // selects the command form without --user.
            String userName = null,password = null;
            if (!CollectionUtils.isEmpty(serverInfoList)){
                logger.info(" 定时清理es 获取到es服务器信息"+JSONObject.toJSONString(serverInfoList));
                LogUtil.writeLog("ClearMonitorLog","", " 定时清理es 获取到es服务器信息" + JSONObject.toJSONString(serverInfoList));
                //判断是否启用身份校验 获取配置
                Map<String,Object> config = null;
                try {
                    // A failed config fetch is printed and leaves config null, which falls back to
                    // the unauthenticated command.
                    config = NacosUtil.getAllConfigByDataId("weaver-architecture-service.properties");
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Credentials need a non-empty config map, at least one row from
                // AroundServerManager.queryByType("elasticsearch"), and non-blank values for both
                // keys; if any of these is missing, userName stays null.
                if(config!=null&&config.size()>0){
                    List<Map<String,Object>> esList = AroundServerManager.getInstance().queryByType("elasticsearch");
                    // 存在 elasticsearch 周边服务时读取账号密码
                    if(esList.size()>0) {
                        String esUserName = (String) config.get("weaver.architecture.es.server.username");
                        String esPassword = (String) config.get("weaver.architecture.es.server.password");
                        if (StringUtils.isNotBlank(esUserName) && StringUtils.isNotBlank(esPassword)) {
                            userName = esUserName;
                            password = esPassword;
                        }
                    }
                }
                //告警触发按 1 天清理，否则按配置的时间范围清理
                if (warringClear) {
                    // The log lines show the user name but replace the password with asterisks. In
                    // warning mode the retention argument is fixed at 1, whatever clearTimeRange
                    // says.
                    LogUtil.writeLog("ClearMonitorLog","","定时清理es " +
                            "脚本  bash  app/cmd/clear_index_fores.sh http://" + serverInfoList.get(0).getIpPortServer()+" 1 "+" --user "+userName+":"+"******"+" '");
                    logger.info("定时清理es " +
                            "脚本  bash  app/cmd/clear_index_fores.sh http://" + serverInfoList.get(0).getIpPortServer()+" 1 "+" --user "+userName+":"+"******"+" '");
                    MonitorInfo masterInfo = server.getMasterInfo();
                    String result = null;
                    // Without credentials, doLinuxShell runs the script by its relative path with
                    // the master's monitor directory as the working directory and 60000 as an
                    // argument. With credentials, the absolute command line is built as one
                    // string, and each dynamic part is wrapped by shellQuote to keep it a single
                    // shell word.
                    if (userName == null){
                        result = UtilShell.getInstance().doLinuxShell(Arrays.asList("bash", "app/cmd/clear_index_fores.sh", "http://" + serverInfoList.get(0).getIpPortServer() , " 1 "),
                                new File(masterInfo.getMonitorDir()),"",60000,"");
                    }else {
                        result = UtilShell.getInstance().doLinuxShellAddNByJava(" bash  " + shellQuote(masterInfo.getMonitorDir() + "/app/cmd/clear_index_fores.sh") + " " + shellQuote("http://" + serverInfoList.get(0).getIpPortServer()) + " 1 " + shellQuote("--user " + userName + ":" + password), 0, null, null);
                    }
                    LogUtil.writeLog("ClearMonitorLog","", "定时清理es " +
                            "脚本result"+ result);
                    logger.info("定时清理es " +
                            "脚本result"+ result);
                }else{
                    // The retention argument is clearTimeRange minus its last character, for
                    // example "7d" → "7". clearTimeRange must therefore be non-null and non-empty
                    // here. The unit letter is dropped rather than converted, so "12h" passes 12.
                    LogUtil.writeLog("ClearMonitorLog","","定时清理es " +
                            "脚本  bash  app/cmd/clear_index_fores.sh http://" + serverInfoList.get(0).getIpPortServer()+" "+clearTimeRange.substring(0,clearTimeRange.length()-1)+"' --user "+userName+":"+"******"+" '");
                    logger.info("定时清理es " +
                            "脚本  bash  app/cmd/clear_index_fores.sh http://" + serverInfoList.get(0).getIpPortServer()+" "+clearTimeRange.substring(0,clearTimeRange.length()-1)+"' --user "+userName+":"+"******"+" '");
                    MonitorInfo masterInfo = server.getMasterInfo();
                    String result = null;
                    if (userName == null){
                        result = UtilShell.getInstance().doLinuxShell(Arrays.asList("bash", "app/cmd/clear_index_fores.sh", "http://" + serverInfoList.get(0).getIpPortServer() , " " + clearTimeRange.substring(0,clearTimeRange.length()-1)),
                                new File(masterInfo.getMonitorDir()),"",60000,"");
                    }else {
                        result = UtilShell.getInstance().doLinuxShellAddNByJava(" bash  " + shellQuote(masterInfo.getMonitorDir() + "/app/cmd/clear_index_fores.sh") + " " + shellQuote("http://" + serverInfoList.get(0).getIpPortServer()) + " " + shellQuote(clearTimeRange.substring(0,clearTimeRange.length()-1)) + " " + shellQuote("--user " + userName + ":" + password), 0, null, null);
                    }
                    LogUtil.writeLog("ClearMonitorLog","", "定时清理es " +
                            "脚本result"+ result);
                    logger.info("定时清理es " +
                            "脚本result"+ result);
                }

            }else {
                LogUtil.writeLog("ClearMonitorLog","", " 定时清理es 未获取到es服务器信息");
                logger.info(" 定时清理es 未获取到es服务器信息");
            }

        }

        //StaticStringQueue 未启动时删除临时文件目录
        if(!StaticStringQueue.start){
            deleteFolder(new File(fileTmp));
        }
        return clearStatus;
    }

    /**
     * 磁盘空间告警触发，清理指定机器上配置的日志
     */
    public static void clearServerLog(String ip){
        LogUtil.writeLog("clearLog", "", "开始清理日志");
        // If the IP lookup returns null, getId throws before any row is loaded; otherwise a
        // MyBatis-Plus lambda equality query on the machine id selects all of that machine's log
        // rows.
        MachineInfo machineInfo =  MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        List<ServerLogManager> serverLogManagers=
                serverLogManagerMapper.selectList(new LambdaQueryWrapper<ServerLogManager>().eq(ServerLogManager::getMachineId,machineInfo.getId()));
        for (ServerLogManager serverLogManager:serverLogManagers){
            // Each row has its own try/catch, so a failing configuration is logged and the loop
            // continues with the next row.
            try {
                Long now = System.currentTimeMillis();
                // The cutoff is now minus the row's range; for example "3d" gives now −
                // 259,200,000 ms. An unrecognised unit yields null, which makes doClear's date
                // formatting throw; doClearLog's catch absorbs that.
                Long timeDiff = ClearLogHelper.parseTimeDiff(serverLogManager.getClearTimeRange(),now,false);
                logger.info("clear磁盘空间告警自动触发清理日志，ip:"+machineInfo.getIp()+"，路径："+serverLogManager.getLogPath()+"，日志："+serverLogManager.getFileName());
                LogUtil.writeLog("ClearMonitorLog", "", "clear磁盘空间告警自动触发清理日志");
                // warringClear is always true here, so elasticsearch gets the fixed argument 1 and
                // the master filter takes every .log name regardless of age. The operation log
                // entry below is written even when doClearLog returns false.
                doClearLog(serverLogManager, machineInfo.getId(), serverLogManager.getClearTimeRange(), serverLogManager.getFileName(), serverLogManager.getLogPath(), timeDiff, true);
                String msg = "磁盘空间告警自动触发清理日志，ip:" + machineInfo.getIp() + "，路径：" + serverLogManager.getLogPath() + "，日志：" + serverLogManager.getFileName();
                OperationLog ol = new OperationLog("system_operation", machineInfo.getIp(), "autoClearLog", "告警触发清理日志", msg, "system");
                OperationLogUtil.getInstance().addLog(ol);
            }catch (Exception e){
                e.printStackTrace();
                LogUtil.writeLog("clearLog", "", "日志清理报错");
            }
        }
    }


    /**
     * Clears one log configuration and returns whether anything was processed. status marks the
     * outer call: when it is true, the platform is not Tomcat and serverName is 运维平台主节点日志, the
     * method first recurses with status false on the master monitor's logs directory and ignores
     * that result; in container mode it also prunes the configured log tree. The path guard, the
     * master-or-agent split and the per-path branches follow. Agent calls never return true.
     */
    private static boolean doClear(Long timeDiff, String machineId,String fileName,String logPath, String serverName, Boolean warringClear, Boolean status){
        // 非 Tomcat 部署时，同时清理主节点 monitor 目录下的 logs
        if(!PlatformConfigHelper.isTomcat()){
            // status false on the recursive call stops it from recursing again and from repeating
            // the container pruning below.
            if("运维平台主节点日志".equals(serverName)&& status){
                // 获取主节点的目录信息
                MonitorInfo masterInfo = server.getMasterInfo();
                String monitorDir = masterInfo.getMonitorDir();
                doClear(timeDiff,machineId, fileName,monitorDir+"/logs",serverName, warringClear,false);
            }
        }
        // Calendar-day form of the cutoff in the system zone; SimpleDateFormat formats the Long as
        // epoch milliseconds. The day-based checks below keep anything from the cutoff day itself:
        // with a cutoff on day 10, a file from day 9 is removed and one from day 10 stays.
        LocalDate timeDiffLocalDate = LocalDate.parse(new SimpleDateFormat("yyyy-MM-dd").format(timeDiff), DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        // 容器部署时清理主节点的日志目录
        if("运维平台主节点日志".equals(serverName)&& status && (ContainerUtil.isContainerEm() || ContainerUtil.isContainerDeploy())){
            // 日志目录取配置 logPath，默认：/nfs/data/logs
            String logPath1 = SystemSetting.getProperty("logPath");
            if(StringUtils.isEmpty(logPath1)){
                logPath1 = "/nfs/data/logs";
            }
            File directory = new File(logPath1);
            if(directory.exists()&&directory.isDirectory()){
                File[] files = directory.listFiles();
                if (files!=null){
                    Arrays.stream(files).forEach(front -> {
                        // 开始清理文件
                        File[] listFiles = front.listFiles();
                        if(listFiles!=null){
                            Arrays.stream(listFiles).forEach(time -> {
                                File[] logs = time.listFiles();
                                // An empty second-level entry is deleted instead, and so is one
                                // whose listing is null; that includes a plain file at that level,
                                // because File.listFiles returns null for non-directories.
                                if(logs!=null&&logs.length!=0){
                                    // 删除创建日期早于清理时间点的文件
                                    for (File log : logs) {
                                        BasicFileAttributes attributes = null;
                                        try {
                                            // Entries are judged by creation time; where the file
                                            // system records no birth time, Java may report an
                                            // implementation-specific value such as the
                                            // last-modified time.
                                            attributes = Files.readAttributes(Paths.get(log.getPath()), BasicFileAttributes.class);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            continue;
                                        }
                                        FileTime fileTime = attributes.creationTime();
                                        Instant instant = fileTime.toInstant();
                                        ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());
                                        LocalDate localDate = zonedDateTime.toLocalDate();
                                        if (localDate.isBefore(timeDiffLocalDate)) {
                                            // The wait is bounded at 60 seconds, so a hanging
                                            // delete costs at most that long; a timeout or failure
                                            // is logged and the entry is skipped.
                                            boolean deleted = deleteWithTimeout(log);
                                            if (deleted) {
                                                logger.info("文件 " + log.getPath() + " 已删除。");
                                            } else {
                                                logger.warn("删除文件超时或失败，已跳过：" + log.getPath());
                                            }
                                        }
                                    }
                                }else{
                                    // 删除时间目录
                                    time.delete();
                                }
                                // 清理jstack-logs目录下的文件
                                String jstackPath = time.getPath() + File.separator + "jstack-logs";
                                // The loop above also sees jstack-logs as an entry, but
                                // File.delete cannot remove a non-empty directory, so its contents
                                // are aged here one by one.
                                File file = new File(jstackPath);
                                if(file.exists()&&file.isDirectory()){
                                    File[] fileList = file.listFiles();
                                    // An empty jstack-logs is removed; fileList was read
                                    // beforehand, so the loop that follows has nothing to iterate.
                                    if(file.listFiles().length==0){
                                        // 删除文件夹
                                        file.delete();
                                    }
                                    for (File log:fileList) {
                                        BasicFileAttributes attrs;
                                        try {
                                            attrs = Files.readAttributes(Paths.get(log.getPath()), BasicFileAttributes.class);
                                        } catch (IOException e) {
                                            logger.warn("读取文件创建时间失败，跳过：" + log.getPath(), e);
                                            continue;
                                        }
                                        LocalDate createDate = attrs.creationTime().toInstant()
                                                .atZone(ZoneId.systemDefault()).toLocalDate();
                                        if (createDate.isBefore(timeDiffLocalDate)){
                                            // Entries may be files or folders: deleteFolder on a
                                            // plain file simply deletes it, and success means the
                                            // path no longer exists.
                                            boolean deleted = deleteFolderWithTimeout(log);
                                            if (deleted) {
                                                logger.info("文件夹 " + log.getPath() + " 已删除。");
                                            } else {
                                                logger.warn("删除文件夹超时或失败，已跳过：" + log.getPath());
                                            }
                                        }
                                    }
                                }

                            });
                        }
                    });
                }
            }
        }


        boolean rs =  false;
        //校验执行的是否危险路径，若是直接啥也不管
        if(logPath.contains("..")||"/".equals(logPath.trim())){
            return rs;
        }
        // The master clears through its local file system; every other machine is asked over HTTP
        // in the else branch.
        if(MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            //清理jvm性能监控数据
            if("性能".equals(fileName)){
                // dockerEnv=1 moves the performance data to downloadPath/serverName/applog and
                // ignores the passed logPath.
                String dockerEnv = SystemSetting.getProperty("dockerEnv");
                if(!StringUtils.isEmpty(dockerEnv)&&"1".equals(dockerEnv)){
                    // 容器程序启动的重新配置路径
                    logPath = downloadPath + serverName + File.separator + "applog";
                }
                String memlog = logPath + "/mem/";
                // 创建File对象表示目录
                File directory = new File(memlog);
                // 确保是目录且存在
                if (directory.exists() && directory.isDirectory()) {
                    // 获取目录下的所有文件和文件夹
                    File[] files = directory.listFiles();
                    // 定义时间格式化器
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                    // 遍历所有文件和文件夹
                    if (files != null) {
                        // Files under mem are dated by characters 4–13 of the name, that is a
                        // four-character prefix followed by yyyy-MM-dd. A shorter name or non-date
                        // text throws out of the stream and ends doClear before the remaining
                        // files.
                        Arrays.stream(files)
                                .filter(File::isFile) // 过滤文件夹
                                .forEach(file -> {
                                    String fileName1 = file.getName();
                                    // 从文件名中截取日期
                                    String fileDate = fileName1.substring(4,14);
                                    // 将文件名中的日期转换为 LocalDate
                                    LocalDate fileLocalDate = LocalDate.parse(fileDate, formatter);
                                    if(fileLocalDate.isBefore(timeDiffLocalDate)){
                                        // 文件日期早于清理时间点，将其删除
                                        file.delete();
                                        logger.info("文件 " + fileName1 + " 已删除。");
                                    }
                                });
                    }
                }
                String thread = logPath + "/thread/";
                // 1. 获取目录
                File threadFile = new File(thread);
                // 确保是目录且存在
                if (threadFile.exists() && threadFile.isDirectory()) {
                    // 获取目录下的所有文件夹
                    File[] folders = threadFile.listFiles(File::isDirectory);
                    // 定义时间格式化器
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                    // 遍历所有文件夹
                    if (folders != null) {
                        // thread holds one folder per day named yyyy-MM-dd; a folder older than
                        // the cutoff day is removed recursively, and a folder name that is not a
                        // date throws in the same way.
                        for (File folder : folders) {
                            // 获取文件夹的名字
                            String folderName = folder.getName();
                            // 将文件夹的名字转换为 LocalDate
                            LocalDate folderDate = LocalDate.parse(folderName, formatter);
                            // 文件夹日期早于清理时间点时删除文件夹
                            if (folderDate.isBefore(timeDiffLocalDate)) {
                               deleteFolder(folder);
                               logger.info("文件夹 " + folderName + " 已删除。");
                            }
                        }
                    }
                }
                // This branch reports true whether or not anything was removed, and it skips all
                // the generic handling below.
                return true;
            }else if(logPath.contains("gateway")){
                // gateway日志位于logs子目录
                String newLogPath = logPath + "/logs/";
                // Only the logs subfolder is scanned. gateway.log is always taken, catalina.out is
                // taken at 1 GB or more, and anything else must be older than timeDiff and have
                // log, .zip or .gz in its name.
                File logPathFile = new File(newLogPath);
                if(logPathFile.isDirectory()){
                    File[] listFiles = logPathFile.listFiles(pathname -> {
                        FileTime t = null;
                        try {
                            t = Files.readAttributes(Paths.get(pathname.getAbsolutePath()), BasicFileAttributes.class).creationTime();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        boolean timeCheck=false;
                        if (t != null) {
                            long fileTime = t.toMillis();
                            timeCheck = fileTime < timeDiff;
                        }
                        String lowPathName = pathname.getName().toLowerCase();
                        // gateway.log 始终处理
                        if( lowPathName.endsWith("gateway.log")){
                            return true;
                        }else if(pathname.getAbsolutePath().endsWith("catalina.out")){
                            // catalina.out 达到1GB以上时直接清空
                            File catalina = new File(pathname.getAbsolutePath());
                            if(catalina.exists()&&catalina.isFile()){
                                long fileSizeInBytes = catalina.length();
                                // 将文件大小转换为千字节
                                long fileSizeInKb = fileSizeInBytes / 1024;
                                // 将文件大小转换为兆字节
                                long fileSizeInMb = fileSizeInKb / 1024;
                                // 将文件大小转换为吉字节
                                long fileSizeInGb = fileSizeInMb / 1024;
                                // Each size step rounds down, so 1,073,741,824 bytes gives 1 GB
                                // and is selected while 1,073,741,823 gives 0. A smaller
                                // catalina.out then falls to the age rule, whose name test it
                                // never passes.
                                if(fileSizeInGb>=1){
                                    logger.info(lowPathName + "文件大小大于1GB");
                                    return true;
                                }
                            }
                        }
                        return timeCheck&&(lowPathName.contains("log")||lowPathName.contains(".zip")||lowPathName.contains(".gz")||lowPathName.contains("log.gz"));
                    });

                    if (listFiles != null){
                        // Selected files whose names end in log or out are truncated to zero
                        // length and kept in place; other selected files are deleted, and
                        // directories are ignored.
                        for (File file:listFiles) {
                            //去除文件夹
                            if (!file.isDirectory()) {
                                if (file.getName().endsWith("log")||file.getName().endsWith("out")){
                                    try {
                                        try (FileWriter writer = new FileWriter(file.getPath())){
                                            writer.write(""); // 清空文件内容
                                        }
                                    }catch (IOException e) {
                                        logger.info("清空文件内容时出现错误：" + e.getMessage());
                                    }
                                }else{
                                    //删除该文件
                                    file.delete();
                                }
                            }
                        }
                    }
                }
                // Like the 性能 branch, the gateway branch returns true unconditionally.
                return true;
                // logs 目录还需清理同级的 runtime 目录
            }else if(logPath!=null&&logPath.endsWith("logs")){
                // 获取logs的上一层目录
                File parentDir = new File(logPath).getParentFile();
                // 确保父目录存在
                if (parentDir != null) {
                    // 删除 bin/runtime 目录
                    File runtimeDir = new File(parentDir, "bin" + File.separator + "runtime");
                    // For a path ending in logs, the bin/runtime and runtime folders under its
                    // parent are deleted outright; the generic handling below then also runs on
                    // logPath itself.
                    if (runtimeDir.exists() && runtimeDir.isDirectory()) {
                        deleteFolder(runtimeDir);
                        logger.info("删除runtime目录及其内容: " + runtimeDir.getPath());
                    }
                    // 删除 runtime 目录
                    File runtimeDir2 = new File(parentDir, File.separator + "runtime");
                    // File(parent, child) resolves the leading separator under parentDir, so this
                    // is parentDir/runtime.
                    if (runtimeDir2.exists() && runtimeDir2.isDirectory()) {
                        deleteFolder(runtimeDir2);
                        logger.info("删除runtime目录及其内容: " + runtimeDir2.getPath());
                    }
                }
            }
            // Generic handling on the master; when logPath is not a directory nothing happens and
            // false is returned.
            File logPathFile = new File(logPath);
            if(logPathFile.isDirectory()){
                // Kafka paths get an extra pass at most once per six hours for the whole process,
                // not per path. In that pass, files that contain and end with log are truncated,
                // log-sys- folders are deleted, and then every E10_ELK server named kafka on a
                // master machine is restarted. The generic filter below still runs on the same
                // folder either way.
                if(logPath.contains("kafka")){
                    // The window is used up as soon as it is granted, even if the folder holds
                    // nothing to clear.
                    if(tryAcquireKafkaClearWindow()){
                        for(File file:logPathFile.listFiles()){
                            if(file.getName().contains("log")){
                                if(file.isFile()&&file.getName().endsWith("log")){
                                    try(FileWriter writer = new FileWriter(file.getPath())) {
                                        writer.write(""); // 清空文件内容
                                        logger.info("清空kafka日志文件: " + file.getPath());
                                    } catch (IOException e) {
                                        logger.info("清空kafka日志文件时出现错误：" + e.getMessage());
                                    }
                                }else if(file.isDirectory()&&file.getName().contains("log-sys-")){
                                    //直接删除该文件
                                    deleteFolder(file);
                                }
                            }
                        }
                        LogUtil.writeLog("ClearMonitorLog", "", "清理日志 主节点清理kafka结束");
                        List<ServerInfo> around_server = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_ELK");
                        // 重启主节点上的kafka
                        for (ServerInfo serverInfo : around_server) {
                            if (serverInfo.getServerName().equals("kafka")) {
                                if (MachineInfoManager.getInstance().isMasterMonitor_ByIp(serverInfo.getMachineInfo().getIp())) {
                                    KafkaUtils.restartKafka(serverInfo);
                                }
                            }
                        }
                    }else{
                        LogUtil.writeLog("ClearMonitorLog", "", "清理kafka6小时内已执行过kafka日志清理，跳过本次执行");
                        logger.info("清理kafka6小时内已执行过kafka日志清理，跳过本次执行: " + logPath);
                    }
                }
                // Age means a creation time below timeDiff in milliseconds. In warning mode, any
                // name containing a yyyy-MM-dd dated today or earlier is taken first. After that,
                // gateway.log, access.log and names ending e-scheduler are always taken; for
                // servers whose names contain 运维平台 so are catalina.out, upgrade.log and sys.log;
                // other catalina.out files are taken from 1 GB. Warning mode then takes every .log
                // name; normal mode needs age plus log, .zip or .gz in the name.
                File[] listFiles=logPathFile.listFiles(pathname -> {
                    FileTime t = null;
                    try {
                        t = Files.readAttributes(Paths.get(pathname.getAbsolutePath()), BasicFileAttributes.class).creationTime();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    boolean timeCheck=false;
                    if (t != null) {
                        long fileTime = t.toMillis();
                        timeCheck = fileTime < timeDiff;
                    }
                    String lowPathName = pathname.getName().toLowerCase();
                    if(warringClear){
                        String regex = "(\\d{4}-\\d{2}-\\d{2})";
                        // 编译正则表达式模式
                        Pattern pattern = Pattern.compile(regex);
                        // 创建一个匹配器实例
                        Matcher matcher = pattern.matcher(lowPathName);
                        // 查找匹配内容
                        if (matcher.find()) {
                            String extractedDateString = matcher.group();
                            // 将提取的日期字符串转换为 LocalDate 对象
                            LocalDate extractedDate = LocalDate.parse(extractedDateString);
                            // 获取当前日期
                            LocalDate currentDate = LocalDate.now();
                            // 判断提取的日期是否不晚于当前日期
                            if (extractedDate.isBefore(currentDate)||extractedDate.isEqual(currentDate)) {
                                logger.info("之前的日期：" + extractedDateString);
                                return true;
                            }
                        }

                    }
                    // gateway.log 直接处理
                    if( lowPathName.endsWith("gateway.log")){
                        return true;
                        // e-scheduler 文件夹选中后单独处理
                    }else if( lowPathName.endsWith("e-scheduler")){
                        return true;
                        // access.log 直接处理
                    }else if( lowPathName.endsWith("access.log")){
                        return true;
                        //运维平台的catalina.out直接清空
                    }else if( serverName.contains("运维平台") && lowPathName.endsWith("catalina.out")){
                        return true;
                    }else if(pathname.getAbsolutePath().endsWith("catalina.out")){
                        // catalina.out 达到1GB以上时直接清空
                        File catalina = new File(pathname.getAbsolutePath());
                        if(catalina.exists()&&catalina.isFile()){
                            long fileSizeInBytes = catalina.length();
                            // 将文件大小转换为千字节
                            long fileSizeInKb = fileSizeInBytes / 1024;
                            // 将文件大小转换为兆字节
                            long fileSizeInMb = fileSizeInKb / 1024;
                            // 将文件大小转换为吉字节
                            long fileSizeInGb = fileSizeInMb / 1024;
                            if(fileSizeInGb>=1){
                                logger.info(lowPathName + "文件大小大于1GB");
                                return true;
                            }
                        }
                    }
                    // 运维平台的 upgrade.log、sys.log 直接处理
                    else if (serverName.contains("运维平台") && ("upgrade.log".equals(lowPathName) || "sys.log".equals(lowPathName))) {
                        return true;
                    }
                    if(warringClear){
                        if( lowPathName.endsWith(".log")){
                            return true;
                        }
                    } else {
                        // Example in normal mode with a 7-day range: app.log.gz created 8 days ago
                        // passes, app.log created 2 days ago does not, and data.bin never passes
                        // because of its name.
                        return timeCheck&&(lowPathName.contains("log")||lowPathName.contains(".zip")||lowPathName.contains(".gz")||lowPathName.contains("log.gz"));
                    }
                    return false;
                });

                // listFiles returns null on an I/O error, and the method then returns false.
                if (listFiles==null){
                    return rs;
                }
                // A selected non-directory whose name contains yyyy-MM-dd is deleted outright;
                // otherwise a name ending in log or out is truncated and anything else is deleted,
                // and each such file sets rs. Among selected directories only e-scheduler is
                // processed.
                for (File file:listFiles ) {
                    //去除文件夹
                    if (!file.isDirectory()) {
                        //删除带日期的备份文件
                        if(!file.isDirectory()){
                            String regex = "(\\d{4}-\\d{2}-\\d{2})";
                            // 编译正则表达式模式
                            Pattern pattern = Pattern.compile(regex);
                            // 创建一个匹配器实例
                            Matcher matcher = pattern.matcher(file.getName());
                            // 查找匹配内容
                            if (matcher.find()) {
                                file.delete();
                                continue;
                            }
                        }
                        // 清空非副本文件的内容
                        if (file.getName().endsWith("log") || file.getName().endsWith("out")) {
                            try (FileWriter writer = new FileWriter(file.getPath())) {
                                writer.write(""); // 清空文件内容
                            } catch (IOException e) {
                                logger.info("清空文件内容时出现错误：" + e.getMessage());
                            }
                        } else {
                            //删除该文件
                            file.delete();
                        }
                        rs = true;
                    } else if (file.getName().equals("e-scheduler")) {
                        // 处理 e-scheduler 文件夹
                        File[] subFolders = file.listFiles(File::isDirectory);
                        if (subFolders != null) {
                            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                            for (File subFolder : subFolders) {
                                String folderName = subFolder.getName();
                                try {
                                    // Only yyyy-MM-dd subfolders older than the cutoff day are
                                    // deleted; other names fail parsing and the catch skips them
                                    // without logging.
                                    LocalDate folderDate = LocalDate.parse(folderName, dateFormatter);
                                    // 删除早于清理时间点的日期文件夹
                                    if (folderDate.isBefore(timeDiffLocalDate)) {
                                        deleteFolder(subFolder);
                                        logger.info("删除 e-scheduler 内的日期文件夹: " + subFolder.getPath());
                                        rs = true;
                                    }
                                } catch (Exception e) {
                                    // 如果不是日期格式的文件夹，跳过
                                }
                            }
                        }
                    }
                }
            }
        }
        else{
            //从服务器，则调用代理的清理接口执行日志清理
            Map<String,Object> paramMap = new HashMap<>();
            // The agent receives the raw cutoff in milliseconds, computed from this machine's
            // clock; warringClear is sent as 1 or 0.
            paramMap.put("timeDiff", timeDiff);
            paramMap.put("fileName", fileName);
            paramMap.put("logPath", logPath);
            paramMap.put("serverName", serverName);
            paramMap.put("warringClear", warringClear?"1":"0");
            try {
                LogUtil.writeLog("ClearMonitorLog", "", "开始清理代理");
                // Failures are swallowed and the response is only logged, so the agent's outcome
                // never reaches rs.
                String respon = HttpClient.doPostSecurity("clearLog",
                        "e-monitor-robot-server",
                        MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp(),
                        paramMap,15000,15000);
                LogUtil.writeLog("ClearMonitorLog", "", " 清理代理" + respon);
            }catch (Exception e){
            }
            //告警触发时，再清理升级目录、程序包、备份包和 migration 目录中的旧文件
            if(warringClear){
                // That machine's monitor directory, passed through XcUtils.transToDomainsPath; the
                // app, app/package, app/migration and parent-directory paths below are built from
                // it.
                String monitorDir = XcUtils.transToDomainsPath(MachineInfoManager.getInstance().getMonitorDir(MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp()));
                Map<String,Object> req = new HashMap<>();
                req.put("path", monitorDir + File.separator + "app");
                req.put("before", "e-monitor-robot-update-V5");
                HttpClient.doPostSecurityByIp("CLEAR_LOG",
                        MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp(), req,5000,5000);

                req = new HashMap<>();
                req.put("path", monitorDir + File.separator + "app" + File.separator + "package");
                req.put("before", "e-monitor-robot-update-V5");
                req.put("day", "1");
                HttpClient.doPostSecurityByIp("CLEAR_LOG",
                        MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp(), req,5000,5000);

                req = new HashMap<>();
                File file = new File(monitorDir);
                // This path is the parent File object itself, not a String as in the other
                // requests.
                req.put("path", file.getParentFile());
                req.put("before", "e-monitor-robot_bak_");
                req.put("day", "1");
                HttpClient.doPostSecurityByIp("CLEAR_LOG",
                        MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp(), req,5000,5000);

                req = new HashMap<>();
                req.put("path", monitorDir + File.separator + "app" + File.separator + "migration");
                req.put("day", "20");
                HttpClient.doPostSecurityByIp("CLEAR_LOG",
                        MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp(), req,5000,5000);
                String upPackageFileUtilClassName = "weaver.monitor.upgrade.adapter.repository.impl.UpTaskRepositoryImpl";
                // 升级文件自动删除
                Class<?> upPackageFileUtilClass;
                try {
                    // UpTaskRepositoryImpl is loaded by name through the class loader of the
                    // latest rule-ui rule, and its no-argument getSuccessTaskIds is invoked on a
                    // new instance. A missing rule, class or method, or a result that is not an
                    // ArrayList, lands in the catch below and only skips the package cleanup.
                    upPackageFileUtilClass = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass( upPackageFileUtilClassName );

                    // 反射获取方法：getSuccessTaskIds
                    Method uploadPackageHandlerMethod = upPackageFileUtilClass.getDeclaredMethod("getSuccessTaskIds");

                    // 反射创建 UpTaskRepositoryImpl 实例
                    Object webSocketUtilInstance = upPackageFileUtilClass.getDeclaredConstructor().newInstance();
                    ArrayList<Object> result = (ArrayList<Object>) uploadPackageHandlerMethod.invoke(webSocketUtilInstance);
                    //若升级成功则删除升级文件包
                    if(!result.isEmpty()){
                        //升级包目录
                        req = new HashMap<>();
                        req.put("path", monitorDir + File.separator + "app" + File.separator +"package");
                        req.put("before", "e-monitor-robot.zip");
                        HttpClient.doPostSecurityByIp("CLEAR_LOG",
                                MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp(), req,5000,5000);

                        //解压包目录(/monitor/package/images)
                        req = new HashMap<>();
                        req.put("path", monitorDir + File.separator +"package" + File.separator +"images");
                        req.put("delete", "1");
                        HttpClient.doPostSecurityByIp("CLEAR_LOG",
                                MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp(), req,5000,5000);

                        //主包
                        req = new HashMap<>();
                        req.put("path", monitorDir);
                        req.put("before", "e-monitor-robot.zip");
                        req.put("delete", "1");
                        HttpClient.doPostSecurityByIp("CLEAR_LOG",
                                MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp(), req,5000,5000);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return rs;
    }

    /**
     * Wraps the value in single quotes and rewrites each embedded quote as '"'"' (close the quote,
     * a double-quoted quote, reopen), so the shell sees one word: it's becomes 'it'"'"'s'. A null
     * value becomes the literal 'null'.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
    }

    /**
     * Runs File.delete on the common ForkJoinPool, because supplyAsync gets no executor, and waits
     * up to DELETE_TIMEOUT_MS. On timeout the future is cancelled, which only completes it: the
     * running delete is not interrupted and may still finish later. Any other failure also yields
     * false.
     */
    private static boolean deleteWithTimeout(File file) {
        CompletableFuture<Boolean> future = CompletableFuture.supplyAsync(() -> {
            try {
                return file.delete();
            } catch (Exception e) {
                logger.warn("删除文件异常：" + file.getPath(), e);
                return false;
            }
        });
        try {
            return future.get(DELETE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            logger.warn("删除文件超时已跳过：" + file.getPath());
            future.cancel(true);
            return false;
        } catch (Exception e) {
            logger.warn("删除文件失败：" + file.getPath(), e);
            return false;
        }
    }

    /**
     * The same bounded wait as deleteWithTimeout, but recursive; true means the path is gone
     * afterwards, so a partly deleted folder reports false. It also works for a plain file, which
     * deleteFolder simply deletes.
     */
    private static boolean deleteFolderWithTimeout(File folder) {
        CompletableFuture<Boolean> future = CompletableFuture.supplyAsync(() -> {
            try {
                deleteFolder(folder);
                return !folder.exists();
            } catch (Exception e) {
                logger.warn("删除文件夹异常：" + folder.getPath(), e);
                return false;
            }
        });
        try {
            return future.get(DELETE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            logger.warn("删除文件夹超时已跳过：" + folder.getPath());
            future.cancel(true);
            return false;
        } catch (Exception e) {
            logger.warn("删除文件夹失败：" + folder.getPath(), e);
            return false;
        }
    }

    /**
     * Grants the process-wide Kafka clear window at most once per 21,600,000 ms.
     */
    private static boolean tryAcquireKafkaClearWindow(){
        return tryAcquireWindow(LAST_KAFKA_CLEAR_TIME, KAFKA_CLEAR_INTERVAL_MS);
    }

    /**
     * Per-server variant; a null id shares the "default" slot, so all callers with a null id are
     * throttled together.
     */
    private static boolean tryAcquireKafkaRestartWindow(String serverId){
        String key = serverId == null ? "default" : serverId;
        AtomicLong lastExecuteTimeRef = LAST_KAFKA_RESTART_TIME_BY_SERVER.computeIfAbsent(key, k -> new AtomicLong(0L));
        return tryAcquireWindow(lastExecuteTimeRef, KAFKA_RESTART_INTERVAL_MS);
    }

    /**
     * Returns false while less than intervalMs has passed since the stored time; otherwise it
     * tries to store now with compareAndSet. Example with a six-hour interval: with 0 stored, a
     * call at T succeeds and stores T, and a call at T + 1 h sees 3,600,000 < 21,600,000 and
     * fails. If two threads race, only one compareAndSet wins; the other loops, rereads T and
     * returns false.
     */
    private static boolean tryAcquireWindow(AtomicLong lastExecuteTimeRef, long intervalMs){
        long now = System.currentTimeMillis();
        while(true){
            long lastExecuteTime = lastExecuteTimeRef.get();
            if(now - lastExecuteTime < intervalMs){
                return false;
            }
            if(lastExecuteTimeRef.compareAndSet(lastExecuteTime, now)){
                return true;
            }
        }
    }

    /**
     * 递归删除目录及其内容
     *
     * @param folder 要删除的目录
     */
    private static void deleteFolder(File folder) {
        // Depth-first: children are removed before the folder itself. Delete results are not
        // checked, so entries that cannot be deleted stay in place without an error, and a
        // plain-file argument is simply deleted because its listing is null.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFolder(file);
                } else {
                    file.delete();
                }
            }
        }
        folder.delete();
    }

    /**
     * 根据时间范围字符串计算加减后的时间
     *
     * @param clearTimeRange 清理时间范围
     *                       格式为数字+d、h、m、s
     *                       其中d为天，h为小时，m为分钟，s为秒
     *                       例如：1d、2h、3m、4s
     * @param now 当前时间
     * @param isAdd 是否为增加时间
     * @return 加减后的时间戳，单位为毫秒；格式无法识别时返回 null
     */
    public static Long parseTimeDiff(String clearTimeRange, Long now, boolean isAdd) {
        // Only the last character selects the unit, and the text before it must be an integer:
        // "7d" gives now ∓ 7 × 86,400,000 = 604,800,000 ms, and "90m" gives 5,400,000 ms. An
        // unknown unit such as "7w" returns null. "1.5h" throws NumberFormatException, an empty
        // string throws StringIndexOutOfBoundsException, and a null range, or a null now with a
        // known unit, throws NullPointerException.
        Long rs=null;
        String timeString = clearTimeRange.trim();
        switch (timeString.substring(timeString.length() - 1)) {
            case "d":
                int day = Integer.parseInt(timeString.split("d")[0]);
                if(isAdd){
                    rs = now + (day * 24 * 60 * 60 * 1000L);
                }else{
                    rs = now - (day * 24 * 60 * 60 * 1000L);
                }
                break;
            case "h":
                int hour = Integer.parseInt(timeString.split("h")[0]);
                if(isAdd){
                    rs = now + (hour * 60 * 60 * 1000L);
                }else{
                    rs = now - (hour * 60 * 60 * 1000L);
                }
                break;
            case "m":
                int min = Integer.parseInt(timeString.split("m")[0]);
                if(isAdd){
                    rs = now + (min * 60 * 1000L);
                }else {
                    rs = now - (min * 60 * 1000L);
                }
                break;
            case "s":
                int second = Integer.parseInt(timeString.split("s")[0]);
                if(isAdd){
                    rs = now + (second * 1000L);
                }else{
                    rs = now - (second * 1000L);
                }
                break;
        }
        return rs;
    }
    /**
     * 清理指定目录下的文件
     *
     * @param directory 要清理的目录
     */
    private static void clearFilesInDirectory(File directory) {
        // Recursively deletes regular files but keeps every directory, including emptied ones;
        // each deletion's success or failure is logged, and a null or non-directory argument does
        // nothing.
        if (directory != null && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        if (file.delete()) {
                            logger.info("删除文件: " + file.getPath());
                        } else {
                            logger.error("删除文件失败: " + file.getPath());
                        }
                    } else if (file.isDirectory()) {
                        // 递归清理子目录
                        clearFilesInDirectory(file);
                    }
                }
            }
        }
    }
}
