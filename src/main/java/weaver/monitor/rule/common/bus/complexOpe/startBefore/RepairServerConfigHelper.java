package weaver.monitor.rule.common.bus.complexOpe.startBefore;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ClusterEnvElegantShutdownAction;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.NacosService;

/**
 * 启动前修复服务配置：集群（非单体）环境下，优雅停机时推送到配置中心的该节点下线规则
 * （weaver-common-serviceroute.properties 中的 exclusionRuleMap）在启动前清除，使节点启动后重新接收流量。
 * 单体环境的 nginx 流量在启动完成后切入（ClusterEnvElegantShutdownAction.standAloneOpenNodeAccess）。
 */
public class RepairServerConfigHelper {
    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);

    private RepairServerConfigHelper() {
    }

    public static void repairServerConfig(ServerInfo serverInfo) {
        if (NacosService.isStandAlone()) {
            return;
        }
        if (ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverInfo.getServerName()).size() < 2) {
            return;
        }
        boolean cleared = ClusterEnvElegantShutdownAction.pushConfig(serverInfo, false);
        logger.info("服务{}启动前清除下线规则：{}", serverInfo.getIpPortServerName(), cleared);
    }
}
