package weaver.monitor.manager;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * 代理机器码校验：安装代理时把运维平台的机器码（设置 machine.key）写入代理的 app/conf/robot.properties
 * （weaver.monitor.robot.machine.key），两者不一致的代理不能加入集群。
 */
public class MachineKeyErrorManager {
    private static final String ROBOT_PROPERTIES = "/app/conf/robot.properties";
    private static final String ROBOT_MACHINE_KEY = "weaver.monitor.robot.machine.key";

    private static class MachineKeyErrorManagerHolder {
        private static final MachineKeyErrorManager HOLDER = new MachineKeyErrorManager();
    }

    public static MachineKeyErrorManager getInstance() {
        return MachineKeyErrorManagerHolder.HOLDER;
    }

    private MachineKeyErrorManager() {
    }

    /**
     * 该 ip 上代理的机器码是否与运维平台的不一致。运维平台未设置机器码、或读不到代理配置时不判为不一致。
     */
    public boolean isErrorIp(String ip) {
        String machineKey = SystemSetting.getProperty("machine.key");
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (StringUtils.isBlank(machineKey) || machineInfo == null) {
            return false;
        }
        JSONObject robotProperties = RemoteFileUtil.getPropAll(machineInfo.getMonitorDir() + ROBOT_PROPERTIES, ip);
        return robotProperties != null && !machineKey.equals(robotProperties.getString(ROBOT_MACHINE_KEY));
    }
}
