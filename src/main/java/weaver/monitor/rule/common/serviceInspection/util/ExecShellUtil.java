package weaver.monitor.rule.common.serviceInspection.util;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.util.UtilShell;

/**
 * 在服务所在的机器上执行一条 shell 命令行（可含管道）：运维平台主节点上直接执行，其他机器经代理执行。
 * 返回全部输出，各行以换行连接。
 */
public class ExecShellUtil {

    /**
     * 默认最长执行时间（毫秒）
     */
    private static final int DEFAULT_TIMEOUT = 60 * 1000;

    private ExecShellUtil() {
    }

    public static String execShell(ServerInfo serverInfo, String cmd, String mark) {
        return execShell(serverInfo, cmd, mark, DEFAULT_TIMEOUT);
    }

    /**
     * timeOut 为毫秒；代理无法访问时抛出异常
     */
    public static String execShell(ServerInfo serverInfo, String cmd, String mark, int timeOut) {
        String machineId = serverInfo.getMachineInfo().getId();
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            return UtilShell.getInstance().doLinuxShell(cmd, null, "\n", timeOut, mark);
        }
        return RemoteShellUtils.executeCommand(cmd, mark, timeOut, machineId);
    }
}
