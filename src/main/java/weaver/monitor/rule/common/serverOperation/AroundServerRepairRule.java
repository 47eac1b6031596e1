package weaver.monitor.rule.common.serverOperation;

import java.io.File;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * 周边服务的修复：启动前删除服务目录下残留的 weaver-agent 目录（探针），避免服务带着旧探针启动
 */
public class AroundServerRepairRule {
    private static final Logger logger = Logger.getLogger(AroundServerRepairRule.class);

    private static final String WEAVER_AGENT_DIR = "weaver-agent";

    private AroundServerRepairRule() {
    }

    public static void deleteWeaverAgentDir(ServerInfo serverInfo) {
        if (serverInfo.getServerDir() == null) {
            return;
        }
        String machineId = serverInfo.getMachineInfo().getId();
        String agentDir = new File(serverInfo.getServerDir(), WEAVER_AGENT_DIR).getAbsolutePath();
        if (RemoteFileUtil.checkFileExsits(agentDir, machineId)) {
            logger.info("删除{}的{}：{}", serverInfo.getIpPortServerName(), agentDir, RemoteFileUtil.deleteFileForMachineId(agentDir, machineId));
        }
    }
}
