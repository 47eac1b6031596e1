/*
 * Acts as one shared entry point that hands dump, jstack, thread-kill, URL blocking, pool, CPU,
 * memory and concurrency requests to singleton helpers and a database service, and runs service
 * stop, start, restart and status checks through the highest-priority bus rule. Its main stateful
 * path is getJstack, which keeps three static maps keyed by server id: which servers have a
 * background jstack collector running, the time value read from the server_info_log table, and the
 * OS pid of the launched script. When that table row disappears or its time value changes, the
 * recorded script is killed; if a row is still present, the same call then starts a new collector.
 * It also caches per-server MaxMetaspaceSize values read from the process command line, clearing
 * the whole cache after 30 minutes, and converts such values to kilobytes.
 */
package weaver.monitor.rule.common.serverOperation;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.common.AutoProcessActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.monitorX.bean.MemInfo;
import weaver.monitor.rule.bus.BusExecutable;
import weaver.monitor.rule.bus.BusResponse;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.db.BaseDbService;
import weaver.monitor.rule.common.db.ConcurrentInfo;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerCpuData;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerInfoLog;
import weaver.monitor.rule.common.entity.ThreadPoolInfo;
import weaver.monitor.rule.common.mapper.ServerInfoLogMapper;
import weaver.monitor.rule.common.response.DBPoolRes;
import weaver.monitor.rule.template.ExecutableTemplate;
import weaver.monitor.util.RuleUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

/**
 * 服务器操作核心实现类
 * 单例模式
 */
public class ServerOperationRule extends ExecutableTemplate {
    /**
     * 最小的重启时间间隔，30分钟
     */
    public static final int MIN_RESTART_INTERVAL = 1800;

    /**
     * 操作类型-重启
     */
    public static final String ACTION_RESTART_STR = AutoProcessActionType.RESTART_APP.toString();

    /**
     * 操作类型-切换App级代理
     */
    public static final String ACTION_PROXY_SWITCH = "APP_PROXY_SWITCH";

    /**
     * 操作类型-创建新resin
     */
    public static final String ACTION_PROXY_NEW_RESIN = "PROXY_NEW_RESIN";
    private static final Logger logger = Logger.getLogger(ServerOperationRule.class);

    /**
     * Every helper is fetched once when the class loads and shared by all callers; most public
     * methods below pass their arguments straight to one of them.
     */
    private static final PidHelper PID_HELPER = PidHelper.getInstance();
    private static final KillHelper KILL_HELPER = KillHelper.getInstance();
    private static final DumpHelper DUMP_HELPER = DumpHelper.getInstance();
    private static final PoolHelper POOL_HELPER = PoolHelper.getInstance();
    private static final DeadlockHelper DEADLOCK_HELPER = DeadlockHelper.getInstance();
    private static final JpsHelper JPS_HELPER = JpsHelper.getInstance();
    private static final JstackHelper JSTACK_HELPER = JstackHelper.getInstance();
    private static final BaseDbService BASE_DB_SERVICE = BaseDbService.getInstance();

    private static final CpuHelper CPU_HELPER = CpuHelper.getInstance();
    private static final UrlTimeHelper URL_TIME_HELPER = UrlTimeHelper.getInstance();

    private static final StressDataHelper STRESS_DATA_HELPER = StressDataHelper.getInstance();

    /**
     * Used by getJstack to reach the master node's monitor directory, which locates the collection
     * scripts and, on Windows, the bundled JDK bin folder.
     */
    private MonitorAgentService server = new MonitorAgentService();

    private static final String ACTION_RESTART_BUT_USER_EXP_OK = "RESTART_APP_BUT_EXP_OK";

