package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.warn.WarnDisableCache;

/**
 * kafka的特殊处理
 */
public class KafkaUtils {

    private static Logger logger = Logger.getLogger(KafkaUtils.class);

    /**
     * Blocks the calling thread for about 123 seconds: 3 s between stop and start, then 20 × 6 s =
     * 120 s before warnings return.
     */
    public static void restartKafka(ServerInfo serverInfo) {
        LogUtil.writeLog("ClearMonitorLog", "", "清理日志 准备重启kafka" + JSONObject.toJSONString(serverInfo));
        //停止实例
        HashMap<String, Object> serverInfoMap = new HashMap<>();
        // Stop and start receive only the id.
        serverInfoMap.put("id", serverInfo.getId());
        //1.停止告警
        LogUtil.writeLog("ClearMonitorLog", "", "清理日志 关闭kafka告警" + JSONObject.toJSONString(serverInfo));
        // The status warning is disabled before the stop so the deliberate outage does not raise
        // an alert. It is re-enabled after the full wait, or at once if stopping or starting fails.
        WarnDisableCache.Config.config("AroundServerStatusWarning", serverInfo.getServerName())
                .disable();
        try {
        //2.停止实例
        LogUtil.writeLog("ClearMonitorLog", "", "清理日志 停止kafka" + JSONObject.toJSONString(serverInfo));
        ServerAction.getInstance().stopServer(serverInfoMap);
        logger.info("清理日志 重启kafka" + JSONObject.toJSONString(serverInfo));
        //3.休眠三秒
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        logger.info("清理日志 重启kafka" + JSONObject.toJSONString(serverInfo));
        //4.拉起服务
        LogUtil.writeLog("ClearMonitorLog", "", "清理日志 启动kafka" + JSONObject.toJSONString(serverInfo));
        ServerAction.getInstance().startServer(serverInfoMap);
        //5.等待启动,2分钟
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(6000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        } finally {
        LogUtil.writeLog("ClearMonitorLog", "", "清理日志 开启kafka告警" + JSONObject.toJSONString(serverInfo));
        WarnDisableCache.Config.config("AroundServerStatusWarning", serverInfo.getServerName())
                .enable();
        }
    }

}
