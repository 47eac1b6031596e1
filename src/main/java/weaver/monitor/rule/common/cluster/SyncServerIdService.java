/*
 * Keeps the server ids held by each agent in step with the ids held centrally, using a key of the
 * form ip-port-name-absolutePath. syncServerId posts key and id to the agent at that ip over HTTP;
 * when the agent does not confirm, it stores the pair in the sync_serverid table through
 * SyncServerIdMapper. SyncServerIdThread retries stored pairs every 10 seconds and deletes each
 * one once the agent confirms or its machine is gone or disabled. CheckSyncServerIdThread resends
 * every server every 3 minutes, and deferredSync does so once for one ip after a delay.
 * RobotInstallServerThread pushes installed, unscanned servers to their agents every 10 seconds.
 */
package weaver.monitor.rule.common.cluster;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.SyncServerIdMapper;
import weaver.monitor.util.POJOUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 同步server id
 */
public class SyncServerIdService{
    /**
     * Used by the retry thread to read the whole pending table; it is fetched from the Spring
     * context when the class is initialised, so the context must be ready by then.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static final Logger logger = Logger.getLogger(SyncServerIdService.class);

    /**
     * Holder idiom: the single instance is created when getInstance first touches this class, and
     * the JVM initialises the class only once.
     */
    private static class SyncServerIdServiceHolder {
        private static final SyncServerIdService SYNCSERVERID_SERVICE = new SyncServerIdService();
    }

    public static SyncServerIdService getInstance(){
        return SyncServerIdServiceHolder.SYNCSERVERID_SERVICE;
    }

    private  SyncServerIdService(){
    }