    /**
     * Patterns used by this class: MMddHHmm names heap dump files, yyyyMMdd names the per-day
     * jstack folders and HHmmss names each jstack file; they are public static and shared by every
     * caller.
     */
    public static final DateFormat FORMAT_MMDDHHMM = new SimpleDateFormat("MMddHHmm");
    public static final DateFormat FORMAT_YYYYMMDD = new SimpleDateFormat("yyyyMMdd");
    public static final DateFormat FORMAT_HHMMSS = new SimpleDateFormat("HHmmss");
    public static final DateFormat FORMAT_YYYYMMDDHHMMSS = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Resolved from the Spring context during static initialisation, so the context must already
     * be running when this class is first touched.
     */
    private static ServerInfoLogMapper serverInfoLogMapper = SpringContextUtil.getBean(ServerInfoLogMapper.class);
    /**
     * Server ids that have a background jstack collector registered; an id is added just before
     * launch and removed when its config row disappears or its time value changes.
     */
    public static List<String> serverList = new ArrayList<>();//遍历所有服务
    /**
     * Time value last read from the server's server_info_log row; getJstack compares it with the
     * current row to notice a changed collection setting.
     */
    public static HashMap<String,Integer> staticTime = new HashMap<>();//key是服务id，value是时间
    /**
     * Value returned when the collector script was launched; this is the process killed when the
     * server's monitoring is switched off or its setting changes.
     */
    public static HashMap<String,Long> staticPid = new HashMap<>();//key是服务id，value是pid
    
    // 缓存服务的MaxMetaspaceSize配置，避免重复通过oshi获取
    // key: 服务ID, value: maxMetaspaceSize配置值（如"512m"、"1g"等）
    private static final Map<String, String> maxMetaspaceSizeCache = new ConcurrentHashMap<>();
    
    // 缓存上次清理时间，用于定期清理
    private static volatile long maxMetaspaceSizeCacheLastClearTime = System.currentTimeMillis();
    
    // 缓存清理间隔：30分钟（1800000毫秒）
    private static final long MAX_METASPACE_SIZE_CACHE_TTL = 30 * 60 * 1000L;

    /**
     * Private so that only the holder class below can create the instance.
     */
    private ServerOperationRule() {

    }

    /**
     * Initialisation-on-demand holder: the JVM creates the single instance lazily, on the first
     * getInstance call, and class initialisation guarantees it happens once without explicit
     * locking.
     */
    private static class ServerOperationRuleHolder {
        private static final ServerOperationRule serverOperationRule = new ServerOperationRule();
    }

    public static ServerOperationRule getInstance() {
        return ServerOperationRuleHolder.serverOperationRule;
    }

    /**
     * jmap dump java进程
     *
     * @param pid java进程id
     * @return 结果文件
     */
    @Override
    public File dump(int pid, File dumpFile) {
        // The caller chooses the output file; the dump helper decides what is returned on failure.
        return DUMP_HELPER.dump(pid, dumpFile);
    }

    @Override
    public File dumpResin(String serverpid, String targetPage) {
        return DUMP_HELPER.dumpResin(serverpid, targetPage);
    }

    /**
     * jstack java进程
     *
     * @param pid java进程id
     * @return 是否成功
     */
    @Override
    public boolean generateJstack(int pid, File jstackFile) {
        return JSTACK_HELPER.jstack(pid, jstackFile);
    }

    @Override
    public File generateResinJstack(Integer pid, String serverName, String serverPort) {
        // Writes into the current day's folder for this server, e.g. serverName web and port 8080
        // give a folder web-8080 under the thread-info path, with a subfolder named by today's
        // yyyyMMdd date.
        File dir = getJstackDirInDefaultPath(0, serverName + "-" + serverPort);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Date cur = new Date();
        // Files are named thread_HHmmss.log, so two calls within the same second share a name.
        File jstackFile = new File(dir, "thread_" + FORMAT_HHMMSS.format(cur) + ".log");
        // A file larger than 20000 bytes is returned even when the helper reports failure;
        // otherwise a failed jstack yields null.
        if (JSTACK_HELPER.jstack(pid, jstackFile) || (jstackFile.isFile() && jstackFile.length() > 20000L)) {
            return jstackFile;
        }
        return null;
    }

