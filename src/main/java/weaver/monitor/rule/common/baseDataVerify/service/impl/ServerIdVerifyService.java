package weaver.monitor.rule.common.baseDataVerify.service.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.baseDataVerify.service.BaseDataVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.BaseVerify;
import weaver.monitor.rule.common.baseDataVerify.vo.VerifyResultVO;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;

/**
 * 服务ID与安装记录不一致：安装完成的服务在 server_info 中的记录（同一机器、同一服务名）的 id 应与安装记录（server_machine）的 id 相同
 */
public class ServerIdVerifyService extends BaseVerify implements BaseDataVerifyService {

    private ServerIdVerifyService() {
    }

    private static class ServerIdVerifyServiceHolder {
        private static final ServerIdVerifyService HOLDER = new ServerIdVerifyService();
    }

    public static ServerIdVerifyService getInstance() {
        return ServerIdVerifyServiceHolder.HOLDER;
    }

    private static final String VERIFY_MESSAGE = "服务ID（server_info.id）与安装记录（server_machine.id）不一致";

    @Override
    public List<VerifyResultVO> verify() {
        List<VerifyResultVO> rs = new ArrayList<>();
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerMachine serverMachine : ServerMachineManager.getInstance().getAllEnableAndInstalledData()) {
            for (ServerInfo serverInfo : serverInfos) {
                if (serverInfo.getMachineInfo() != null
                        && StringUtils.equals(serverInfo.getMachineInfo().getId(), serverMachine.getMachineId())
                        && StringUtils.equals(serverInfo.getServerName(), serverMachine.getServerName())
                        && !StringUtils.equals(serverInfo.getId(), serverMachine.getId())) {
                    rs.add(VerifyResultVO.builder().verifyPassed(false).tableName("server_info").verifyMessage(VERIFY_MESSAGE)
                            .data(formatServerInfo(serverInfo) + ":" + serverInfo.getId() + "," + serverMachine.getId()).build());
                }
            }
        }
        return rs;
    }
}
