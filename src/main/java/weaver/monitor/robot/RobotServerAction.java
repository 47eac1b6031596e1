/*
 * Talks to the monitoring agents on cluster machines to discover the services each one runs and to
 * query, check, start and stop those services. Agent rows come from the monitoragent table;
 * getServerlistSync runs one pooled task per agent, each sending an INFO request and adding parsed
 * ServerInfo objects to a shared CopyOnWriteArrayList, while a CyclicBarrier holds the caller
 * until every task arrives or five seconds pass before the results go into ServerInfoManager. The
 * per-service calls send the ServerInfo as a map through HttpClient.doPostSecurity, judge the
 * reply with ResultDto.checkrespon and write monitorstatus, serverstatus and access status back
 * onto the passed object. startServer and stopServer send the operation and then poll getStatus
 * until the expected status appears. The one instance is reached through getInstance.
 */
package weaver.monitor.robot;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.startFailed.StartFailedHelper;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.POJOUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.output.check.CheckAccessResult;

public class RobotServerAction {

    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);
    private static ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);

    /**
     * The only instance is the holder field returned by getInstance.
     */
    private RobotServerAction() {
    }


    /**
     * The barrier has one party per agent plus one for the calling thread. With no agents it has a
     * single party, so the caller trips it at once and nothing is stored.
     */
    public void getServerlistSync() {
        List<Map<String, Object>> agentlist = getAllData();
        final List<ServerInfo> serverInfos = new CopyOnWriteArrayList<>();
        // 栅栏同步 获取成功 再更新内存
        int threadCount = agentlist.size() + 1;
        CyclicBarrier barrier = new CyclicBarrier(threadCount);
        final long starttime = System.currentTimeMillis();
        for (int i = 0; i < agentlist.size(); i++) {
            Map<String, Object> monitoragent = agentlist.get(i);
            Executor getServerListThreadPool = ExecutorFactory.getCachedThreadPool("getServerListSync");
            getServerListThreadPool.execute(() -> {
                try {
                    getECServerInfo(monitoragent.get("ip") + "", serverInfos);
                } catch (final Throwable ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        barrier.await(5, TimeUnit.SECONDS);
                    } catch (final TimeoutException e) {
                        logger.error("同步集群服务超时退出等待!");
                    } catch (final BrokenBarrierException e) {
                    } catch (final InterruptedException e) {
                        logger.error("同步集群服务中断退出等待!");
                    }
                }
            });
        }
        try {
            // After a timeout the caller goes on with whatever has been collected; the loop below
            // iterates a snapshot of the list, so services appended later by slow tasks are not
            // stored.
            barrier.await(5, TimeUnit.SECONDS);
        } catch (final TimeoutException e) {
            logger.error("同步集群服务超时退出等待!");
        } catch (final BrokenBarrierException e) {
        } catch (final InterruptedException e) {
            logger.error("同步集群服务中断退出等待!");
        }

        for (ServerInfo serverInfo : serverInfos) {
            // With the default "0", services that MicroServerManager does not already know are
            // dropped; any other value lets scanned services be stored.
            String asis = SystemSetting.getProperty("allow-scanning-into-storage", "0");
            // Replaces the machine info parsed from the agent reply with the registered
            // MachineInfo for the same IP.
            serverInfo.setMachineInfo(MachineInfoManager.getInstance().getMachineInfoByIp(serverInfo.getMachineInfo().getIp()));
            // 未登记的服务仅在允许扫描入库时录入
            if (MicroServerManager.getInstance().queryAllById(serverInfo.getId()) == null && "0".equals(asis)) {
                continue;
            }
            serverInfo.setEnable("1");
            ServerInfoManager.getInstance(ActionType.OTHER).putServerInfo(serverInfo);
        }
        logger.info("同步代理服务列表耗时：{}ms", System.currentTimeMillis() - starttime);
    }

    /**
     * Queues one GetServerlistThread per agent and returns at once, with no barrier, so each task
     * stores results itself. All tasks share one list, so a task's loop also handles services
     * already added by other tasks.
     */
    public void getServerlist() {
        List<Map<String, Object>> agentlist = getAllData();
        final List<ServerInfo> serverInfos = new CopyOnWriteArrayList<>();
        int threadCount = agentlist.size() + 1;
        for (int i = 0; i < agentlist.size(); i++) {
            Map<String, Object> monitoragent = agentlist.get(i);
            Executor getServerListThreadPool = ExecutorFactory.getCachedThreadPool("getServerList");
            getServerListThreadPool.execute(new GetServerlistThread(monitoragent.get("ip") + "", serverInfos));
        }
    }

    /**
     * Fetches one agent's services into the shared list, then registers the list's contents under
     * the same allow-scanning-into-storage rule as getServerlistSync. Any error is printed and
     * swallowed.
     */
    private class GetServerlistThread implements Runnable {
        private String ip;
        private List<ServerInfo> serverInfos;

        public GetServerlistThread(String ip, List<ServerInfo> serverInfos) {
            this.ip = ip;
            this.serverInfos = serverInfos;
        }

        public void run() {
            try {
                getECServerInfo(ip, serverInfos);
                for (ServerInfo serverInfo : serverInfos) {
                    String asis = SystemSetting.getProperty("allow-scanning-into-storage", "0");
                    serverInfo.setMachineInfo(MachineInfoManager.getInstance().getMachineInfoByIp(serverInfo.getMachineInfo().getIp()));
                    // 未登记的服务仅在允许扫描入库时录入
                    if (MicroServerManager.getInstance().queryAllById(serverInfo.getId()) == null && "0".equals(asis)) {
                        continue;
                    }
                    serverInfo.setEnable("1");
                    ServerInfoManager.getInstance(ActionType.OTHER).putServerInfo(serverInfo);
                }
            } catch (final Throwable ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * The holder class is initialized on the first call, which creates the instance exactly once.
     */
    public static RobotServerAction getInstance() {
        return ServerActionHolder.SERVER;
    }

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Returns one map per agent row with the columns ID, ip, port, agenttype and alias.
     */
    public List<Map<String, Object>> getAllData() {
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList("select ID,ip,port,agenttype,alias from monitoragent");
        // 主节点自身的代理（ID 为 1）不经 HTTP 询问，主节点的服务由本机扫描
        mapList.removeIf(agent -> "1".equals(agent.get("ID") + ""));
        return mapList;
    }

    /**
     * Counts getECServerInfo calls to throttle response logging.
     */
    private static int count = 0;

    /**
     * Sends an INFO request with an empty body to the agent at ip, parses the JSON reply and adds
     * one ServerInfo per entry in its data list, converting the nested machineInfo map separately.
     * A reply without data adds nothing; parse or cast failures propagate to the caller.
     */
    private void getECServerInfo(String ip, List<ServerInfo> serverInfos) throws Throwable {
        String response = HttpClient.doPostSecurity("INFO", "e-monitor-robot-e10",
                ip, new HashMap<>());
        // 每10次打印一次代理响应
        if (count % 10 == 0) {
            logger.info("E10INFO---->" + response);
        } else if (count == 10001) {
            count = 0;
        }
        count++;

        Map<String, Object> map = JsonUtil.toObjectMap(response);
        List<Map<String, Object>> serverInfoList = (List<Map<String, Object>>) map.get("data");
        if (serverInfoList != null) {
            for (Map<String, Object> server : serverInfoList) {
                ServerInfo serverInfo = mapToObject(server, ServerInfo.class);
                serverInfo.setMachineInfo(mapToObject((Map<String, Object>) server.get("machineInfo"), MachineInfo.class));
                serverInfos.add(serverInfo);
            }
        }
    }

    /**
     * Converts by serializing the map to JSON text and parsing it back into the target class with
     * fastjson.
     */
    public <T> T mapToObject(Map map, Class<T> clz) {
        return JSON.parseObject(JSON.toJSONString(map), clz);
    }

    private static class ServerActionHolder {
        private static final RobotServerAction SERVER = new RobotServerAction();
    }

    /**
     * Sends STATUS with the service as a map, updates the passed object in place, persists the
     * status through updateServerStatus and returns the same object. On success it sets
     * monitorstatus 1 and copies serverstatus, pid and the access message from the reply data; an
     * unsuccessful reply or an exception sets monitorstatus 0 and serverstatus 1 along with an
     * access message describing the error.
     */
    public ServerInfo getStatus(ServerInfo serverInfo) {
        String respon = HttpClient.doPostSecurity("STATUS",
                "e-monitor-robot-e10", serverInfo.getMachineInfo().getIp(), POJOUtil.beanToMap(serverInfo), 120000, 60000);
        if (respon == null) {
            serverInfo.setMonitorstatus(0);
        }
        try {
            Map<String, Object> response = new HashMap<>();
            // This parse only looks for a checkSalt error; any exception here, such as a reply
            // without a message field, is ignored, and checkrespon below still decides the
            // outcome.
            try {
                response = JsonUtil.toObjectMap(respon);
                if (response.get("message").equals("checkSalt error")) {
                    logger.error("ip:{},代理密钥错误,无法连接!", serverInfo.getMachineInfo().getIp());
                    serverInfo.setMonitorstatus(0);
                }
            } catch (Exception e) {
            }

            ResultDto checkrespon = ResultDto.checkrespon(respon);
            if (checkrespon.isSuccess()) {

                serverInfo.setMonitorstatus(1);
                Map<String, Object> serverInfoMap = (Map<String, Object>) checkrespon.getData();
                serverInfo.setServerstatus((Integer) serverInfoMap.get("serverstatus"));
                serverInfo.setPid((Integer) serverInfoMap.get("pid"));
                // accessStatus changes only when the reply carries a non-null msg; otherwise the
                // previous value stays.
                if (serverInfoMap.get("accessStatus") != null && ((Map<String, Object>) serverInfoMap.get("accessStatus")).get("msg") != null) {
                    serverInfo.setAccessStatus(CheckAccessResult.builder().msg((String) ((Map<String, Object>) serverInfoMap.get("accessStatus")).get("msg")).build());
                }
            } else {
                logger.error("检测异常，代理返回异常:{}", respon);
                serverInfo.setMonitorstatus(0);
                serverInfo.setServerstatus(1);
                serverInfo.setAccessStatus(CheckAccessResult.builder().msg("检测异常，代理返回异常" + respon).build());
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("获取服务状态异常,ip:" + serverInfo.getMachineInfo().getIp(), e);
            serverInfo.setMonitorstatus(0);
            serverInfo.setServerstatus(1);
            serverInfo.setAccessStatus(CheckAccessResult.builder().msg("检测异常,请求代理异常" + e.getMessage()).build());
        }
        // 更新服务状态
        ServerInfoManager.getInstance(ActionType.OTHER).updateServerStatus(serverInfo);
        return serverInfo;
    }

    public ServerInfo getServerRunningState(ServerInfo serverInfo) {
        // Only the ID of the argument is used: the stored copy replaces it, and get(0) throws if
        // none is stored for that ID.
        serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverInfo.getId()).get(0);
        String respon = HttpClient.doPostSecurity("ServerRunningState",
                "e-monitor-robot-e10", serverInfo.getMachineInfo().getIp(), POJOUtil.beanToMap(serverInfo));
        // Monitorstatus reflects only whether any reply arrived; the serverstatus result is
        // returned but not persisted.
        if (respon == null) {
            serverInfo.setMonitorstatus(0);
        } else {
            serverInfo.setMonitorstatus(1);
        }

        try {
            ResultDto checkrespon = ResultDto.checkrespon(respon);
            if (checkrespon.isSuccess()) {
                serverInfo.setServerstatus((Integer) checkrespon.getData());
            } else {
                serverInfo.setServerstatus(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverInfo;
    }

    /**
     * Returns the reply data map on success. An unsuccessful reply, or data that is not a Map and
     * fails the cast inside the inner try, leaves the empty map; null data returns null.
     */
    public Map<String, Object> getAccessException(ServerInfo serverInfo) {
        Map<String, Object> rs = new HashMap<>();
        serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverInfo.getId()).get(0);
        String respon = HttpClient.doPostSecurity("getAccessException",
                "e-monitor-robot-e10", serverInfo.getMachineInfo().getIp(), POJOUtil.beanToMap(serverInfo));
        try {
            ResultDto checkrespon = ResultDto.checkrespon(respon);
            if (checkrespon.isSuccess()) {
                try {
                    rs = (Map<String, Object>) checkrespon.getData();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rs;
    }

    /**
     * Returns the Boolean reply data; an unsuccessful reply also sets monitorstatus 0 and returns
     * false.
     */
    public boolean getAccess(ServerInfo serverInfo) {
        String acrespon = HttpClient.doPostSecurity("ACCESS",
                "e-monitor-robot-e10", serverInfo.getMachineInfo().getIp(), POJOUtil.beanToMap(serverInfo));
        if (acrespon == null) {
            serverInfo.setMonitorstatus(0);
        }
        ResultDto accheckrespon = ResultDto.checkrespon(acrespon);
        if (accheckrespon.isSuccess()) {
            return (Boolean) accheckrespon.getData();
        } else {
            serverInfo.setMonitorstatus(0);
            return false;
        }
    }

    /**
     * Same request shape as getAccess, but an unsuccessful reply returns false without touching
     * monitorstatus.
     */
    public boolean modifyRobotServerId(ServerInfo serverInfo) {
        String acrespon = HttpClient.doPostSecurity("modifyRobotServerId",
                "e-monitor-robot-e10", serverInfo.getMachineInfo().getIp(), POJOUtil.beanToMap(serverInfo));
        if (acrespon == null) {
            serverInfo.setMonitorstatus(0);
        }
        ResultDto accheckrespon = ResultDto.checkrespon(acrespon);
        if (accheckrespon.isSuccess()) {
            return (Boolean) accheckrespon.getData();
        } else {
            return false;
        }
    }

    /**
     * The STOP reply is not checked; success is judged only by polling. There are up to five polls
     * with a two-second sleep after each, and serverstatus 1 counts as stopped. Every poll
     * persists the status through getStatus, and an interrupt during the sleep is swallowed.
     */
    public boolean stopServer(ServerInfo serverInfo) {
        opServer(serverInfo, "STOP");
        for (int i = 0; i < 5; i++) {
            serverInfo = getStatus(serverInfo);
            if (serverInfo.getServerstatus() == 1) {
                logger.info("代理停止服务:{},成功", serverInfo);
                return true;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
        }
        return false;
    }

    /**
     * There are up to 30 polls two seconds apart, and serverstatus 5 or 6 counts as started. If
     * neither appears, the message from the START reply is saved through StartFailedHelper before
     * returning false.
     */
    public boolean startServer(ServerInfo serverInfo) {
        ResultDto checkrespon = opServer(serverInfo, "START");
        for (int i = 0; i < 30; i++) {
            serverInfo = getStatus(serverInfo);
            if (serverInfo.getServerstatus() == 6 || serverInfo.getServerstatus() == 5) {
                return true;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
        }
        StartFailedHelper.getInstance().saveStartFailedInfo(serverInfo,checkrespon.getMsg());
        return false;
    }

    /**
     * 向代理发送服务操作请求，停止请求无响应时重试一次
     */
    private ResultDto opServer(ServerInfo serverInfo, final String type) {
        // This overload takes the service ID rather than an agent IP. Only a null reply to STOP
        // triggers the retry, which passes a smaller first timeout value; an error reply is not
        // retried.
        String respon = HttpClient.doPostSecurity(type, serverInfo.getId(),
                POJOUtil.beanToMap(serverInfo), 240000, 120000);
        logger.info("代理{}服务:{},返回：{}", type, serverInfo, respon);
        if (respon == null && type.equals("STOP")) {
            respon = HttpClient.doPostSecurity(type, serverInfo.getId(),
                    POJOUtil.beanToMap(serverInfo), 120000, 120000);
        }
        logger.info("opServer:{},serverInfo:{},response:{}", type, serverInfo, respon);
        ResultDto checkrespon = ResultDto.checkrespon(respon);
        return checkrespon;
    }

}