    /**
     * Returns without work on an empty ip, key or id; key and id must be non-null, as isEmpty is
     * called on them directly.
     */
    public void syncServerId(String ip, String ipPortServerNameServerPath, String serverId) {
       SyncServerIdMapper syncServerIdMapper = SpringContextUtil.getBean(SyncServerIdMapper.class);
        logger.debug("服务id同步开始,ip:{},ipPortServerNameServerPath:{},serverId:{}", ip, ipPortServerNameServerPath, serverId);
        if (StringUtils.isEmpty(ip)) {
            logger.error("服务id同步,ip为空,ipPortServerNameServerPath:{},serverId:{}", ipPortServerNameServerPath, serverId);
            return;
        }
        if (ipPortServerNameServerPath.isEmpty()) {
            logger.error("服务id同步,ipPortServerNameServerPath为空,ip:{},serverId:{}", ip, serverId);
            return;
        }
        if (serverId.isEmpty()) {
            logger.error("服务id同步,serverId为空,ip:{},ipPortServerNameServerPath:{}", ip, ipPortServerNameServerPath);
            return;
        }

        // Over-long ids are rejected before any call: a 32-character id passes, while a
        // 33-character one is only logged.
        if (serverId.length() > 32) {
            logger.error("服务id同步,serverId长度大于32,ip:{},ipPortServerNameServerPath:{},serverId:{}", ip, ipPortServerNameServerPath, serverId);
            return;
        }

        try {
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);

            // Servers on the master monitor's own machine are not sent anywhere; any exception
            // from the lookup or the HTTP call lands in the outer catch, which queues the pair.
            if(!MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())){
                // 调用代理的服务id同步接口
                Map<String, Object> resultChmodMap = new HashMap<>();
                resultChmodMap.put("ipPortServerNameServerPath", ipPortServerNameServerPath);
                resultChmodMap.put("serverId", serverId);
                // Posts to the agent's SyncServerId endpoint at that ip; the agent confirms by
                // answering JSON whose data field is true.
                String respon = HttpClient.doPostSecurity("SyncServerId", "e-monitor-robot-e10", ip, resultChmodMap);
                logger.info("服务id同步,ip:{},ipPortServerNameServerPath:{},serverId:{},response:{}", ip, ipPortServerNameServerPath, serverId, respon);
                //代理未返回成功时记录待同步
                if (StringUtils.isNotEmpty(respon)) {
                    JSONObject result = JSON.parseObject(respon);
                    Boolean data = result.getBoolean("data");
                    // A missing or false data field queues the pair for the retry thread; insert
                    // errors are ignored.
                    if (data == null || !data) {
                        try {
                            syncServerIdMapper.add(ipPortServerNameServerPath, serverId);
                        } catch (Exception exception) {
                        }
                    }
                } else {
                    // An empty response counts as unconfirmed and is queued the same way.
                    try {
                        syncServerIdMapper.add(ipPortServerNameServerPath, serverId);
                    } catch (Exception exception) {
                    }
                }
            }
        } catch (Exception ex) {
            // Unlike the inner inserts, an error from this insert is not caught and reaches the
            // caller.
            syncServerIdMapper.add(ipPortServerNameServerPath, serverId);
        }
    }

    /**
     * Endless retry loop over the sync_serverid table, so it needs a thread of its own.
     */
    public static class SyncServerIdThread implements Runnable {
        SyncServerIdMapper syncServerIdMapper = SpringContextUtil.getBean(SyncServerIdMapper.class);

        @Override
        public void run() {
            while (true) {
                try {
                    // Each row carries the key in column ipPort and the id in column serverId.
                    List<Map<String, Object>> syncServerId = jdbcTemplate.queryForList("select * from sync_serverid");
                    for (Map<String, Object> ipPortObj : syncServerId) {
                        String ipPortServerNameServerPath = (String) ipPortObj.get("ipPort");
                        if (ipPortServerNameServerPath == null) {
                            ipPortServerNameServerPath= (String)ipPortObj.get("ipPort");
                        }
                        // A key without "-" has no ip part to contact, so the row is dropped.
                        if (!ipPortServerNameServerPath.contains("-")) {
                            syncServerIdMapper.deleteByIpPort(ipPortServerNameServerPath);
                            continue;
                        }
                        try {
                            String[] ipPortServerNameServerPaths = ipPortServerNameServerPath.split("-");
                            // The ip is the text before the first "-"; rows whose ip is the local
                            // machine's are left in the table untouched.
                            if (!MachineInfoManager.getInstance().getLocalMachine().getIp().equals(ipPortServerNameServerPaths[0])) {
                                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ipPortServerNameServerPaths[0]);
                                // Rows whose machine is unknown or has enable "0" are deleted
                                // instead of retried.
                                if (machineInfo == null || "0".equals(machineInfo.getEnable())) {
                                    syncServerIdMapper.deleteByIpPort(ipPortServerNameServerPath);
                                } else {
                                    // 调用代理的服务id同步接口
                                    Map<String, Object> resultChmodMap = new HashMap<>();
                                    resultChmodMap.put("ipPortServerNameServerPath", ipPortServerNameServerPath);
                                    resultChmodMap.put("serverId", ipPortObj.get("serverId"));
                                    String respon = HttpClient.doPostSecurity("SyncServerId", "e-monitor-robot-e10", ipPortServerNameServerPaths[0], resultChmodMap);
                                    //代理返回成功则删除待同步记录
                                    if (StringUtils.isNotEmpty(respon)) {
                                        JSONObject result = JSON.parseObject(respon);
                                        Boolean data = result.getBoolean("data");
                                        // Only a response with data true removes the row; anything
                                        // else leaves it for the next pass 10 seconds later.
                                        if (data != null && data) {
                                            syncServerIdMapper.deleteByIpPort(ipPortServerNameServerPath);
                                        }
                                    }

                                }
                            }
                        } catch (Exception ex) {
                            // An error on one row is printed and the loop goes on with the next
                            // row.
                            ex.printStackTrace();
                        }
                    }
                    try {
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException e) {
                         e.printStackTrace();
                    }
                } catch (Throwable ex) {
                    logger.error("同步id error1", ex);
                    try {
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Full resync loop: every 3 minutes it resends all servers, which queues again any that their
     * agents did not confirm.
     */
    public static class CheckSyncServerIdThread implements Runnable{
        @Override
        public void run() {
            while (true) {
                try {
                    logger.debug("同步serverId开始");
                    // 同步全部
                    allServerInfoSync(null);
                    try {
                        Thread.sleep(1000 * 60 * 3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                    logger.error("同步id error2",ex);
                }
            }
        }
    }

    /**
     * Runs allServerInfoSync for one ip after sleeping deferred milliseconds on a shared pool of 3
     * threads, so the caller does not wait; an interrupt during the sleep skips the sync.
     */
    public static void deferredSync(String ip, long deferred) {
        ExecutorFactory.getFixedThreadPool("all-serverInfo-sync", 3).submit(() -> {
            try {
                Thread.sleep(deferred);
                allServerInfoSync(ip);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * A null ip selects all servers except those on the machine with one fixed id, otherwise only
     * servers on that ip; a failure on one server is logged without stopping the rest.
     */
    public static void allServerInfoSync(String ip) {
        // 同步全部
        List<ServerInfo> serverInfos = ip==null
                ? ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos().stream().filter(serverInfo1 -> !serverInfo1.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")).collect(Collectors.toList())
                : ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip);
        logger.debug("同步serverId开始，serverInfos:{}", serverInfos.stream().map(e -> e.getIpPortServerName()).collect(Collectors.toList()));
        for (ServerInfo serverInfo : serverInfos) {
            try {
                syncServerId(serverInfo.getMachineInfo().getIp(),serverInfo.getServerName(),serverInfo.getServerport(),serverInfo.getServerDir(),serverInfo.getId());
            } catch (Exception e) {
                logger.error("同步id error3",e);
            }
        }
    }

    /**
     * Builds the key ip-port-name-absolutePath and syncs only when id, ip, name and dir are
     * non-empty and port is non-null.
     */
    public static  void syncServerId(String ip,String serverName, String serverPort, String serverDir, String serverId) {
        if (StringUtils.isNotEmpty(serverId) && StringUtils.isNotEmpty(ip) && StringUtils.isNotEmpty(serverName) && StringUtils.isNotEmpty(serverDir) && serverPort != null) {
            // A redis server whose directory is itself named redis is synced under two keys, the
            // second with the port appended right after the path.
            if (serverName.equals("redis") && new File(serverDir).getName().equals("redis")) {
                String ipPortServerNameServerPath = ip +"-"+ serverPort+"-"+serverName+"-" + new File(serverDir).getAbsolutePath();
                getInstance().syncServerId(ip,ipPortServerNameServerPath,serverId);

                ipPortServerNameServerPath = ip +"-"+ serverPort+"-"+serverName+"-" + new File(serverDir).getAbsolutePath() + serverPort;
                getInstance().syncServerId(ip,ipPortServerNameServerPath,serverId);
                return;
            }
            String ipPortServerNameServerPath = ip +"-"+ serverPort+"-"+serverName+"-" + new File(serverDir).getAbsolutePath();
            getInstance().syncServerId(ip,ipPortServerNameServerPath,serverId);
        }
    }

    /**
     * Endless loop pushing installed servers to agents every 10 seconds; errors are caught per
     * agent inside robotInstallServerSync.
     */
    public static class RobotInstallServerThread implements Runnable{
        @Override
        public void run(){
            while (true) {
                robotInstallServerSync();
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void robotInstallServerSync() {

        List<Map<String, Object>> agents = MonitorAgentManager.getInstance().getAllAgent();
        for(Map<String, Object> agent:agents){
            try {
                // The agent with ID 1 is skipped; ID must be non-null, as toString is called on
                // it.
                if("1".equals(agent.get("ID").toString())){
                    continue;
                }
                String code = agent.get("code" )+ "";
                String ip = agent.get("ip" )+ "";
                List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip);
                if (serverInfos == null || serverInfos.size() == 0) {
                    continue;
                }
                logger.info("RobotInstallServerHandler,serverInfos:{}",serverInfos);
                // Drops servers with no start script, servers already scanned (isScanned 1) and
                // servers whose install flag is set to anything but 1; a null install flag keeps
                // the server.
                serverInfos.removeIf(serverInfo -> serverInfo.getStartServerSh() == null || (serverInfo.getIsScanned() != null && serverInfo.getIsScanned() == 1) ||
                        (serverInfo.getIsInstalled() != null && serverInfo.getIsInstalled() != 1));
                logger.info("RobotInstallServerHandler,send,serverInfos:{}",serverInfos);
                if (serverInfos.size() > 0) {
                    List<Map<String,Object>> alldata = new ArrayList<>();
                    for (ServerInfo serverInfo : serverInfos){
                        alldata.add(POJOUtil.beanToMap(serverInfo));
                    }
                    // The remaining servers are sent as maps to the agent's
                    // RobotInstallServerHandler, addressed by the agent code instead of its ip.
                    SendMsgProcessor.getInstance().sendDataToClient(code, "e10", "RobotInstallServerHandler", alldata);
                }
            } catch (Exception ex) {
                logger.error("同步id error4",ex);
            }
        }
    }

    /**
     * Sends one server to the agent found by its machine ip, then blocks for 3 seconds before
     * returning the send result.
     */
    public static boolean syncServerInfo(ServerInfo serverInfo) {
        List<ServerInfo> serverInfos = new ArrayList<>();
        serverInfos.add(serverInfo);

        Map<String,Object> agent = MonitorAgentManager.getInstance().getAgentByIp(serverInfo.getMachineInfo().getIp());
        boolean rs = SendMsgProcessor.getInstance().sendDataToClient((String)agent.get("code"), "e10", "RobotInstallServerHandler", serverInfos);
        try {
            // 发送后等待3秒
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            // An interrupt during the wait is rethrown unchecked, so the caller gets an exception
            // instead of the send result.
            throw new RuntimeException(e);
        }
        return rs;
    }
}
