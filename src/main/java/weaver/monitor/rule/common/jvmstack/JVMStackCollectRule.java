/*
 * Takes thread dumps of local servers on a schedule and turns each dump into thread statistics.
 * process first lets selectServer advance a per-server run counter held in mapCount and pick the
 * servers whose counter has reached their configured period. It then walks the local servers: one
 * with no enabled master-monitor log setting has its tracked process killed, and a picked one gets
 * a pool task that zips hour-old .log files in its dump directory and takes a new dump.
 * caculateAndSaveConcurrentInfo parses that dump into counts, stores them through baseDbService
 * and appends them as a tab-separated row to the current concurrent-info file.
 */
package weaver.monitor.rule.common.jvmstack;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.Const;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.BaseConfig;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.db.BaseDbService;
import weaver.monitor.rule.common.db.ConcurrentInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerInfoLog;
import weaver.monitor.rule.common.mapper.ServerInfoLogMapper;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;
import weaver.monitor.rule.template.SimpleScheduleExecutableTemplate;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;

public class JVMStackCollectRule extends SimpleScheduleExecutableTemplate {
    /**
     * Path relative to a server's own directory; getSetting joins it to ServerInfo.getServerDir()
     * to find the per-server settings file.
     */
    private String filePath = "applog" + File.separator + "config" + File.separator + "applog.conf";
    private static final ServerOperationRule OPERATION_RULE = ServerOperationRule.getInstance();
    private static final BaseDbService baseDbService = BaseDbService.getInstance();
    /**
     * One hour in milliseconds; logFilter uses it to decide which dump logs count as expired.
     */
    private final long MAX_LOG_EXIST_TIME = 3600 * 1000;
    private final String split = "\t";

    /**
     * Accepts only regular files ending in ".log" whose last change is more than an hour old, so a
     * dump still being written in the current hour is left alone.
     */
    private final FileFilter logFilter = new FileFilter() {

        public boolean accept(File file) {
            return file.isFile() && file.getName().endsWith(".log") && System.currentTimeMillis() - file.lastModified() > MAX_LOG_EXIST_TIME;
        }
    };

