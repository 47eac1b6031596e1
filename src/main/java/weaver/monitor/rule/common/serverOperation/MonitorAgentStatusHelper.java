/*
 * Decides whether the monitoring agent on a machine has been lost. It has when the agent manager
 * does not record status "1" for the machine's IP. It has also been lost when the health call
 * through HttpClient.doPostSecurity returns nothing twice, 500 ms apart, or answers without both a
 * non-zero status and data "yes". It returns true for lost and false for alive.
 */
package weaver.monitor.rule.common.serverOperation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.connect.HttpClient;

public class MonitorAgentStatusHelper {
    private static Logger logger = Logger.getLogger(MonitorAgentStatusHelper.class);

    /**
     * 判断代理是否失联
     */
    public static boolean checkAgentLose(MachineInfo machineInfo) {
        Map<String, Object> agent = MonitorAgentManager.getInstance().getAgentByIp(machineInfo.getIp());
        // The string concatenation turns a missing or null status into "null", which counts as
        // offline.
        if (!("" + agent.get("monitorstatus")).equals("1")) {//离线
            return true;
        }
        Map<String, Object> rq = new HashMap<>();
        rq.put("test", "yes");
        // Sends {"test":"yes"} and passes 60000 for both timeout arguments, so one probe can block
        // for a long time.
        String response = HttpClient.doPostSecurity("robotHttpHealth", "e-monitor-robot-e10", machineInfo.getIp(), rq, 60000, 60000);
        if (response == null || response.isEmpty()) {
            logger.info("代理失联，探活接口失败，返回{}", response);
            try {
                // An interruption during the pause is ignored and the retry still happens.
                Thread.sleep(500);
            } catch (InterruptedException e) {

            }
            response = HttpClient.doPostSecurity("robotHttpHealth", "e-monitor-robot-e10", machineInfo.getIp(), rq, 60000, 60000);
            if (response == null || response.isEmpty()) {
                logger.info("代理失联，探活接口失败，返回{}", response);
                return true;
            }
        }
        JSONObject jsonObject = JSON.parseObject(response);
        Integer status = jsonObject.getInteger("status");
        String data = jsonObject.getString("data");
        // Only a non-zero status together with data "yes" means alive. For example,
        // {"status":1,"data":"yes"} returns false, while {"status":0,"data":"yes"} or a missing
        // status returns true.
        if (status != null && status != 0) {
            if (data != null && data.equals("yes")) {
                return false;
            } else {
                logger.info("代理失联，探活接口失败，返回{}", response);
                return true;
            }
        } else {
            logger.info("代理失联，探活接口失败，返回{}", response);
            return true;
        }
    }
}
