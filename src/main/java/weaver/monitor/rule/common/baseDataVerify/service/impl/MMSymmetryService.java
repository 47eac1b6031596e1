package weaver.monitor.rule.common.baseDataVerify.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.baseDataVerify.service.BaseDataVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.BaseVerify;
import weaver.monitor.rule.common.baseDataVerify.vo.VerifyResultVO;

/**
 * 机器（machine_info）与代理（monitoragent）对应：启用的机器要有代理，代理所在的机器要有记录
 */
public class MMSymmetryService extends BaseVerify implements BaseDataVerifyService {

    private MMSymmetryService() {
    }

    private static class MMSymmetryServiceHolder {
        private static final MMSymmetryService HOLDER = new MMSymmetryService();
    }

    public static MMSymmetryService getInstance() {
        return MMSymmetryServiceHolder.HOLDER;
    }

    private static final String VERIFY_MESSAGE = "机器（machine_info）没有对应的代理（monitoragent）";
    private static final String VERIFY_MESSAGE_1 = "代理（monitoragent）没有对应的机器（machine_info）";

    @Override
    public List<VerifyResultVO> verify() {
        List<VerifyResultVO> rs = new ArrayList<>();
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        MonitorAgentManager monitorAgentManager = MonitorAgentManager.getInstance();
        for (MachineInfo machineInfo : machineInfoManager.getAllNormalMachineInfos()) {
            if (monitorAgentManager.getAgentByMachineId(machineInfo.getId()) == null) {
                rs.add(VerifyResultVO.builder().verifyPassed(false).tableName("machine_info").verifyMessage(VERIFY_MESSAGE)
                        .data(machineInfo.getIp()).build());
            }
        }
        for (Map<String, Object> agent : monitorAgentManager.getAllAgent()) {
            Object machineId = agent.get("machine_id");
            if (machineId == null || machineInfoManager.getMachineInfoById(machineId.toString()) == null) {
                rs.add(VerifyResultVO.builder().verifyPassed(false).tableName("monitoragent").verifyMessage(VERIFY_MESSAGE_1)
                        .data(String.valueOf(agent.get("ip"))).build());
            }
        }
        return rs;
    }
}