    private static long normalJstackTime = System.currentTimeMillis();
    private static final int fastJstack_idleSecond = 5000;  //空闲间隔5秒
    private static final int fastJstack_continueMinute = 60000;   //持续时长1分钟
    /**
     * Run counters keyed by server id. They survive between calls to process, which is what
     * spreads collection over several runs; nothing here synchronizes them, so they rely on
     * process not running on two threads at once.
     */
    private Map<String,Integer> mapCount=new HashMap<String,Integer>();
    /**
     * Looked up from the Spring context when the class is initialized, so the context must already
     * hold this mapper before the rule class is first used.
     */
    private static ServerInfoLogMapper serverInfoLogMapper=(ServerInfoLogMapper) SpringContextUtil.getBean(ServerInfoLogMapper.class);
    @Override
    public void process() {

        // selectServer runs outside the try below, so an exception while reading settings leaves
        // process without collecting anything on this run.
        List<String> serverIds=new ArrayList<>();
        selectServer(serverIds);

         try {
            // Only servers on this machine are handled; ids picked by selectServer that are not
            // local are simply never matched.
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getLocalServerInfos();
            Executor executor = ExecutorFactory.getFixedThreadPool("jstack-pool", 3);
            for (ServerInfo serverInfo : serverInfos){
                String  serverId=serverInfo.getId();
                // Same filter as the non-docker branch of selectServer, narrowed to one server: an
                // undeleted, open setting that is marked for the master monitor.
                Map<String, Object> columnMap=new HashMap<>();
                columnMap.put("deleted",0);
                columnMap.put("is_open",1);
                columnMap.put("is_master_monitor",1);
                columnMap.put("server_id",serverId);
                List<ServerInfoLog> serverInfoLogs =serverInfoLogMapper.selectByMap(columnMap);
                // A local server with no such setting is treated as switched off: it leaves the
                // operation rule's server list and any process recorded for it in staticPid is
                // killed.
                if (CollectionUtils.isEmpty(serverInfoLogs)){
                    ServerOperationRule.serverList.remove(serverId);
                    Long serverPid= ServerOperationRule.staticPid.get(serverId);
                    if (serverPid != null && serverPid > 0) {
                        try {
                              // On Windows taskkill with /T and /F forcibly ends the process and
                              // its child processes; elsewhere a shell runs kill -9 with a 10
                              // second limit and the result is logged.
                              if (SystemUtils.IS_OS_WINDOWS) {
                                    List<String> kill = new ArrayList();
                                    kill.add("taskkill");
                                    kill.add("/T");
                                    kill.add("/F");
                                    kill.add("/PID");
                                    kill.add(String.valueOf(serverPid));
                                    new ProcessBuilder(kill).redirectErrorStream(true).start();
                               } else {
                                    var killCmd = new ArrayList<String>();
                                    killCmd.add("/bin/sh");
                                    killCmd.add("-c");
                                    killCmd.add("kill -9 " + serverPid);
                                    var result = UtilShell.getInstance().doLinuxShell(killCmd, null, "\n", 10000L, "kill_jstack_process");
                                    logger.info("终止进程 PID:{}, 结果:{}", serverPid, result);
                               }
                               // The pid entry is dropped only when the kill command was issued
                               // without an exception; on failure it stays and the kill is tried
                               // again on the next run.
                               ServerOperationRule.staticPid.remove(serverId);
                         } catch (Exception e) {
                            logger.error("终止进程失败 PID:{}, 错误:{}", serverPid, e.getMessage());
                        }
                    }
                    continue;
                }
                // Switched-on servers still wait until selectServer has picked them on this run.
                if (!serverIds.contains(serverId)) {
                    continue;
                }
                // Work is handed to the "jstack-pool" executor, so process does not wait for
                // compression or dumping to finish.
                executor.execute(()->{


                    // 删除过期文件
                    try {
                        Thread.sleep(300L);
                        // The dump directory is found from the server name and port joined with
                        // "-".
                        var dir = OPERATION_RULE.getJstackDirInDefaultPath(0,serverInfo.getServerName()+"-"+serverInfo.getServerport());
                        if (dir.isDirectory()) {
                            // 压缩过期的文件
                            var logs = dir.listFiles(logFilter);
                            if (logs != null && logs.length > 0) {
                                for (File log : logs) {
                                    // The zip goes beside the log with the last four characters
                                    // ".log" replaced, so "app.log" becomes "app.zip"; the log is
                                    // deleted only after packEntry returns.
                                    ZipUtils.packEntry(log, new File(log.getParentFile(), log.getName().subSequence(0, log.getName().length() - 4) + ".zip"));
                                    FileUtils.deleteQuietly(log);
                                }
                            }
                        }
                    } catch (Throwable ignored) {}

                    // jstack 收集
                    try {

                        // The dump is taken from the server's pid using its own Java path; the
                        // returned file is what the statistics are read from.
                        var jstackFile = OPERATION_RULE.getJstack(serverInfo.getPid(),serverInfo.getServerName(),serverInfo.getServerport(),serverInfo.getId(),serverInfo.getJavaPath());

                        // A null or missing dump file is accepted here and just produces no
                        // statistics.
                        caculateAndSaveConcurrentInfo(serverInfo.getId(),jstackFile);
                    } catch (Throwable t) {
                        logger.error("生成jstack文件异常, errMsg: {}",new Object[]{serverInfo});
                    }
                });
            }
         } catch (Throwable t) {}


    }

    public Object getSetting(Map<String, Object> req){
        String serverId= (String) req.get("serverId");
        // The first server with the given id is used. Its settings are read only when this machine
        // is the master monitor for that server's machine; otherwise null comes back and
        // selectServer skips the server.
        var serverInfo = (ServerInfo) ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
        if (isMonitorMaster) {
            Properties properties = PropUtil.getProperties(new File(serverInfo.getServerDir() + File.separator + filePath));
            return properties;
        }
        return null;
    }

