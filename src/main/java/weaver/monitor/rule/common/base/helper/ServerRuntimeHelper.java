package weaver.monitor.rule.common.base.helper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * 从服务运行中的进程取得运行参数
 */
public class ServerRuntimeHelper {

    /**
     * 启动参数中 dubbo 端口的参数名，依次查找
     */
    private static final List<String> DUBBO_PORT_KEYS = Arrays.asList("weaver.framework.registrycenter.rpcport",
            "dubbo.protocol.port", "dubbo.protocols.dubbo.port");

    private ServerRuntimeHelper() {
    }

    /**
     * 服务进程启动参数（-D参数名=端口）中的 dubbo 端口；服务不存在、进程未运行或没有该参数时为 null
     */
    public static String getDubboPort(String serverId) throws RobotStatusException {
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        if (serverInfos.isEmpty()) {
            return null;
        }
        ServerInfo serverInfo = serverInfos.get(0);
        List<OSProcessSimple> processes = OshiScanHelper.getInstance().getProcessByProcessPath(new File(serverInfo.getServerDir()).getAbsolutePath(),
                serverInfo.getMachineInfo(), process -> process.getCommandLine() != null);
        for (OSProcessSimple process : processes) {
            for (String key : DUBBO_PORT_KEYS) {
                for (String arg : process.getCommandLine().split("\\s+")) {
                    if (arg.startsWith("-D" + key + "=")) {
                        return arg.substring(key.length() + 3).trim();
                    }
                }
            }
        }
        return null;
    }
}
