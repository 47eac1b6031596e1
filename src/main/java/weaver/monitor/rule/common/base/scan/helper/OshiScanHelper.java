package weaver.monitor.rule.common.base.scan.helper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.SystemUtils;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.OSProcessSimple;

/**
 * 按进程判断服务是否在运行。本机（主节点）的进程用 OSHI 读取，其他机器的进程由代理的 getOsProcesses 动作返回
 * （data 为进程数组，字段同 OSProcessSimple）；代理无法访问或返回失败时抛出 RobotStatusException。
 * <p>
 * 运维平台在 Windows 上时，同一线程内对同一台机器的多次查询共用第一次读到的进程列表（osProcessThreadLocal），调用方一轮检查结束后清除它；
 * 其他系统上每次重新读取（数据库服务的启停轮询只在 Windows 上清除它）。
 */
public class OshiScanHelper {

    private static final Logger logger = Logger.getLogger(OshiScanHelper.class);

    private static final OperatingSystem OS = new SystemInfo().getOperatingSystem();

    /**
     * 本线程读到的进程列表：机器 id → 进程
     */
    public static final ThreadLocal<Map<String, List<OSProcessSimple>>> osProcessThreadLocal = ThreadLocal.withInitial(HashMap::new);

    private OshiScanHelper() {
    }

    private static class OshiScanHelperInstance {
        private static final OshiScanHelper INSTANCE = new OshiScanHelper();
    }

    public static OshiScanHelper getInstance() {
        return OshiScanHelperInstance.INSTANCE;
    }

    /**
     * 可执行文件位于 processDir 下的进程中，有满足 filter（为 null 时不筛选）的
     */
    public boolean processIsRunningByProcessPath(String processDir, MachineInfo machineInfo, Predicate<? super OSProcessSimple> filter) throws RobotStatusException {
        return !getProcessByProcessPath(processDir, machineInfo, filter).isEmpty();
    }

    /**
     * 命令行含 processDir 的进程中，有满足 filter（为 null 时不筛选）的
     */
    public boolean processIsRunningByProcessCommand(String processDir, MachineInfo machineInfo, Predicate<? super OSProcessSimple> filter) throws RobotStatusException {
        return getCachedProcesses(machineInfo).stream()
                .filter(p -> p.getCommandLine() != null && p.getCommandLine().contains(processDir))
                .anyMatch(p -> filter == null || filter.test(p));
    }

    /**
     * 可执行文件位于 processDir 下、满足 filter（为 null 时不筛选）的进程
     */
    public List<OSProcessSimple> getProcessByProcessPath(String processDir, MachineInfo machineInfo, Predicate<? super OSProcessSimple> filter) throws RobotStatusException {
        String dir = processDir.endsWith(File.separator) ? processDir : processDir + File.separator;
        return getCachedProcesses(machineInfo).stream()
                .filter(p -> p.getPath() != null && p.getPath().startsWith(dir))
                .filter(p -> filter == null || filter.test(p))
                .collect(Collectors.toList());
    }

    /**
     * 强制结束这些进程：本机直接结束，其他机器通过代理执行 kill -9 或 taskkill /F
     */
    public void killProcesses(List<OSProcessSimple> processes, MachineInfo machineInfo) throws RobotStatusException {
        if (processes.isEmpty()) {
            return;
        }
        if (isLocal(machineInfo)) {
            for (OSProcessSimple process : processes) {
                ProcessHandle.of(process.getProcessID()).ifPresent(ProcessHandle::destroyForcibly);
            }
            return;
        }
        boolean windows = machineInfo.getMachineType() != null && machineInfo.getMachineType().toLowerCase().contains("windows");
        StringBuilder command = new StringBuilder(windows ? "taskkill /F" : "kill -9");
        for (OSProcessSimple process : processes) {
            command.append(windows ? " /PID " : " ").append(process.getProcessID());
        }
        Map<String, Object> params = new HashMap<>();
        params.put("command", command.toString());
        params.put("installPath", ".");
        callAgent("execSystemCommand", machineInfo, params);
    }

    /**
     * 机器上当前的全部进程，每次重新读取
     */
    public static List<OSProcessSimple> getOsProcesses(MachineInfo machineInfo) throws RobotStatusException {
        if (isLocal(machineInfo)) {
            return OS.getProcesses().stream().map(OshiScanHelper::toSimple).collect(Collectors.toList());
        }
        String data = callAgent("getOsProcesses", machineInfo, new HashMap<>());
        return data == null ? new ArrayList<>() : JSON.parseArray(data, OSProcessSimple.class);
    }

    /**
     * 本机该 pid 的进程，不存在时为 null
     */
    public static OSProcess getRealProcessByPid(int pid) {
        return OS.getProcess(pid);
    }

    private List<OSProcessSimple> getCachedProcesses(MachineInfo machineInfo) throws RobotStatusException {
        Map<String, List<OSProcessSimple>> cache = osProcessThreadLocal.get();
        List<OSProcessSimple> processes = SystemUtils.IS_OS_WINDOWS ? cache.get(machineInfo.getId()) : null;
        if (processes == null) {
            processes = getOsProcesses(machineInfo);
            cache.put(machineInfo.getId(), processes);
        }
        return processes;
    }

    private static boolean isLocal(MachineInfo machineInfo) {
        return MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());
    }

    private static OSProcessSimple toSimple(OSProcess process) {
        OSProcess.State state = process.getState();
        return OSProcessSimple.builder()
                .processID(process.getProcessID())
                .name(process.getName())
                .path(process.getPath())
                .commandLine(process.getCommandLine())
                .startTime(process.getStartTime())
                .running(state != OSProcess.State.INVALID && state != OSProcess.State.ZOMBIE)
                .build();
    }

    private static String callAgent(String action, MachineInfo machineInfo, Map<String, Object> params) throws RobotStatusException {
        String response = HttpClient.doPostSecurity(action, "e-monitor-robot-server", machineInfo.getIp(), params, 60000, 5000);
        if (response == null) {
            throw new RobotStatusException(machineInfo.getIp() + "代理失联");
        }
        JSONObject result = JSON.parseObject(response);
        Integer status = result.getInteger("status");
        if (status == null || status != 1) {
            logger.error("代理{}执行{}失败:{}", machineInfo.getIp(), action, response);
            throw new RobotStatusException(machineInfo.getIp() + "代理异常");
        }
        return result.getString("data");
    }
}
