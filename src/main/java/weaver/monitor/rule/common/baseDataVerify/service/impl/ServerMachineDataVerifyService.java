package weaver.monitor.rule.common.baseDataVerify.service.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.baseDataVerify.service.BaseDataVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.BaseVerify;
import weaver.monitor.rule.common.baseDataVerify.vo.VerifyResultVO;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;

/**
 * 安装记录（server_machine）的数据：所在机器要有记录，安装完成的要有安装路径
 */
public class ServerMachineDataVerifyService extends BaseVerify implements BaseDataVerifyService {

    private ServerMachineDataVerifyService() {
    }

    private static class ServerMachineDataVerifyServiceHolder {
        private static final ServerMachineDataVerifyService HOLDER = new ServerMachineDataVerifyService();
    }

    public static ServerMachineDataVerifyService getInstance() {
        return ServerMachineDataVerifyServiceHolder.HOLDER;
    }

    private static final String VERIFY_MESSAGE = "安装记录（server_machine）所在的机器不存在";
    private static final String VERIFY_MESSAGE_1 = "安装记录（server_machine）的安装路径（install_path）为空";

    @Override
    public List<VerifyResultVO> verify() {
        List<VerifyResultVO> rs = new ArrayList<>();
        for (ServerMachine serverMachine : ServerMachineManager.getInstance().getAllEnableServerMachine()) {
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(serverMachine.getMachineId());
            if (machineInfo == null) {
                rs.add(VerifyResultVO.builder().verifyPassed(false).tableName("server_machine").verifyMessage(VERIFY_MESSAGE)
                        .data(serverMachine.getMachineId() + ":" + serverMachine.getServerName()).build());
            } else if (Integer.valueOf(4).equals(serverMachine.getStatus()) && StringUtils.isBlank(serverMachine.getInstallPath())) {
                rs.add(VerifyResultVO.builder().verifyPassed(false).tableName("server_machine").verifyMessage(VERIFY_MESSAGE_1)
                        .data(machineInfo.getIp() + ":" + serverMachine.getServerName()).build());
            }
        }
        return rs;
    }
}
