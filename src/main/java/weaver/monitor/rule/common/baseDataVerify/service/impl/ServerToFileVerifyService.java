package weaver.monitor.rule.common.baseDataVerify.service.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.baseDataVerify.service.BaseDataVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.BaseVerify;
import weaver.monitor.rule.common.baseDataVerify.vo.VerifyResultVO;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * 运维平台记录的服务在服务路径（server_dir）下找不到服务特征文件（bin/catalina.sh 或 script/start.sh）
 */
public class ServerToFileVerifyService extends BaseVerify implements BaseDataVerifyService {

    private ServerToFileVerifyService() {
    }

    private static class ServerToFileVerifyServiceHolder {
        private static final ServerToFileVerifyService HOLDER = new ServerToFileVerifyService();
    }

    public static ServerToFileVerifyService getInstance() {
        return ServerToFileVerifyServiceHolder.HOLDER;
    }

    private static final Logger logger = Logger.getLogger(ServerToFileVerifyService.class);

    private static final List<String> serverBasisFiles = Arrays.asList("bin/catalina.sh", "script/start.sh");

    private static final List<String> excludeServers = Arrays.asList("weaver-im", "weaver-im-leveldb", "weaver-serverless",
            "ecode-ide", "weaver-gateway", "weaver-open-gateway");

    private static final String VERIFY_MESSAGE = "运维平台记录的服务在服务路径（server_dir）下不存在，请检查";
    private static final String VERIFY_MESSAGE_ERROR = "运维平台记录的服务在服务路径（server_dir）下不存在，检测异常，请联系管理员处理!";

    @Override
    public List<VerifyResultVO> verify() {
        List<VerifyResultVO> rs = new ArrayList<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            // server_dir 为空的由 SIRealPathVerifyService 报告
            if (!"E10_MICRO".equals(serverInfo.getServertype()) || excludeServers.contains(serverInfo.getServerName())
                    || StringUtils.isEmpty(serverInfo.getServerDir()) || serverInfo.getMachineInfo() == null) {
                continue;
            }
            try {
                String ip = serverInfo.getMachineInfo().getIp();
                boolean local = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
                boolean found = serverBasisFiles.stream().anyMatch(s -> {
                    String path = new File(serverInfo.getServerDir(), s).getAbsolutePath();
                    return local ? new File(path).exists() : RemoteFileUtil.exists(path, ip);
                });
                if (!found) {
                    rs.add(VerifyResultVO.builder().verifyPassed(false).tableName("server_info").verifyMessage(VERIFY_MESSAGE)
                            .data(formatServerInfo(serverInfo) + ":" + serverInfo.getServerDir()).build());
                }
            } catch (Exception e) {
                logger.error("ServerToFileVerifyService 检查服务{}异常", serverInfo.getServerName(), e);
                rs.add(VerifyResultVO.builder().verifyPassed(false).verifyMessage(VERIFY_MESSAGE_ERROR).data(formatServerInfo(serverInfo)).build());
            }
        }
        return rs;
    }
}
