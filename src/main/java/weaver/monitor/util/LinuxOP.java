package weaver.monitor.util;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.util.RemoteShellUtils;

/**
 * 在运维平台所在机器上执行 shell 命令行；安装服务前的内存估算（单位 MB）
 */
public class LinuxOP {
    private static final long TIMEOUT = 60000L;

    /**
     * 没有设置初始堆内存（micro_server.init_xmx）的服务按 2048 MB 估算
     */
    private static final long DEFAULT_SERVER_MEM = 2048L;

    private LinuxOP() {
    }

    /**
     * 执行命令行（可含管道），返回各行输出（以换行连接）；无法执行时为空串
     */
    public static String doLinuxShellLocal(String cmd) {
        String result = UtilShell.getInstance().doLinuxShell(cmd, null, "\n", TIMEOUT, "");
        return result == null ? "" : result;
    }

    /**
     * 机器的可用内存（/proc/meminfo 的 MemAvailable）
     */
    public static long getFreeMemByMachineId(String machineId) {
        String meminfo = RemoteShellUtils.executeCommand("cat /proc/meminfo", "meminfo", TIMEOUT, machineId);
        for (String line : meminfo == null ? new String[0] : meminfo.split("\n")) {
            if (line.startsWith("MemAvailable:")) {
                return Long.parseLong(line.replaceAll("[^0-9]", "")) / 1024;
            }
        }
        throw new IllegalStateException("未读取到机器" + machineId + "的可用内存");
    }

    /**
     * 安装任务 taskId 中这些服务需要的内存：各服务初始堆内存之和
     */
    public static long getServerNeedMem(List<String> serverNames, String taskId) {
        long need = 0;
        for (String serverName : serverNames) {
            need += serverMem(MicroServerManager.getInstance().queryByTidAndSName(taskId, serverName));
        }
        return need;
    }

    /**
     * 安装任务 taskId 中已分配到该机器的服务占用的内存：各服务初始堆内存之和
     */
    public static long getUsedMem(String machineId, String taskId) {
        List<Map<String, Object>> servers = SpringContextUtil.getBean(JdbcTemplate.class).queryForList(
                "select ms.init_xmx from server_machine sm join micro_server ms on ms.server_name = sm.server_name"
                        + " and ms.task_id = sm.task_id and ms.deleted = 0"
                        + " where sm.deleted = 0 and sm.machine_id = ? and sm.task_id = ?", machineId, taskId);
        long used = 0;
        for (Map<String, Object> server : servers) {
            used += serverMem(server);
        }
        return used;
    }

    private static long serverMem(Map<String, Object> server) {
        Object initXmx = server == null ? null : server.get("init_xmx");
        return initXmx instanceof Number ? ((Number) initXmx).longValue() : DEFAULT_SERVER_MEM;
    }
}