    /**
     * 启动后台jstack采集脚本；服务关闭监控或采集配置变化时，终止之前启动的脚本进程
     *
     * @return 始终返回null
     */
    @Override
    public File getJstack(Integer pid, String serverName, String serverPort, String serverId, String javaPath) {
        // Looks for an enabled, non-deleted master-monitor row for this server; no such row means
        // background collection must stop.
        Map<String, Object> columnMap = new HashMap<>();
        columnMap.put("deleted", 0);
        columnMap.put("is_open",1);
        columnMap.put("is_master_monitor",1);
        columnMap.put("server_id",serverId);
        List<ServerInfoLog> serverInfoLogs = serverInfoLogMapper.selectByMap(columnMap);
        if (CollectionUtils.isEmpty(serverInfoLogs)){
            // Forgetting the server here lets a later call relaunch the collector once the row
            // exists again.
            serverList.remove(serverId);
            staticTime.remove(serverId);
            Long serverPid = staticPid.get(serverId);
            if (serverPid != null && serverPid > 0){
                if (SystemUtils.IS_OS_WINDOWS) {
                    // Windows系统：使用taskkill命令终止进程及其子进程
                    try {
                        List<String> kill = new ArrayList<>();
                        kill.add("taskkill");
                        kill.add("/T");
                        kill.add("/F");
                        kill.add("/PID");
                        kill.add(String.valueOf(serverPid));
                        // taskkill is started but not waited on, so the pid entry is dropped as
                        // soon as the command launches, whatever its exit status.
                        new ProcessBuilder(kill).redirectErrorStream(true).start();
                        staticPid.remove(serverId);
                    } catch (Exception e) {
                        logger.error("终止进程失败 PID:{}, 错误:{}", serverPid, e.getMessage());
                    }
                } else {
                    // Linux系统：使用kill -9命令终止进程
                    try {
                        List<String> killCmd = new ArrayList<>();
                        killCmd.add("/bin/sh");
                        killCmd.add("-c");
                        killCmd.add("kill -9 " + serverPid);
                        // kill -9 runs through sh with 10000 as the timeout argument; the pid
                        // entry is removed only when no exception is thrown, so a failed kill
                        // keeps it for another try.
                        String result = UtilShell.getInstance().doLinuxShell(killCmd, null, "\n", 10000,
                                "kill_jstack_process");
                        logger.info("终止进程 PID:{}, 结果:{}", serverPid, result);
                        staticPid.remove(serverId);
                    } catch (Exception e) {
                        logger.error("终止进程失败 PID:{}, 错误:{}", serverPid, e.getMessage());
                    }
                }
            }
            // When monitoring is off nothing more is done; every path of this method returns null.
            return null;
        }

        // Only the first matching row is consulted.
        ServerInfoLog serverInfoLog = serverInfoLogs.get(0);
        Integer time = serverInfoLog.getTime();
        // A differing time value tears down any running collector so it is relaunched below with
        // the new value; on the first call nothing is stored yet, so this branch runs but finds no
        // pid to kill. Example: stored 30 and row 60 kills the old script and deregisters the
        // server.
        if (!time.equals(staticTime.get(serverId))){
            serverList.remove(serverId);
            staticTime.remove(serverId);
            Long serverPid = staticPid.get(serverId);
            if (serverPid != null && serverPid > 0){
                if (SystemUtils.IS_OS_WINDOWS) {
                    // Windows系统：使用taskkill命令终止进程及其子进程
                    try {
                        List<String> kill = new ArrayList<>();
                        kill.add("taskkill");
                        kill.add("/T");
                        kill.add("/F");
                        kill.add("/PID");
                        kill.add(String.valueOf(serverPid));
                        new ProcessBuilder(kill).redirectErrorStream(true).start();
                        staticPid.remove(serverId);
                    } catch (Exception e) {
                        logger.error("终止进程失败 PID:{}, 错误:{}", serverPid, e.getMessage());
                    }
                } else {
                    // Linux系统：使用kill -9命令终止进程
                    try {
                        List<String> killCmd = new ArrayList<>();
                        killCmd.add("/bin/sh");
                        killCmd.add("-c");
                        killCmd.add("kill -9 " + serverPid);
                        String result = UtilShell.getInstance().doLinuxShell(killCmd, null, "\n", 10000,
                                "kill_jstack_process");
                        logger.info("终止进程 PID:{}, 结果:{}", serverPid, result);
                        staticPid.remove(serverId);
                    } catch (Exception e) {
                        logger.error("终止进程失败 PID:{}, 错误:{}", serverPid, e.getMessage());
                    }
                }

            }
        }

        // A launch happens only when no collector is registered for this server, so repeated calls
        // with an unchanged row do nothing further.
        if (!serverList.contains(serverId)){
            serverList.add(serverId);
             // Reloads all enabled master rows and stores the time value of the one matching this
             // server; if several match, the last one in the result wins.
             columnMap = new HashMap<>();
            columnMap.put("deleted", 0);
            columnMap.put("is_open",1);
            columnMap.put("is_master_monitor",1);
             serverInfoLogs = serverInfoLogMapper.selectByMap(columnMap);
            for (ServerInfoLog serverInfoLogItem : serverInfoLogs){
                if (serverInfoLogItem.getServerId().equals(serverId)){
                    staticTime.put(serverId,serverInfoLogItem.getTime());
                }
            }
            // Only the parent folder of this file is handed to the scripts; the file name itself
            // is never written here.
            File dir = getJstackDirInDefaultPath(0, serverName + "-" + serverPort);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            Date cur = new Date();
            File jstackFile = new File(dir, "thread_" + FORMAT_HHMMSS.format(cur) + ".log");
            MonitorInfo masterInfo = server.getMasterInfo();
            if (SystemUtils.IS_OS_WINDOWS){
                // Windows系统：调用bat脚本，传递pid和输出目录
                String outDir = jstackFile.getParentFile().getPath();
                // Both the bat script and the JDK bin folder are taken from the master's monitor
                // directory, not from the target server's Java installation.
                String scriptPath = masterInfo.getMonitorDir() + "\\app\\cmd\\autojstack.bat";
                String jdkBin = masterInfo.getMonitorDir() + File.separator + "jdk" + File.separator + "bin";
                Integer timeVal = staticTime.get(serverId);
                // A missing time value is sent to the script as 0.
                String timeArg = timeVal == null ? "0" : String.valueOf(timeVal);
                String winCmd = scriptPath + " " + jdkBin + " " + pid + "  " + outDir + " " + timeArg;
                // The returned value is recorded only when positive, so a launch that yields no
                // pid leaves nothing for later kills.
                Long result = UtilShell.getInstance().doWindowsBatWithPid(winCmd, null);
                if (result != null && result > 0) {
                    staticPid.put(serverId, result);
                }
            }else {
                List<String> cmdParam;
                cmdParam = new ArrayList<>();
                cmdParam.add("app/cmd/autoJstack.sh");
                // A javaPath that already contains /jdk is treated as the JDK home; otherwise a
                // jdk subfolder is appended, e.g. /opt/app gives /opt/app/jdk/bin/.
                if (javaPath.contains("/jdk")) {
                    cmdParam.add(javaPath + File.separator + "bin" + File.separator);
                } else {
                    cmdParam.add(javaPath + File.separator + "jdk" + File.separator + "bin" + File.separator);
                }
                // Script arguments in order: JDK bin folder, target pid, output folder with a
                // trailing separator, then the stored time value.
                cmdParam.add(pid + "");
                cmdParam.add(jstackFile.getParentFile().getPath() + File.separator);

                cmdParam.add(staticTime.get(serverId) + "");
                // The monitor directory is passed together with the relative script path
                // app/cmd/autoJstack.sh; the value returned is stored as the collector's pid for
                // later kills.
                Long result = UtilShell.getInstance().doLinuxShellWithPid(cmdParam, new File(masterInfo.getMonitorDir()), "", -1, "", "utf-8");
                staticPid.put(serverId,result);
                System.out.println("----------------------------------" + result);
            }
        }
        return null;
    }