    /**
     * Fills serverIds with the servers due for a dump. Each counter starts at 1 the first time a
     * server is seen without picking it, then grows by one per run until it reaches the period,
     * when the server is picked and the counter reset to 0. With a period of 3 the counter goes 1,
     * 2, 3 and the server is picked on run 4, then again every 4 runs.
     */
    private void selectServer(List<String> serverIds){
        String dockerEnv = SystemSetting.getProperty("dockerEnv");
        // The docker path applies only when the "dockerEnv" setting is exactly "1"; it reads each
        // E10_MICRO server's settings file instead of the database.
        if(!StringUtils.isEmpty(dockerEnv)&&"1".equals(dockerEnv)){
            List<ServerInfo> listServer = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
            for(ServerInfo serverInfo:listServer){
                String serverId=serverInfo.getId();
                Integer sum;
                Map<String, Object> requestMap=new HashMap<>();
                requestMap.put("serverId",serverId);
                Object resultDTO=getSetting(requestMap);
                if(resultDTO instanceof Properties){
                    Properties setting=(Properties) resultDTO;
                    // 终端未配置堆栈配置，默认不采集，跳过
                    if (null!=setting&& !StringUtils.isEmpty(setting.getProperty("jstackStatus"))) {
                        String jstackStatus = setting.getProperty("jstackStatus");
                        // 终端配置关闭状态,则跳过。以实现动态开关
                    if ("0".equals(jstackStatus)) {
                        continue;
                    }

                        sum=mapCount.get(serverId);
                        if(null!=sum){
                            // jstackPeriod is in milliseconds and becomes a run count by dividing
                            // by 1000, so "30000" gives 30. A value that is not a whole multiple
                            // of 1000, such as "1500", is cut down to a whole count, giving 1. A
                            // missing period gives 0, so the server is picked on every run after
                            // the first.
                            boolean bool=sum.compareTo(Integer.parseInt(null==setting.getProperty("jstackPeriod")?"0"
                                    :new BigDecimal(setting.getProperty("jstackPeriod")).divide(new BigDecimal("1000")).toBigInteger().toString() ))>=0;
                            if(bool){
                                serverIds.add(serverId);
                                mapCount.put(serverId,0);
                            }else{
                                mapCount.put(serverId,sum+1);
                            }
                        }else{
                            mapCount.put(serverId,1);
                        }


                    }
                }else if(resultDTO instanceof JSONObject){
                    JSONObject setting=(JSONObject) resultDTO;
                    if(null!=setting&&!StringUtils.isEmpty(setting.getString("jstackStatus"))){
                        String jstackStatus = setting.getString("jstackStatus");
                        // 终端配置关闭状态,则跳过。以实现动态开关
                        if ("0".equals(jstackStatus)) {
                            continue;
                        }

                        // Same counting as the Properties branch, with the period read through
                        // getString.
                        sum=mapCount.get(serverId);
                        if(null!=sum){
                            boolean bool=sum.compareTo(Integer.parseInt(null==setting.getString("jstackPeriod")?"0"
                                    :new BigDecimal(setting.getString("jstackPeriod")).divide(new BigDecimal("1000")).toBigInteger().toString() ))>=0;
                            if(bool){
                                serverIds.add(serverId);
                                mapCount.put(serverId,0);
                            }else{
                                mapCount.put(serverId,sum+1);
                            }
                        }else{
                            mapCount.put(serverId,1);
                        }
                    }
                }
            }
        }else {
            // Outside docker the period comes from each enabled master-monitor setting row; its
            // time value is compared directly as a run count, with no division.
            Map<String, Object> columnMap = new HashMap<>();
            columnMap.put("deleted", 0);
            columnMap.put("is_open", 1);
            columnMap.put("is_master_monitor", 1);
            List<ServerInfoLog> serverInfoLogs = serverInfoLogMapper.selectByMap(columnMap);
            for (ServerInfoLog serverInfoLog : serverInfoLogs) {
                Integer sum = mapCount.get(serverInfoLog.getServerId());
                if (null != sum) {
                    boolean bool = sum.compareTo(serverInfoLog.getTime()) >= 0;
                    if (bool) {
                        serverIds.add(serverInfoLog.getServerId());
                        mapCount.put(serverInfoLog.getServerId(), 0);
                    } else {
                        mapCount.put(serverInfoLog.getServerId(), sum + 1);
                    }
                } else {
                    mapCount.put(serverInfoLog.getServerId(), 1);
                }
            }
        }
    }


    /**
     * Reads a dump line by line. A line starting with a double quote begins a new thread entry,
     * and the following lines are that thread's frames until the next header. Counts, the dump
     * time and the deadlock figure are gathered in one pass, then stored twice. Any exception is
     * logged and stops both the insert and the file row.
     */
    public void caculateAndSaveConcurrentInfo(String serverId,File jstackFile) {
        if (jstackFile != null && jstackFile.isFile()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(jstackFile)));

                int userThreadCount = 0;   //用户自定义线程数
                int weaverThreadCount = 0;   //微服务主线程数
                int threadCount = 0;   //总线程数
                int deadlockCount = 0;   //死锁线程数
                int idleThreadCount = 0;   //空闲线程数

                boolean newThread = false; //当前行是否为新的线程
                boolean isHttpThread = false;  //当前线程是否为空闲线程(http)
                boolean alreadyCountUser = false;   //当前线程是否已统计过用户自定义线程
                boolean alreadyCountWeaver = false;   //当前线程是否已统计过微服务主线程

