package weaver.monitor.rule.common.baseDataVerify.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.baseDataVerify.service.BaseDataVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.BaseVerify;
import weaver.monitor.rule.common.baseDataVerify.vo.VerifyResultVO;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;

/**
 * 安装记录（server_machine）与服务记录（server_info）对应：安装完成的服务要有同 id 的服务记录，
 * 由安装登记的服务记录（isInstalled=1）要有安装完成的安装记录
 */
public class SMSISymmetryService extends BaseVerify implements BaseDataVerifyService {

    private SMSISymmetryService() {
    }

    private static class SMSISymmetryServiceHolder {
        private static final SMSISymmetryService HOLDER = new SMSISymmetryService();
    }

    public static SMSISymmetryService getInstance() {
        return SMSISymmetryServiceHolder.HOLDER;
    }

    private static final String VERIFY_MESSAGE = "安装记录（server_machine）没有对应的服务记录（server_info）";
    private static final String VERIFY_MESSAGE_1 = "服务记录（server_info）没有对应的安装记录（server_machine）";

    @Override
    public List<VerifyResultVO> verify() {
        List<VerifyResultVO> rs = new ArrayList<>();
        List<ServerMachine> serverMachines = ServerMachineManager.getInstance().getAllEnableAndInstalledData();
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        Set<String> serverInfoIds = serverInfos.stream().map(ServerInfo::getId).collect(Collectors.toSet());
        Set<String> serverMachineIds = serverMachines.stream().map(ServerMachine::getId).collect(Collectors.toSet());
        for (ServerMachine serverMachine : serverMachines) {
            if (!serverInfoIds.contains(serverMachine.getId())) {
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(serverMachine.getMachineId());
                rs.add(VerifyResultVO.builder().verifyPassed(false).tableName("server_machine").verifyMessage(VERIFY_MESSAGE)
                        .data((machineInfo == null ? serverMachine.getMachineId() : machineInfo.getIp()) + ":" + serverMachine.getServerName()).build());
            }
        }
        for (ServerInfo serverInfo : serverInfos) {
            if (Integer.valueOf(1).equals(serverInfo.getIsInstalled()) && !serverMachineIds.contains(serverInfo.getId())) {
                rs.add(VerifyResultVO.builder().verifyPassed(false).tableName("server_info").verifyMessage(VERIFY_MESSAGE_1)
                        .data(formatServerInfo(serverInfo)).build());
            }
        }
        return rs;
    }
}
