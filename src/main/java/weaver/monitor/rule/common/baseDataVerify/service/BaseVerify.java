package weaver.monitor.rule.common.baseDataVerify.service;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * 基础数据校验的公共部分
 */
public abstract class BaseVerify {

    /**
     * 校验结果中服务的写法：机器ip:服务名
     */
    protected String formatServerInfo(ServerInfo serverInfo) {
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        return (machineInfo == null ? "" : machineInfo.getIp()) + ":" + serverInfo.getServerName();
    }
}