                String line = null;
                String lastLine = null;
                Date cur = null;
                while ((line = reader.readLine()) != null) {
                    //解析当前时间
                    if (cur == null) {
                        try {
                            cur = Const.SIMPLE_DATE_FORMAT.parse(line.trim());
                        } catch (Exception e) {}
                        if (cur == null) {
                            cur = new Date();
                        }
                    }
                    if (line.startsWith("\"")) {
                        // An http thread's idle status is settled only when the next header
                        // arrives, because its frames must be seen first.
                        if (isHttpThread) {
                            if (!alreadyCountUser && !alreadyCountWeaver) {
                                idleThreadCount++;            //如果该空闲线程还是用户线程，则不算到空闲线程里去
                            }
                        }
                        isHttpThread = line.startsWith("\"http");
                        newThread = true;
                        alreadyCountUser = false;
                        alreadyCountWeaver = false;
                        threadCount++;     //并且记录下线程个数
                    } else {
                        newThread = false;
                    }
                    if (!newThread) {
                        // Header lines are never scanned for frames, so a thread whose name
                        // contains "weaver." is not counted by name alone.
                        if (!alreadyCountUser && line.indexOf("weaver.filter") != -1) {
                            userThreadCount++;
                            alreadyCountUser = true;
                        }
                        // "weaver.filter" contains "weaver.", so any thread counted as a user
                        // thread is also counted as a weaver thread. The idle test therefore
                        // excludes every http thread that has any "weaver." frame.
                        if (!alreadyCountWeaver && line.indexOf("weaver.") != -1) {
                            weaverThreadCount++;
                            alreadyCountWeaver = true;
                        }
                    }
                    if (StringUtils.isNotBlank(line)) {
                        lastLine = line;
                    }
                }
                // The last thread in the file has no following header, so its idle check is
                // repeated here after the loop.
                if (isHttpThread && !alreadyCountUser && !alreadyCountWeaver) {
                    idleThreadCount++;
                }

                //取得最后一次的死锁个数
                if (lastLine != null) {
                    // The deadlock figure is taken from the last non-blank line, such as "Found 1
                    // deadlock.": the text between "ound" and "deadlock" is " 1 ", which trims to
                    // 1. A line that does not parse leaves the count at 0.
                    int deadlockIndex = lastLine.indexOf("deadlock");
                    if (deadlockIndex != -1) {
                        int foundIndex = lastLine.indexOf("ound");
                        String numStr = lastLine.substring(foundIndex + 4, deadlockIndex);
                        try {
                            deadlockCount = Integer.parseInt(numStr.trim());
                        } catch (Exception e) {}
                    }
                }


                ConcurrentInfo concurrentInfo = new ConcurrentInfo();
                concurrentInfo.setInfoTime(cur);
                concurrentInfo.setUserThreadCount(userThreadCount);
                concurrentInfo.setWeaverThreadCount(weaverThreadCount);
                concurrentInfo.setIdleThreadCount(idleThreadCount);
                concurrentInfo.setDeadlockCount(deadlockCount);
                concurrentInfo.setThreadCount(threadCount);
                AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
                // The database row is written before the file row, so a failed insert skips the
                // file line as well.
                baseDbService.insertConcurrentInfo(concurrentInfo,serverId);

                FileWriter fw = null;
                try {
                    File cFile = BaseConfig.getCurrentConcurrentInfoFile();
                    // The header row is written only when the file does not exist yet; later calls
                    // only append data rows.
                    boolean writeHeader = !cFile.isFile();
                    fw = new FileWriter(cFile, true);
                    if (writeHeader) {
                        fw.append("INFO_TIME").append(split).append("USER_THREAD_COUNT").append(split).append("WEAVER_THREAD_COUNT").append(split).append("IDLE_THREAD_COUNT").append(split).append("DEADLOCK_COUNT").append(split).append("THREAD_COUNT");
                        fw.append(SystemUtils.LINE_SEPARATOR);
                    }
                    // Columns follow the header order, separated by tabs, with the time in the
                    // same format used to parse the dump's first line.
                    fw.append(Const.SIMPLE_DATE_FORMAT.format(cur)).append(split)
                            .append(userThreadCount + "").append(split)
                            .append(weaverThreadCount + "").append(split)
                            .append(idleThreadCount + "").append(split)
                            .append(deadlockCount + "").append(split)
                            .append(threadCount + "");
                    fw.append(SystemUtils.LINE_SEPARATOR);
                } finally {
                    IOUtils.closeQuietly(fw);
                }
            } catch (Exception e) {
                logger.error("caculateAndSaveConcurrentInfo error, file: {}, errMsg: {}", new Object[]{jstackFile, e.getMessage()});
            } finally {
                IOUtils.closeQuietly(reader);
            }
        }

    }


}
