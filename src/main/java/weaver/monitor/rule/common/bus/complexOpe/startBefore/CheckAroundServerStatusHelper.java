/*
 * Runs the checks that must pass before a server is started, throwing BaseException to block the
 * start when one fails. aroundServerCheck picks the checks by server name. Supporting services are
 * checked for a started instance through ServerInfoManager and ServerAction. For most servers it
 * also tests, on the server's own machine through DBUtil, that the configured database can be
 * reached. Each check can be switched off by a system property.
 */
package weaver.monitor.rule.common.bus.complexOpe.startBefore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.vo.output.check.CheckDbResult;

/**
 * 检查周边服务启动状态帮助类
 */
public class CheckAroundServerStatusHelper {
    /**
     * Per-thread map from supporting service name to whether a started instance was found;
     * checkAroundServerStatus reads it and builds a new map when the thread has none.
     */
    private static InheritableThreadLocal<Map<String, Boolean>> aroundServerStatusCache = new InheritableThreadLocal<>();

    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);

    /**
     * 启动时候，检查周边服务状态
     * @param serverInfo
     */
    public static void aroundServerCheck(ServerInfo serverInfo) {
        //检查周边服务状态,如果周边服务没有启动，则以异常方式提示用户先去启动周边服务
        if(serverInfo.getServerName().equals("weaver-intunifyauth-backserver")){
            // The server named weaver-intunifyauth-backserver needs only redis, while every other
            // server also needs rabbitmq, nacos and a database connection, checked in this order
            // so the first failure stops the rest.
            checkAroundServerStatus("redis");
        }else {
            checkAroundServerStatus("redis");
            checkAroundServerStatus("rabbitmq");
            checkAroundServerStatus("nacos");
            checkDbConnectionStatus(serverInfo);
        }
    }

    /**
     * 检查周边异常
     * @param serverName
     */
    private static void checkAroundServerStatus(String serverName) {
        // The property start.server.check.<name> defaults to "1"; only the exact value "0" skips
        // the check.
        if(SystemSetting.getRealProperty("start.server.check."+serverName, "1").equals("0")){//此项检查被关闭
            return;
        }
        //先从线程缓存中取状态
        Map<String, Boolean> aroundServerStatus = aroundServerStatusCache.get();
        if(aroundServerStatus == null){
            aroundServerStatus = new HashMap<>();
        }

        // A missing or null entry means the status is unknown, so the instances registered under
        // that service name are fetched and the result is stored in the map.
        if (!aroundServerStatus.containsKey(serverName) || aroundServerStatus.get(serverName)==null) {
            //缓存器里面未查到服务状态，查询数据库，设置缓存
            List<ServerInfo> redises = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
            // With no registered instance of the service the check passes, so a deployment without
            // that service is not blocked.
            if (CollectionUtils.isEmpty(redises)) {
                // 若未找到周边服务则默认符合要求
                return;
            }
            // The service counts as started when at least one instance reports server status 6;
            // two redis instances with statuses 6 and 2 give true.
            Boolean hasStarted = redises.stream().anyMatch(serverInfo -> ServerAction.getInstance().getStatus(serverInfo).getServerstatus()==6);
            aroundServerStatus.put(serverName, hasStarted);
        }
        // A false result aborts the start with a message asking the user to start the named
        // supporting service first.
        if (!aroundServerStatus.get(serverName)) {
            throw new BaseException("500", "启动失败，请先启动【周边服务>"+serverName+"服务】！",
                    "系统部署开发组-张三（上海）");
        }
    }

    /**
     * 检查数据库是否连接成功
     * @param serverInfo
     */
    private static void checkDbConnectionStatus(ServerInfo serverInfo){
        // Same switch rule as the service checks: start.server.check.db set to "0" skips this
        // test, and any other value runs it.
        if(SystemSetting.getRealProperty("start.server.check.db", "1").equals("0")){//此项检查被关闭
            return;
        }
        Map<String, String> dbparamsMap=new HashMap<>();
        CheckDbResult dbResult;
        try {
            // If the database settings for this server id cannot be read, the check is skipped
            // instead of blocking the start.
            dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", serverInfo.getId()));
        }catch (Exception e){
            //读取数据库配置失败时不检查
            return;
        }
        try {
            // The connection is tested on the server's machine; a RobotStatusException from that
            // machine's agent skips the check.
            dbResult=DBUtil.remoteCheckDbConnection(serverInfo.getMachineInfo().getId(), dbparamsMap);
        }catch (RobotStatusException e){
            //代理状态异常时不检查数据库
            return;
        }

        if (!dbResult.getSuccess()) {
            // Messages are lowercased before matching; a missing-driver failure and an SSL or
            // protocol failure are only logged with the driver class and do not block the start.
            if (dbResult.getMsg().toLowerCase().contains("no suitable driver")){
                logger.error("代理"+serverInfo.getMachineInfo().getIp()+"缺少数据库驱动类"+dbparamsMap.get("driver"));
                return;
            }
            if (dbResult.getMsg().toLowerCase().contains("驱动程序无法通过使用安全套接字层") || dbResult.getMsg().toLowerCase().contains("no appropriate protocol")){
                logger.error(serverInfo.getMachineInfo().getIp()+"驱动类异常"+dbparamsMap.get("driver"));
                return;
            }
            // Any other failure blocks the start, reporting server name, ip and port, the database
            // url and the driver's message.
            throw new BaseException("500", "服务" + serverInfo.getServerName() + "(" + serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport() + ")" + "所在服务器，无法连接数据库" +
                    "\n（" + dbparamsMap.get("url") + "）," +
                    "\n错误信息：" + dbResult.getMsg());
        }
    }

}