    @Override
    public File getJstackDirInDefaultPath(int pastDays, String serverNamePort) {
        // pastDays steps back whole days from now: 0 gives today's folder, 1 yesterday's; the
        // 1000L makes the last multiplication long, so the millisecond offset is computed in long.
        return new File(RuntimeUtil.getThreadInfoPath() + File.separator + serverNamePort, FORMAT_YYYYMMDD.format(new Date(System.currentTimeMillis() - pastDays * 24 * 60 * 60 * 1000L)));
    }

    @Override
    public List<File> getRecentJstackLogs(int pastSeconds, int maxFileNum) {
        return null;
    }

    @Override
    public Set<String> getCommonThreadNamesRunInLastTime(Date start, Date end) {
        return JSTACK_HELPER.getCommonThreadNamesRunInLastTime(start, end);
    }

    @Override
    public Set<String> getJspThreadNamesInJstackFile(File jstackFile) {
        return JSTACK_HELPER.getJspThreadNamesInJstackFile(jstackFile);
    }

    @Override
    public int killThreadsByName(Set<String> threadNames) {
        // When disableAutoKillThreadsOnError is 1 no thread is touched and -1 is returned;
        // otherwise the pool helper's result is passed through.
        logger.info("MonitorConfig.getProperty(\"disableAutoKillThreadsOnError\"): {}", MonitorConfig.getProperty("disableAutoKillThreadsOnError"));
        if ("1".equals(MonitorConfig.getProperty("disableAutoKillThreadsOnError"))) {
            logger.info("disableAutoKillThreadOnError is on, cancel killThreadsByName, threadNames: " + threadNames);
            return -1;
        }
        return POOL_HELPER.killThreadsByName(threadNames);
    }

    File generateDumpFilePath(int pid) {
        String dir = RuntimeUtil.getDumpDirPath();
        // Example: pid 1234 gives java_pid1234_ followed by the MMddHHmm time and .hprof, placed
        // in the runtime dump directory.
        return new File(dir, "java_pid"+pid+"_" + FORMAT_MMDDHHMM.format(new Date()) + ".hprof");
    }

    public File[] listDumpFilesInDefaultPath() {
        String dir = RuntimeUtil.getDumpDirPath();
        // File.listFiles returns null when the directory is missing or cannot be read, so callers
        // must allow a null array; only regular files ending in .hprof are kept.
        return new File(dir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".hprof");
            }
        });
    }

    public List<PoolStatistics> getPoolStatistics(String ip, String port) {
        // Live capture through the pool helper for one ip and port; the alias overload below
        // narrows it to one pool.
        return POOL_HELPER.capturePoolStatistics(ip, port);
    }

    public PoolStatistics getPoolStatistics(String ip, String port, String alias) {
        return POOL_HELPER.capturePoolStatistics(ip, port, alias);
    }


    /**
     * 释放数据库活动连接池的空连接，返回释放结果
     *
     * @param alias
     */
    public Map<String, Object> releaseDummyConn(String alias, long minActiveTime) {
        // The helper decides which connections count as idle by comparing against minActiveTime.
        return POOL_HELPER.releaseDummy(alias, minActiveTime);
    }

    /**
     * 释放数据库指定连接池中的所有连接
     *
     * @param alias
     */
    public Map<String, Object> releaseAllActiveConn(String alias, long minActiveTime) {
        return POOL_HELPER.releaseAll(alias, minActiveTime);
    }


    /**
     * 死锁match
     *
     * @return 存在死锁的时候返回所有死锁的关联信息
     */
    public List<DeadlockInfo> handleDeadlock() {
        return DEADLOCK_HELPER.handleDeadlock();
    }


    /**
     * 获取JAVA参数
     *
     * @param pid 进程id
     * @return 所有java参数
     */
    public List<String> captureVMArguments(int pid) {
        return JPS_HELPER.captureVMArguments(pid);
    }

    /**
     * 获取应用的CPU消耗数据
     *
     * @param minRatio
     */
    public List<CPUDataVO> captureAppCPUDatas(float minRatio, Map<String, Object> requestBody) {
        // The requestBody overload passes extra request filters through to the CPU helper; the
        // one-argument overload below sends only the ratio.
        return CPU_HELPER.captureAppCPUDatas(minRatio, requestBody);
    }

    public List<CPUDataVO> captureAppCPUDatas(float minRatio) {
        return CPU_HELPER.captureAppCPUDatas(minRatio);
    }

    /**
     * 实时获取耗时过大的url请求 集合
     *
     * @param minRatio
     * @param ip
     * @param port
     */
    public List<UrlTimeDataVO> captureAppUrlTimeDatas(float minRatio, String ip, String port) {
        // Live data from the URL-time helper, filtered by minRatio for the given ip and port.
        return URL_TIME_HELPER.captureAppUrlTimeDatas(minRatio, ip, port);
    }

    public List<UrlTimeDataVO> captureAppUrlTimeDatasByKey(List<String> keys, String ip, String port) {
        return URL_TIME_HELPER.captureAppUrlTimeDatasByKey(keys, ip, port);
    }

    public int killThreadsByUrl(List<String> urls) {
        // Manual calls pass autoProcess false, so the disable switch does not apply to them.
        return killThreadsByUrl(urls, false);
    }

    @Override
    public int killThreadsByUrl(List<String> urls, boolean autoProcess) {
        // Only automatic processing honours disableAutoKillThreadsOnError; -1 tells the caller the
        // kill was skipped rather than that threads were counted.
        if (autoProcess) {
            logger.info("MonitorConfig.getProperty(\"disableAutoKillThreadsOnError\"): {}", MonitorConfig.getProperty("disableAutoKillThreadsOnError"));
            if ("1".equals(MonitorConfig.getProperty("disableAutoKillThreadsOnError"))) {
                logger.info("disableAutoKillThreadOnError is on, cancel killThreadsByUrl, urls: " + urls);
                return -1;
            }
        }
        return CPU_HELPER.killThreadsByUrl(urls);
    }

    public boolean forbiddenByUrl(List<String> urls) {
        return forbiddenByUrl(urls, false);
    }

    @Override
    public boolean forbiddenByUrl(List<String> urls, boolean autoProcess) {
        // Uses the same switch as thread killing; when it is 1, automatic URL blocking is refused
        // and false is returned.
        if (autoProcess) {
            logger.info("MonitorConfig.getProperty(\"disableAutoKillThreadsOnError\"): {}", MonitorConfig.getProperty("disableAutoKillThreadsOnError"));
            if ("1".equals(MonitorConfig.getProperty("disableAutoKillThreadsOnError"))) {
                logger.info("disableAutoKillThreadOnError is on, cancel forbiddenByUrl, urls: " + urls);
                return false;
            }
        }
        return CPU_HELPER.forbiddenByUrl(urls);
    }

    /**
     * 查询内存使用情况
     *
     * @param start
     * @param end
     * @param serverId
     */
    public List<MemInfo> captureAppMemDatas(Date start, Date end, String serverId) {
        // Memory, concurrency, pool and thread-pool history in this group are read from stored
        // records by the database service, not captured live.
        return BASE_DB_SERVICE.queryMemInfo(start, end, serverId);
    }


    public List<Map<String, Object>> queryMemJstatInfo(Date start, Date end, Double rangeHour, String ip, String servername) {
        return BASE_DB_SERVICE.queryMemJstatInfo(start, end, rangeHour, ip, servername);
    }

    /**
     * 查询指定时间范围的并发数
     *
     * @param start
     * @param end
     * @param serverId
     */

    public List<ConcurrentInfo> queryConcurrentInfo(Date start, Date end, String serverId) {
        // 获得数据库中数据
        return BASE_DB_SERVICE.queryConcurrentInfo(start, end, serverId);
    }

    /**
     * 查询指定时间范围的数据库连接池的最大连接
     *
     * @param start
     * @param end
     * @param serverId
     */

    public List<DBPoolRes> queryDBPool(Date start, Date end, String serverId) {
        // 获得数据库中数据
        return BASE_DB_SERVICE.queryDBPool(start, end, serverId);
    }


    /**
     * 查询指定时间范围的线程池
     *
     * @param start
     * @param end
     * @param serverId
     */

    public List<ThreadPoolInfo> queryThreadPool(Date start, Date end, String serverId) {
        // 获得数据库中数据
        return BASE_DB_SERVICE.queryThreadPool(start, end, serverId);
    }


    /**
     * 查询数据库连接池的最大连接
     *
     * @param serverId
     */
    public Map<String, Object> queryDBPoolData(long time, String serverId) {
        // 获得数据库中数据
        return BASE_DB_SERVICE.queryDBPoolData(time, serverId);
    }


    /**
     * 查询指定时间范围的并发数
     *
     * @param id
     * @param rangeHour
     * @param ip
     * @param servername
     */
    public List<ConcurrentInfo> queryConcurrentInfoOverId(Integer id, Double rangeHour, String ip, String servername) {
        // 获得数据库中数据
        return BASE_DB_SERVICE.queryConcurrentInfoOverId(id, rangeHour, ip, servername);
    }


    /**
     * Returns the count computed by the database service for this time range, ip and server name.
     */
    public int queryMaxConcurrentInfoCount(Date start, Date end, String ip, String servername) {
        // 获得数据库中数据
        return BASE_DB_SERVICE.queryMaxConcurrentInfoCount(start, end, ip, servername);
    }
    /**
     * 查询CPU使用率
     *
     * @param ip
     */
    public List<CpuInfo> queryCPUInfo(Date start, Date end, String ip) {
        // Unlike the neighbouring history queries, CPU history goes through the CPU helper rather
        // than the database service.
        return CPU_HELPER.captureAppCPUDatas(start, end, ip);
    }

    public List<ServerCpuData> queryServerCPUInfo(Date start, Date end, String id) {
        return CPU_HELPER.captureAppServerCPUDatas(start, end, id);
    }

    public List<CpuInfo> queryCPUInfo(Date start, Date end) {
        return CPU_HELPER.captureAppCPUDatas(start, end);
    }

    /**
     * 查询数据库连接池的情况
     *
     * @param ip
     * @param servername
     */
    public List<PoolStatistics> getPoolStatistics(Date start, Date end, Double rangeHour, String ip, String servername) {
        // Historical pool data comes from the database, while the ip/port overloads above capture
        // current values through the pool helper.
        return BASE_DB_SERVICE.queryPoolInfo(start, end, rangeHour, ip, servername);
    }

    /**
     * 查询数据库连接池的详情
     *
     * @param poolId
     * @param servername
     */
    public List<PoolStatistics> getPoolStatistics(Long poolId, Double rangeHour, String ip, String servername) {
        return BASE_DB_SERVICE.queryPoolInfo(poolId, rangeHour, ip, servername);
    }


    /**
     * 强制停止服务器
     *
     * @return 执行结果
     */
    @Override
    public boolean stopResinForce() {
        try {
            // The bus rule with the highest priority performs the stop with an empty parameter
            // map; any Throwable, including errors, is logged and turned into false.
            BusExecutable busRule = RuleUtil.getHighPriorityBusRule();
            Map<String, Object> param = new HashMap<>();
            busRule.stopResin(param);
            return true;
        } catch (Throwable t) {
            logger.error("停止服务异常", t);
            return false;
        }
    }


    /**
     * 强制启动服务器
     *
     * @return 执行结果
     */
    @Override
    public boolean startResinForce() {
        try {
            BusExecutable busRule = RuleUtil.getHighPriorityBusRule();
            Map<String, Object> param = new HashMap<>();
            // Same pattern as the stop: success means only that startResin returned without
            // throwing.
            busRule.startResin(param);
            return true;
        } catch (Throwable t) {
            logger.error("启动服务异常", t);
            return false;
        }
    }

    /**
     * 强制重启服务器
     *
     * @return 执行结果
     */
    @Override
    public boolean restartResinForce() {
        try {
            BusExecutable busRule = RuleUtil.getHighPriorityBusRule();
            Map<String, Object> param = new HashMap<>();
            // force true and maxRetry 3 are handed to the bus rule; how they are applied is
            // decided there.
            param.put("force", true);
            param.put("maxRetry", 3);
            busRule.restartResin(param);
            return true;
        } catch (Throwable t) {
            logger.error("重启服务异常", t);
            return false;
        }
    }

    /**
     * 实时获取应用的压测数据，即访问次数特别多的url及其访问时长
     *
     * @param minCount 压测指数下限
     */
    @Override
    public List<UrlTimeDataVO> captureAppStressDatas(int minCount) {
        // minCount is the lower bound of the stress index passed to the helper; URLs below it are
        // left to the helper to filter out.
        return STRESS_DATA_HELPER.captureAppStressDatas(minCount);
    }

    /**
     * Web应用服务状态是否ok
     * @return true表示ok
     */
    public boolean isWebAppStatusOK() {
        try {
            Map<String, Object> param = new HashMap<>();
            param.put("action", "webappStatus");
            // The bus rule's custom webappStatus action must answer with a BusResponse; status 200
            // is healthy, while null, any other status or any thrown error counts as not OK.
            BusResponse resp = (BusResponse) RuleUtil.getHighPriorityBusRule().custom(param);
            return resp != null && resp.getStatus() == 200;
        } catch (Throwable t) {
            logger.error("isWebAppAlive error", t);
            return false;
        }
    }

    /**
     * 获取MaxMetaspaceSize配置（带缓存）
     *
     * @param serverId 服务ID（用作缓存key）
     * @param serverInfo 服务信息
     * @return MaxMetaspaceSize配置值，如果获取失败则返回null
     */
    public String getMaxMetaspaceSizeWithCache(String serverId, ServerInfo serverInfo) {
        // 检查缓存是否需要清理（每30分钟清理一次）
        long now = System.currentTimeMillis();
        // The whole cache is dropped once 30 minutes have passed since the last clear, so a
        // changed JVM flag is picked up within that time after a restart.
        if (now - maxMetaspaceSizeCacheLastClearTime > MAX_METASPACE_SIZE_CACHE_TTL) {
            maxMetaspaceSizeCache.clear();
            maxMetaspaceSizeCacheLastClearTime = now;
        }
        
        // 先尝试从缓存获取
        String cachedValue = maxMetaspaceSizeCache.get(serverId);
        // Blank values are never stored, so servers whose command line lacks the flag miss the
        // cache and are rescanned on every call.
        if (StringUtils.isNotBlank(cachedValue)) {
            return cachedValue;
        }
        
        // 缓存未命中，通过oshi获取
        String maxMetaspaceSize = null;
        try {
            List<OSProcessSimple> osProcessSimples = OshiScanHelper.getOsProcesses(serverInfo.getMachineInfo());
            // Keeps processes on the server's machine whose pid equals the server's pid and whose
            // name contains java; the first match is used.
            List<OSProcessSimple> javaProcesses = osProcessSimples.stream().filter(x -> x.getProcessID() != null && x.getProcessID().equals(serverInfo.getPid()) && x.getName() != null && x.getName().contains("java")).collect(Collectors.toList());
            if (!javaProcesses.isEmpty()) {
                OSProcessSimple javaProcess = javaProcesses.get(0);
                String commandLine = javaProcess.getCommandLine();
                if (StringUtils.isNotBlank(commandLine) && commandLine.contains("-XX:MaxMetaspaceSize=")) {
                    // The value runs from just after the flag to the next space or the end of the
                    // line, e.g. -XX:MaxMetaspaceSize=512m -Xmx2g yields 512m.
                    int startIndex = commandLine.indexOf("-XX:MaxMetaspaceSize=") + "-XX:MaxMetaspaceSize=".length();
                    int endIndex = commandLine.indexOf(" ", startIndex);
                    if (endIndex == -1) {
                        endIndex = commandLine.length();
                    }
                    maxMetaspaceSize = commandLine.substring(startIndex, endIndex);
                    
                    // 保存到缓存
                    if (StringUtils.isNotBlank(maxMetaspaceSize)) {
                        maxMetaspaceSizeCache.put(serverId, maxMetaspaceSize);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and null is returned, leaving the cache unchanged for this server.
            logger.error("获取服务{}的MaxMetaspaceSize失败", serverInfo.getIpPortServerName(), e);
        }
        
        return maxMetaspaceSize;
    }

    /**
     * 将MaxMetaspaceSize配置值解析为KB（用于计算）
     *
     * @param maxMetaspaceSize 配置值，如"512m"、"1g"、"1024k"等
     * @return 解析后的KB值，如果解析失败返回0
     */
    public long parseMaxMetaspaceSizeToKb(String maxMetaspaceSize) {
        if (StringUtils.isBlank(maxMetaspaceSize)) {
            return 0L;
        }
        
        // Suffixes are case-insensitive and surrounding spaces are removed, so " 512M " and 512m
        // both give 512 * 1024 = 524288 KB.
        String sizeStr = maxMetaspaceSize.toLowerCase().trim();
        long multiplier = 1L;
        
        try {
            if (sizeStr.endsWith("k")) {
                // k means the number is already in KB, e.g. 1024k gives 1024.
                multiplier = 1L;
                sizeStr = sizeStr.substring(0, sizeStr.length() - 1);
            } else if (sizeStr.endsWith("m")) {
                multiplier = 1024L;
                sizeStr = sizeStr.substring(0, sizeStr.length() - 1);
            } else if (sizeStr.endsWith("g")) {
                // g scales by 1048576, e.g. 1g gives 1048576 KB and 2g gives 2097152 KB.
                multiplier = 1024L * 1024L;
                sizeStr = sizeStr.substring(0, sizeStr.length() - 1);
            } else {
                // 没有单位，默认是字节，转换为KB
                multiplier = 1L;
                // A bare number is taken as bytes and integer-divided, e.g. 1048576 gives 1024 KB
                // while 1000 gives 0.
                long size = Long.parseLong(sizeStr);
                return size / 1024L; // 转换为KB
            }
            
            long size = Long.parseLong(sizeStr);
            return size * multiplier;
        } catch (NumberFormatException e) {
            // Any other remainder, such as 1t or 512mb, fails to parse here and yields 0, the same
            // as blank input.
            logger.warn("解析MaxMetaspaceSize失败: {}", maxMetaspaceSize, e);
            return 0L;
        }
    }
}
