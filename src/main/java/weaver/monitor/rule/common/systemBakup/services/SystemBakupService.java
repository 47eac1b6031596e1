/*
 * Serves the system-backup settings and status endpoints: it reads and writes the backup switch,
 * checks and stores the backup rule, reports progress and backup-server space, and decides when to
 * back up and which services. Submitting a rule runs a chain of checks before anything is saved:
 * machine lookup by IP, OS detection, absolute-path syntax, zip availability on Linux machines,
 * and checks of the remote directory. Those remote checks build shell scripts or Base64-encoded
 * PowerShell scripts. They run them in-process on the master monitor, or over HTTP on a robot
 * agent, and read the result by matching marker strings in the output lines. For a backup run,
 * timeCheck gates on time and cycle, calculateServicesSpace measures each distinct service, and
 * diskSpaceCheck trims the service list to fit the configured space cap. Many responses are
 * fastjson objects wrapped by successed or failed with status 1 or 0.
 */
package weaver.monitor.rule.common.systemBakup.services;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.systemBakup.detect.BackupCheckLogWriter;
import weaver.monitor.rule.common.systemBakup.detect.RemoteRobotInvoker;
import weaver.monitor.rule.common.systemBakup.detect.SystemBackupEnvDetector;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupProcess;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupRule;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupSwtich;
import weaver.monitor.rule.common.systemBakup.entity.SystemRecoveryRecord;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupProcessMapper;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupRuleMapper;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupSwitchMapper;
import weaver.monitor.rule.common.systemBakup.mapper.SystemRecoveryRecordMapper;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.AuthFileManager;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;

public class SystemBakupService {
    /**
     * Matches a drive-letter path with a separator right after the colon, e.g. "D:\backup" or
     * "d:/backup"; a drive-relative "D:backup" does not match, and neither does a bare "D:".
     */
    private static final Pattern WINDOWS_DRIVE_ABSOLUTE_PATH =
            Pattern.compile("^[a-zA-Z]:[\\\\/].*");
    /**
     * Matches only a drive root, "D:", "D:\" or "D:/" with nothing after it;
     * buildWindowsRootCheckCommand uses it to choose the DriveInfo probe for a root produced by
     * getWindowsPathRoot.
     */
    private static final Pattern WINDOWS_DRIVE_ROOT_PATH =
            Pattern.compile("^[a-zA-Z]:[\\\\/]?$");
    /**
     * Matches a UNC-style path: two leading slashes or backslashes, a server segment, a separator
     * and at least one share character, e.g. "\\srv\share" or "//srv/share/dir"; "\\srv" alone
     * fails.
     */
    private static final Pattern WINDOWS_UNC_ABSOLUTE_PATH =
            Pattern.compile("^[\\\\/]{2}[^\\\\/]+[\\\\/][^\\\\/]+.*");
    /**
     * Markers printed by the generated scripts (FILE_EXISTS and CHECK_FAILED by the Linux scripts
     * too) and matched by containsCommandOutput and findLastBackupPathOutputToken, so a script and
     * its check must change together. No marker is a substring of another, e.g. NOT_EXISTS does
     * not contain EXISTS, and the last-token search relies on that.
     */
    private static final String BACKUP_PATH_EXISTS = "__EM_BACKUP_EXISTS__";
    private static final String BACKUP_PATH_NOT_EXISTS = "__EM_BACKUP_NOT_EXISTS__";
    private static final String BACKUP_PATH_FILE_EXISTS = "__EM_BACKUP_FILE_EXISTS__";
    private static final String BACKUP_PATH_EMPTY = "__EM_BACKUP_EMPTY__";
    private static final String BACKUP_PATH_NOT_EMPTY = "__EM_BACKUP_NOT_EMPTY__";
    private static final String BACKUP_PATH_CHECK_FAILED = "__EM_BACKUP_CHECK_FAILED__";
    private static final String BACKUP_PATH_ROOT_AVAILABLE = "__EM_BACKUP_ROOT_AVAILABLE__";
    private static final String BACKUP_PATH_ROOT_UNAVAILABLE = "__EM_BACKUP_ROOT_UNAVAILABLE__";
    /**
     * Searched case-insensitively when a logged command is decoded back into readable script text.
     */
    private static final String POWERSHELL_ENCODED_COMMAND_ARG = "-EncodedCommand";

    /**
     * Per-instance mappers and managers; the server manager here is the UPGRADE instance, while
     * getSystemBakupServerNames fetches an OTHER instance of its own.
     */
    SystemBakupSwitchMapper systemBakupSwitchMapper = new SystemBakupSwitchMapper();
    SystemBakupRuleMapper systemBakupRuleMapper = new SystemBakupRuleMapper();
    SystemBakupProcessMapper systemBakupProcessMapper = new SystemBakupProcessMapper();
    ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
    /**
     * Used only to measure service directory sizes in getServiceOccupiedSpace.
     */
    RemoteRobotInvoker remoteRobotInvoker = new RemoteRobotInvoker(MachineInfoManager.getInstance());

    /**
     * Target OS of the backup path; UNKNOWN makes submitSystemBakup reject the rule and makes the
     * zip check skip a machine.
     */
    enum BackupPathOs {
        WINDOWS,
        LINUX,
        UNKNOWN
    }

    /**
     * Wraps a result as status 0 plus "data". A String goes through HttpResponse.gjhStringBuilder;
     * any other object is first passed to HttpResponse.getResponseGjh and then stored unchanged.
     * If either call throws, the stack trace is printed and only status is set, so "data" is
     * absent. Static synchronized, so it shares one class-level lock with successed.
     */
    public static synchronized JSONObject failed(Object temp) {
        JSONObject resObj = new JSONObject();
        try {
            if (temp instanceof String) {
                resObj.put("data", HttpResponse.gjhStringBuilder((String) temp));
            } else {
                HttpResponse.getResponseGjh(temp);
                resObj.put("data", temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("status", 0);
        return resObj;
    }

    /**
     * Same shape as failed but with status 1; "data" is built the same way and is likewise left
     * out when the conversion throws.
     */
    public static synchronized JSONObject successed(Object temp) {
        JSONObject resObj = new JSONObject();
        try {
            if (temp instanceof String) {
                resObj.put("data", HttpResponse.gjhStringBuilder((String) temp));
            } else {
                HttpResponse.getResponseGjh(temp);
                resObj.put("data", temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("status", 1);
        return resObj;
    }

    /**
     * 查询系统备份开关的状态
     * @return
     */
    public JSONObject getSystemBakupSwitchStatus() {
        JSONObject object = new JSONObject();
        SystemBakupSwtich systemBakupSwtich = systemBakupSwitchMapper.querySwitch();
        // An empty status is reported as "0"; any stored value is returned unchanged, so the
        // switch can hold values other than "0" and "1".
        String status = systemBakupSwtich.getStatus();
        if (StrUtil.isEmpty(status)) {
            object.put("status", "0");  // 默认关闭
            return object;
        }
        object.put("status", status);
        return object;
    }

    /**
     * 设置开关状态
     * @param requestBody
     * @return
     */
    public JSONObject setSystemBackupStatus(Map<String, Object> requestBody) {
        // Only the exact lowercase values "start" and "stop" change the switch; an empty, missing
        // or other value falls through to the failure response without calling the mapper.
        String type = (String) requestBody.get("type");
        if (CharSequenceUtil.isNotEmpty(type)) {
            if ("start".equals(type)) {
                systemBakupSwitchMapper.enableBak();
                return successed("开启系统备份成功");
            } else if ("stop".equals(type)) {
                systemBakupSwitchMapper.closeBak();
                return successed("关闭系统备份成功");
            }
        }
        return failed("设置开关状态失败,入参异常");
    }

    /**
     * 查询机器信息
     * @return
     */
    public Object getSystemBakupMachineMsg() {
        // One entry per normal machine with keys machineName, ip and machine_id; the machine_id
        // value is what the rule stores as machineId. An empty machine list yields an empty array.
        JSONArray array = new JSONArray();
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        List<MachineInfo> machineInfo = machineInfoManager.getAllNormalMachineInfos();
        for (MachineInfo info : machineInfo) {
            JSONObject obj = new JSONObject();
            obj.put("machineName", info.getMachineName());
            obj.put("ip", info.getIp());
            obj.put("machine_id", info.getId());
            array.add(obj);
        }
        return array;
    }

    /**
     * 查询e-micro应用服务器的名称
     * @return
     */
    public JSONObject getSystemBakupServerNames() {
        // Uses the OTHER action-type manager rather than the UPGRADE one held in the field.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        JSONObject object = new JSONObject();
        // A set, so a service deployed on several machines appears once; HashSet keeps no
        // particular order.
        Set<String> serverNameSet = new HashSet<>();
        // With no servers at all the returned object has no "serverNames" key, rather than an
        // empty list.
        if (CollUtil.isNotEmpty(infoList)) {
            for (ServerInfo info : infoList) {
                if (info.getServertype().equals("E10_MICRO")) {
                    serverNameSet.add(info.getServerName());
                }
            }
            object.put("serverNames", serverNameSet);
        }
        return object;
    }

    /**
     * 提交系统备份设置
     * @param requestBody
     * @return
     */
    public JSONObject submitSystemBakup(Map<String, Object> requestBody) {
        // The cycle arrives under "backupCycle" while the stored field is spelled bakupCycle.
        // getStringValue turns both a missing key and the literal text "null" into null, so both
        // fail the required-field check below.
        String bakTime = getStringValue(requestBody, "bakTime");
        String serverNames = getStringValue(requestBody, "serverNames");
        String ip = getStringValue(requestBody, "ip");
        String bakupPath = getStringValue(requestBody, "bakupPath");
        String bakupCycle = getStringValue(requestBody, "backupCycle");
        String maxOccupiedSpace = getStringValue(requestBody, "maxOccupiedSpace");

        // serverNames and maxOccupiedSpace are optional; the other four must be non-blank, and a
        // blank or null in any of them ends the request before any lookup or remote call.
        if (!StrUtil.isAllNotBlank(bakTime, ip, bakupPath, bakupCycle)) {
            return failed("提交失败,请求参数不能为空（备份时间、备份路径、备份周期、备份服务器）");
        }
        // Only has to parse as a long here, e.g. "120" passes while "1.5" or "80G" fails;
        // diskSpaceCheck and getSystemBakupServerInfo later multiply it into a size cap.
        if (StrUtil.isNotEmpty(maxOccupiedSpace)) {
            try {
                Long.parseLong(maxOccupiedSpace);
            } catch (NumberFormatException e) {
                return failed("提交失败,最大占用空间必须为整数");
            }
        }

        // 2. 根据IP地址获取机器信息
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        MachineInfo machineInfo = null;

        try {
            // 根据ip查询对应的机器信息
            machineInfo = machineInfoManager.getMachineInfoByIp(ip);
            if (machineInfo == null) {
                return failed("提交失败,未找到指定IP的机器信息");
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "查询机器信息失败, IP: {}", ip);
            return failed("提交失败,查询机器信息时发生异常");
        }

        // The OS decides which path syntax and which directory-check scripts apply, so it must be
        // resolved before any path check.
        BackupPathOs backupPathOs = getMachinePathOs(machineInfo);
        if (BackupPathOs.UNKNOWN.equals(backupPathOs)) {
            return failed("提交失败,无法识别备份服务器操作系统,请检查机器信息");
        }

        // Pure syntax check on the trimmed path; nothing on the target machine is touched yet.
        String pathInvalidMessage = getInvalidBackupPathMessage(backupPathOs, bakupPath);
        if (StrUtil.isNotBlank(pathInvalidMessage)) {
            return failed(pathInvalidMessage);
        }

        // Covers every machine related to the backup, not only the backup server, and produces one
        // message per failing machine, joined with newlines in the response.
        List<String> zipDependencyErrors = checkLinuxZipDependencies(machineInfo);
        if (CollUtil.isNotEmpty(zipDependencyErrors)) {
            return failed(String.join("\n", zipDependencyErrors));
        }

        SystemBakupRule currentRule = null;
        try {
            currentRule = systemBakupRuleMapper.queryRule();
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "查询当前备份规则失败");
            return failed("提交失败,查询当前备份配置时发生异常");
        }
        // A missing rule or one with an empty path counts as first-time setup, which forces the
        // empty-directory check; otherwise the stored path is compared with the submitted one.
        boolean isFirstTime = currentRule == null || StrUtil.isEmpty(currentRule.getBakupPath());
        String currentBakupPath = isFirstTime ? "" : currentRule.getBakupPath();
        BackupDirCheckResult backupDirCheckResult = BackupDirCheckResult.unavailable("提交失败,指定的备份目录不可用,请选择一个可用目录作为备份专用目录");
        try {
            // Runs remote commands; anything thrown, such as the RuntimeException for a blank
            // agent reply, becomes the generic failure below.
            backupDirCheckResult = checkBackupDirAvailable(machineInfo, bakupPath, backupPathOs, isFirstTime, currentBakupPath);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "检查备份目录可用性时发生异常, 路径: {}", bakupPath);
            return failed("提交失败,检查备份目录时发生异常");
        }
        if (!backupDirCheckResult.isAvailable()) {
            LoggerUtil.writeInfoLog("备份目录检查失败, machineId: {}, ip: {}, path: {}, reason: {}",
                    machineInfo.getId(), machineInfo.getIp(), bakupPath, backupDirCheckResult.getMessage());
            return failed(backupDirCheckResult.getMessage());
        }

        try {
            // 4. 创建并保存备份规则
            SystemBakupRule systemBakupRule = SystemBakupRule.builder()
                    .bakupTime(bakTime)
                    .ip(ip)
                    .machineId(machineInfo.getId())  // 使用查询到的机器ID
                    .bakupCycle(bakupCycle)
                    .bakupPath(bakupPath)
                    .serverNames(serverNames)
                    .build();
            // The rule is inserted first; the space cap is written to the settings under
            // ConfigPath.ECOLOGY_BACKUP_PATH only when it was supplied, so leaving it out keeps
            // the earlier value, or the "80" default that readers fall back to.
            systemBakupRuleMapper.insertTable(systemBakupRule);
            // 5. 保存最大占用空间配置（如果传入了参数）
            if (StrUtil.isNotEmpty(maxOccupiedSpace)) {
                Map<String, String> map = new HashMap<>();
                map.put("maxOccupiedSpace", maxOccupiedSpace);
                PropUtil.putSafeProperties(ConfigPath.ECOLOGY_BACKUP_PATH, map);
            }
            LoggerUtil.writeInfoLog("备份配置提交成功, IP: {}, 路径: {}", ip, bakupPath);
            return successed("提交备份设置成功");
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "保存备份配置失败, IP: {}, 路径: {}", ip, bakupPath);
            return failed("提交失败,保存备份配置时发生异常,请稍后重试");
        }
    }

    /**
     * Resolution order: the machine's own type field; then, for the master monitor, the OS of this
     * JVM; then the OS that SystemUtil.getOs reports for that machine id. An exception in the last
     * two steps is logged and the result is UNKNOWN.
     */
    private BackupPathOs getMachinePathOs(MachineInfo machineInfo) {
        if (machineInfo == null) {
            return BackupPathOs.UNKNOWN;
        }

        BackupPathOs machineTypeOs = parsePathOs(machineInfo.getMachineType());
        if (!BackupPathOs.UNKNOWN.equals(machineTypeOs)) {
            return machineTypeOs;
        }

        try {
            if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
                return SystemUtil.getOsInfo().isWindows() ? BackupPathOs.WINDOWS : BackupPathOs.LINUX;
            }

            String os = weaver.monitor.rule.common.ui.util.SystemUtil.getOs(machineInfo.getId());
            BackupPathOs systemPropOs = parsePathOs(os);
            if (!BackupPathOs.UNKNOWN.equals(systemPropOs)) {
                return systemPropOs;
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "识别备份服务器操作系统失败, machineId: {}", machineInfo.getId());
        }

        return BackupPathOs.UNKNOWN;
    }

    /**
     * Windows is tested before Linux, so a value such as "Windows ARM" resolves to WINDOWS even
     * though it also contains "arm".
     */
    private BackupPathOs parsePathOs(String osValue) {
        if (StrUtil.isBlank(osValue)) {
            return BackupPathOs.UNKNOWN;
        }
        if (isWindowsOsValue(osValue)) {
            return BackupPathOs.WINDOWS;
        }
        if (isLinuxOsValue(osValue)) {
            return BackupPathOs.LINUX;
        }
        return BackupPathOs.UNKNOWN;
    }

    /**
     * Case-insensitive: "Win2019" matches by prefix and "Microsoft Windows" by substring.
     */
    static boolean isWindowsOsValue(String osValue) {
        if (StrUtil.isBlank(osValue)) {
            return false;
        }
        String lowerOsValue = osValue.toLowerCase(Locale.ROOT);
        return lowerOsValue.startsWith("win") || lowerOsValue.contains("windows");
    }

    /**
     * Case-insensitive substring test, so "aarch64", "armv7" and "CentOS 7" all count as Linux.
     */
    static boolean isLinuxOsValue(String osValue) {
        if (StrUtil.isBlank(osValue)) {
            return false;
        }
        String lowerOsValue = osValue.toLowerCase(Locale.ROOT);
        return lowerOsValue.contains("linux")
                || lowerOsValue.contains("centos")
                || lowerOsValue.contains("arm")
                || lowerOsValue.contains("aarch");
    }

    /**
     * Returns null when the path fits the OS; submitSystemBakup rejects an UNKNOWN OS before
     * calling this, so that case never needs a message here.
     */
    private String getInvalidBackupPathMessage(BackupPathOs backupPathOs, String bakupPath) {
        if (BackupPathOs.WINDOWS.equals(backupPathOs) && !isWindowsAbsolutePath(bakupPath)) {
            return "提交失败,Windows环境备份路径必须使用Windows绝对路径,例如 D:\\backup";
        }
        if (BackupPathOs.LINUX.equals(backupPathOs) && !isLinuxAbsolutePath(bakupPath)) {
            return "提交失败,Linux环境备份路径必须使用Linux绝对路径,例如 /data/backup";
        }
        return null;
    }

    /**
     * Trimmed before matching; accepts drive paths like "D:\backup" and UNC paths like
     * "\\nas\share\bak", but not "D:" alone or a relative path.
     */
    static boolean isWindowsAbsolutePath(String path) {
        if (StrUtil.isBlank(path)) {
            return false;
        }
        String trimPath = path.trim();
        return WINDOWS_DRIVE_ABSOLUTE_PATH.matcher(trimPath).matches()
                || WINDOWS_UNC_ABSOLUTE_PATH.matcher(trimPath).matches();
    }

    /**
     * A leading slash is required, and a path that also reads as UNC, such as "//srv/share", is
     * refused; "/data/backup" passes.
     */
    static boolean isLinuxAbsolutePath(String path) {
        if (StrUtil.isBlank(path)) {
            return false;
        }
        String trimPath = path.trim();
        return trimPath.startsWith("/")
                && !WINDOWS_UNC_ABSOLUTE_PATH.matcher(trimPath).matches()
                && !WINDOWS_DRIVE_ABSOLUTE_PATH.matcher(trimPath).matches();
    }

    /**
     * 从Map中安全获取String值，处理"null"字符串和null对象的情况
     * @param map 参数映射
     * @param key 键
     * @return String值或null
     */
    private String getStringValue(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            return null;
        }
        // Non-string values are converted with String.valueOf, e.g. an Integer 7 becomes "7" and
        // Boolean false becomes "false".
        String strValue = String.valueOf(value);
        return "null".equals(strValue) ? null : strValue;
    }

    /**
     * Returns an empty list when every Linux machine has zip or when all machines are Windows or
     * of unknown OS. It returns a lone message only when no related machine could be collected at
     * all.
     */
    private List<String> checkLinuxZipDependencies(MachineInfo backupMachineInfo) {
        List<String> errorMessages = new ArrayList<>();
        List<MachineInfo> machineInfos = getBackupRelatedMachines(backupMachineInfo);

        if (CollUtil.isEmpty(machineInfos)) {
            errorMessages.add("提交失败,未找到可用的机器信息");
            return errorMessages;
        }

        for (MachineInfo info : machineInfos) {
            BackupPathOs machinePathOs = getMachinePathOs(info);
            // Windows机器无需检查zip命令
            if (BackupPathOs.WINDOWS.equals(machinePathOs)) {
                continue;
            }
            // An unknown OS is skipped with a log line instead of failing the submission.
            if (BackupPathOs.UNKNOWN.equals(machinePathOs)) {
                LoggerUtil.writeInfoLog("跳过zip命令检查,无法识别机器操作系统, machineId: {}, ip: {}", info.getId(), info.getIp());
                continue;
            }
            // A remote failure on one machine adds a message for that IP and the loop continues
            // with the next machine.
            try {
                if (!checkZipInstalled(info)) {
                    errorMessages.add(String.format("%s 服务器未安装 zip 命令，无法进行备份压缩", info.getIp()));
                }
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检查机器{}的zip命令时发生错误", info.getIp());
                errorMessages.add(String.format("%s 服务器检查失败，请联系管理员", info.getIp()));
            }
        }

        return errorMessages;
    }

    /**
     * Collects the backup machine, the local machine and the machine of every known server, in
     * that order; the linked map keeps that order and the first entry per key. A failure fetching
     * the local machine or the server list is logged, and the other sources still count.
     */
    private List<MachineInfo> getBackupRelatedMachines(MachineInfo backupMachineInfo) {
        Map<String, MachineInfo> machineMap = new LinkedHashMap<>();

        addMachineIfValid(machineMap, backupMachineInfo);

        try {
            addMachineIfValid(machineMap, MachineInfoManager.getInstance().getLocalMachine());
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "获取主控机器信息失败");
        }

        try {
            List<ServerInfo> allServerInfos = serverInfoManager.getAllServerInfos();
            if (CollUtil.isNotEmpty(allServerInfos)) {
                for (ServerInfo serverInfo : allServerInfos) {
                    if (serverInfo == null) {
                        continue;
                    }
                    addMachineIfValid(machineMap, serverInfo.getMachineInfo());
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "获取待备份服务机器信息失败");
        }

        return new ArrayList<>(machineMap.values());
    }

    /**
     * Keys by id and falls back to IP when the id is blank; a machine with neither is dropped, and
     * putIfAbsent means a later duplicate never replaces an earlier one.
     */
    private void addMachineIfValid(Map<String, MachineInfo> machineMap, MachineInfo machineInfo) {
        if (machineMap == null || machineInfo == null) {
            return;
        }
        String key = StrUtil.isNotBlank(machineInfo.getId()) ? machineInfo.getId() : machineInfo.getIp();
        if (StrUtil.isBlank(key)) {
            return;
        }
        machineMap.putIfAbsent(key, machineInfo);
    }

    /**
     * command -v succeeds only when zip is on the PATH, so exactly one of ZIP_OK or ZIP_MISSING is
     * printed; no output at all counts as missing. The match is a substring test, so extra text on
     * a line does not matter.
     */
    private boolean checkZipInstalled(MachineInfo machineInfo) {
        List<String> lines = executeCommandOnMachine(machineInfo,
                "command -v zip >/dev/null 2>&1 && echo ZIP_OK || echo ZIP_MISSING");

        if (CollUtil.isEmpty(lines)) {
            return false;
        }

        for (String line : lines) {
            if (StringUtils.contains(line, "ZIP_OK")) {
                return true;
            }
        }

        return false;
    }

    /**
     * The master monitor runs the command in-process. Any other machine gets it as an
     * "execSystemCommand" POST to the e-monitor-robot-server agent at its IP, and the reply's
     * "data" array becomes the output lines. A blank reply throws a RuntimeException that callers
     * must catch.
     */
    private List<String> executeCommandOnMachine(MachineInfo machineInfo, String cmd) {
        boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());
        logBackupCommand(machineInfo, isMaster, cmd);

        if (isMaster) {
            return CommandUtil.execSystemCommand(cmd, true);
        } else {
            String ip = machineInfo.getIp();
            Map<String, Object> params = new HashMap<>();
            params.put("command", cmd);
            String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip,
                    params, 889032704, 889032704);
            if (StringUtils.isBlank(resp)) {
                throw new RuntimeException(ip + "代理连通异常");
            }
            JSONObject result = JSON.parseObject(resp);
            return result.getJSONArray("data").toJavaList(String.class);
        }
    }

    /**
     * Always logs the raw command; when it carries a decodable -EncodedCommand payload, a second
     * line logs the decoded script so the log shows what actually ran.
     */
    private void logBackupCommand(MachineInfo machineInfo, boolean isMaster, String cmd) {
        LoggerUtil.writeInfoLog("备份策略执行命令, machineId: {}, ip: {}, isMaster: {}, command: {}",
                machineInfo.getId(), machineInfo.getIp(), isMaster, cmd);
        String readableCommand = buildReadablePowerShellCommand(cmd);
        if (!StringUtils.equals(readableCommand, cmd)) {
            LoggerUtil.writeInfoLog("备份策略PowerShell完整明文命令, machineId: {}, ip: {}, isMaster: {}, command: {}",
                    machineInfo.getId(), machineInfo.getIp(), isMaster, readableCommand);
        }
    }

    /**
     * 获取系统备份配置
     *
     * @return
     */
    public JSONObject getSystemBakupConfig() {
        // Stored field names are mapped back to the request keys that submitSystemBakup reads,
        // e.g. bakupCycle goes out as "backupCycle" and bakupTime as "bakTime", so the same form
        // can be refilled.
        JSONObject object = new JSONObject();
        SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
        object.put("bakTime", systemBakupRule.getBakupTime()); // 备份时间
        object.put("serverNames", systemBakupRule.getServerNames()); // 选中的应用名
        object.put("machine_id", systemBakupRule.getMachineId());
        object.put("backupCycle", systemBakupRule.getBakupCycle()); // 备份周期
        object.put("ip", systemBakupRule.getIp()); // 机器ip
        object.put("bakupPath", systemBakupRule.getBakupPath()); // 备份路径

        // Display defaults: lastBackupTime "" and maxOccupiedSpace "80".
        String lastBackupTime = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "lastBackupTime"), "");
        String maxOccupiedSpace = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "maxOccupiedSpace"), "80");
        object.put("maxOccupiedSpace", maxOccupiedSpace);
        object.put("lastBackupTime", lastBackupTime);
        return object;
    }

    /**
     * Each run gets a random detectId that names its log. The rule check happens before the log
     * writer exists, so an unconfigured rule leaves no detection log; the request body is not
     * read.
     */
    public JSONObject detectSystemBackupEnv(Map<String, Object> requestBody) {
        String detectId = UUID.randomUUID().toString();
        BackupCheckLogWriter logWriter = null;
        try {
            SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
            if (isSystemBackupRuleNotConfigured(systemBakupRule)) {
                JSONObject data = new JSONObject();
                data.put("notConfigured", true);
                data.put("error", "请先配置备份策略");
                // failed() wraps this object as data with status 0; the notConfigured flag tells
                // this case apart from a detection error, which carries detectId instead.
                return failed(data);
            }

            logWriter = new BackupCheckLogWriter(detectId);
            SystemBackupEnvDetector detector =
                    new SystemBackupEnvDetector(detectId, logWriter);
            JSONObject data = detector.detect();
            return successed(data);
        } catch (Exception e) {
            // Errors go to the per-detection log when it exists, otherwise to the general log. The
            // response then carries the detectId, the log path when known, and the exception
            // message, which becomes the text "null" when the exception has none.
            if (logWriter != null) {
                logWriter.error("DETECT", "-", e, "系统备份环境检测发生异常");
            } else {
                LoggerUtil.writeErrorLog(e, "系统备份环境检测失败");
            }
            JSONObject data = new JSONObject();
            data.put("detectId", detectId);
            if (logWriter != null) {
                data.put("logFile", logWriter.getLogPath());
            }
            data.put("error", String.valueOf(e.getMessage()));
            return failed(data);
        } finally {
            // Closing runs on every path, including the success return; a failure while closing is
            // swallowed so it cannot replace the response.
            try {
                if (logWriter != null) {
                    logWriter.close();
                }
            } catch (Exception ignored) {
                // 清理失败不影响检测结果返回。
            }
        }
    }

    /**
     * Counts as not configured only when all six fields are blank or the text "null"; a single
     * filled field counts as configured.
     */
    private boolean isSystemBackupRuleNotConfigured(SystemBakupRule systemBakupRule) {
        if (systemBakupRule == null) {
            return true;
        }
        return isBlankRuleValue(systemBakupRule.getIp())
                && isBlankRuleValue(systemBakupRule.getMachineId())
                && isBlankRuleValue(systemBakupRule.getBakupPath())
                && isBlankRuleValue(systemBakupRule.getBakupTime())
                && isBlankRuleValue(systemBakupRule.getBakupCycle())
                && isBlankRuleValue(systemBakupRule.getServerNames());
    }

    /**
     * Trims before comparing and ignores case, so " NULL " counts as blank.
     */
    private boolean isBlankRuleValue(String value) {
        return StrUtil.isBlank(value) || "null".equalsIgnoreCase(value.trim());
    }

    /**
     * 查看备份进度
     *
     * @return
     */
    public JSONObject getSystemBakupProgress(Map<String, Object> requestBody) {
        // currentPage and pageSize must arrive as numeric strings. The mapper's map supplies the
        // page rows under "data" and the count under "totalSize"; output renames fileName to
        // packageName and uses snake_case time keys.
        JSONArray array = new JSONArray();
        JSONObject obj = new JSONObject();
        Integer currentPage = Integer.valueOf((String) requestBody.get("currentPage"));
        Integer pageSize = Integer.valueOf((String) requestBody.get("pageSize"));
        Map<String, Object> map;
        map = systemBakupProcessMapper.queryRule(currentPage, pageSize);
        List<SystemBakupProcess> systemBakupProcessList = (List<SystemBakupProcess>) map.get("data");
        for (SystemBakupProcess bakupProcess : systemBakupProcessList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("taskId", bakupProcess.getTaskId());
            jsonObject.put("start_time", bakupProcess.getStartTime());
            jsonObject.put("status", bakupProcess.getStatus());
            jsonObject.put("end_time", bakupProcess.getEndTime());
            jsonObject.put("packageName", bakupProcess.getFileName());
            jsonObject.put("process", bakupProcess.getProcess());
            array.add(jsonObject);
        }
        obj.put("total", map.get("totalSize"));
        obj.put("data", array);
        return obj;
    }

    /**
     * 备份时间和天数校验
     * 检查当前时间是否与系统备份配置中的备份时间本周期一致，已经超过备份周期
     *
     * @return
     */
    public boolean timeCheck() {
        SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule(); // 此处可能抛出空指针异常，需要外部捕获
        String backupTime = systemBakupRule.getBakupTime();
        String backupCycleStr = systemBakupRule.getBakupCycle();

        // Returns true only during the one minute whose hour and minute equal the configured
        // "HH:mm"; seconds are ignored, so every call within that minute gets the same answer
        // unless lastBackupTime changes.
        DateTime nowTime = DateUtil.date();
        int nowHour = DateUtil.hour(nowTime, true);
        int nowMinute = DateUtil.minute(nowTime);

        DateTime backuTime = DateUtil.parse(backupTime, "HH:mm");
        int backupHour = DateUtil.hour(backuTime, true);
        int backupMinute = DateUtil.minute(backuTime);

        // 当前时间与备份时间一致
        if (nowHour == backupHour && nowMinute == backupMinute) {
            // 系统配置的备份周期
            long backupCycle = Long.parseLong(backupCycleStr);
            // 上一次备份的日期
            String lastBackupTime = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "lastBackupTime"), "");

            // betweenDay with reset set to true compares the two dates at the start of their days,
            // so the time of day does not matter. Example: with cycle "3", a last backup three
            // days earlier at any hour gives diff 3, and 3 >= 3 returns true; two days earlier
            // returns false.
            if (StrUtil.isNotEmpty(lastBackupTime)) {
                DateTime lastTime = DateUtil.parseDate(lastBackupTime);
                long diff = DateUtil.betweenDay(lastTime, nowTime, true);
                return diff >= backupCycle;
            } else {
                // 第一次备份
                return true;
            }
        }
        return false;
    }

    /**
     * 判断空间是否充足
     * @param spaceInfo 服务空间信息
     * @return 可以备份的服务列表
     */
    public List<ServerInfo> diskSpaceCheck(ServiceSpaceInfo spaceInfo) {
        // Returns the services that fit under the space cap, in three fallback tiers: all
        // services; then combined plus micro services, with around services dropped; then combined
        // services only; otherwise an empty list. The backup directory is created first, and a
        // failure there also returns an empty list.
        LoggerUtil.writeInfoLog("开始执行磁盘空间检查...");

        long needBackUpSize = spaceInfo.getTotalNeedBackupSpace();
        long sumCombinedDiskSpace = spaceInfo.getCombinedServicesSpace();
        long sumMicroDiskSpace = spaceInfo.getMicroServicesSpace();
        List<ServerInfo> allServicesAwaitingBackup = spaceInfo.getAllServices();

        SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
        String machineId = systemBakupRule.getMachineId();
        String bakupPath = systemBakupRule.getBakupPath();
        String ip = systemBakupRule.getIp();
        LoggerUtil.writeInfoLog(String.format("备份配置信息 - IP: %s, 路径: %s", ip, bakupPath));

        try {
            RemoteFileUtil.createDir(machineId, bakupPath);
            LoggerUtil.writeInfoLog("成功创建备份目录: " + bakupPath);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "创建备份目录失败");
            return Collections.emptyList();
        }

        // All sizes here share one unit, which the log lines divide by 1024 to print as MB. With
        // the default cap "80", maxOccupiedSpaceSize is 80*1024*1024 = 83,886,080, printed as
        // 81,920.00 MB; the raw size from RemoteFileUtil is divided by 1024 before comparison.
        String maxOccupiedSpace = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "maxOccupiedSpace"), "80");
        long usedSpace = RemoteFileUtil.getFileSizeByIp(ip, bakupPath) / 1024;
        long maxOccupiedSpaceSize = Long.parseLong(maxOccupiedSpace) * 1024 * 1024;
        // Clamped at zero, so a directory already above the cap leaves no room, and any non-zero
        // need falls through every tier.
        long freeDiskSpace = (maxOccupiedSpaceSize - usedSpace) < 0 ? 0 : (maxOccupiedSpaceSize - usedSpace);

        LoggerUtil.writeInfoLog(String.format("磁盘空间情况 - 最大允许占用: %.2f MB, 已使用: %.2f MB, 剩余可用: %.2f MB",
                maxOccupiedSpaceSize / 1024.0, usedSpace / 1024.0, freeDiskSpace / 1024.0));

        // 空间分级决策
        if (needBackUpSize > freeDiskSpace) {
            LoggerUtil.writeInfoLog(String.format("剩余磁盘空间不足以备份所有服务(需要: %.2f MB, 可用: %.2f MB)，开始降级备份策略",
                    needBackUpSize / 1024.0, freeDiskSpace / 1024.0));

            // Example: free 100, total need 150, combined plus micro 90. Since 150 > 100 and 90 <=
            // 100, combined and micro services are returned and around services are skipped.
            needBackUpSize = sumMicroDiskSpace + sumCombinedDiskSpace;
            if (needBackUpSize > freeDiskSpace) {
                LoggerUtil.writeInfoLog(String.format("剩余空间不足以备份组合服务和微服务(需要: %.2f MB, 可用: %.2f MB)，继续降级",
                        needBackUpSize / 1024.0, freeDiskSpace / 1024.0));

                needBackUpSize = sumCombinedDiskSpace;
                if (needBackUpSize > freeDiskSpace) {
                    LoggerUtil.writeInfoLog(String.format("剩余空间不足以备份组合服务(需要: %.2f MB, 可用: %.2f MB)，放弃本次备份",
                            needBackUpSize / 1024.0, freeDiskSpace / 1024.0));
                    return Collections.emptyList();
                } else {
                    // This tier filters with the ServerInfo overload, which also requires type
                    // E10_MICRO, while the tier above filters by name only.
                    List<ServerInfo> result = allServicesAwaitingBackup.stream()
                            .filter(this::isCombinedService)
                            .collect(Collectors.toList());
                    LoggerUtil.writeInfoLog("最终决定仅备份组合服务，数量: " + result.size());
                    return result;
                }
            } else {
                List<ServerInfo> result = allServicesAwaitingBackup.stream()
                        .filter(s -> isCombinedService(s.getServerName()) || isMicroService(s.getServerName()))
                        .collect(Collectors.toList());
                LoggerUtil.writeInfoLog("最终决定备份组合服务和微服务，数量: " + result.size());
                return result;
            }
        } else {
            // A zero total need, as after calculateServicesSpace failed and returned empty lists,
            // lands here and returns that empty list.
            LoggerUtil.writeInfoLog("空间充足，将备份所有服务，数量: " + allServicesAwaitingBackup.size());
            return allServicesAwaitingBackup;
        }
    }

    /**
     * 判断是否是周边服务
     * @param serverName
     * @return
     */
    private boolean isAroundService(String serverName) {
        // Uses the first server registered under this name; the name must exist in the server
        // manager.
        List<ServerInfo> serverInfos = serverInfoManager.getServerInfosByServerName(serverName);
        return isAroundService(serverInfos.get(0));
    }

    /**
     * 判断是否是组合服务
     * @param serverName
     * @return
     */
    private boolean isCombinedService(String serverName) {
        // A name counts as combined when the merge-module manager has any entry for it, whatever
        // its server type.
        return !CollUtil.isEmpty(MergeModuleManager.getInstance().queryByServiceName(serverName));
    }

    /**
     * 判断是否是微服务
     * @param serverName
     * @return
     */
    private boolean isMicroService(String serverName) {
        // Micro means not of type around_server and without merge-module entries, so no name is
        // counted both as micro and as combined or around; only the first server under the name is
        // inspected.
        List<ServerInfo> serverInfos = serverInfoManager.getServerInfosByServerName(serverName);
        return !serverInfos.get(0).getServertype().equals("around_server") &&
                CollUtil.isEmpty(MergeModuleManager.getInstance().queryByServiceName(serverName));
    }

    /**
     * Compares with the literal type "around_server".
     */
    private boolean isAroundService(ServerInfo serverInfo) {
        return serverInfo.getServertype().equals("around_server");
    }

    /**
     * 判断是否是E10_MICRO类型的组合服务
     * @param serverInfo
     * @return
     */
    private boolean isCombinedService(ServerInfo serverInfo) {
        // Stricter than the name-based overload: the type must be E10_MICRO as well as having
        // merge-module entries.
        return serverInfo.getServertype().equals("E10_MICRO") &&
                !CollUtil.isEmpty(MergeModuleManager.getInstance().queryByServiceName(serverInfo.getServerName()));
    }

    /**
     * Returns a stateful filter that passes only the first element seen for each key. Each call
     * makes a new set, so one filter serves one stream; the set is concurrent so it may be hit
     * from several threads.
     */
    private static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    /**
     * Measures the service directory, after UpFileUtil.formatLinuxPath, through the robot invoker.
     * A negative result is clamped to 0, and a failed call is logged and counted as 0, so an
     * unreachable service adds nothing to the totals.
     */
    public long getServiceOccupiedSpace(ServerInfo serverInfo) {
        String path = UpFileUtil.formatLinuxPath(serverInfo.getServerDir());
        String ip = serverInfo.getMachineInfo().getIp();
        String machineId = serverInfo.getMachineInfo().getId();

        RemoteRobotInvoker.CallResult<Long> result = remoteRobotInvoker.getOccupiedSpaceKb(
                machineId,
                ip,
                path,
                889032704,
                24 * 60 * 60 * 1000
        );

        if (result.isSuccess() && result.getData() != null) {
            return Math.max(0, result.getData());
        }

        LoggerUtil.writeInfoLog("获取服务占用空间失败，server: {}, ip: {}, path: {}, reason: {}",
                serverInfo.getServerName(), ip, path, result.getMessage());
        return 0;
    }

    /**
     * Order matters: on Windows the drive or share root is checked first, then existence. A plain
     * file at the path is refused, and a missing directory is accepted at once without the empty
     * check. An unrecognised reply is refused, and only then is emptiness checked. The Linux
     * script prints plain words and the Windows one prints markers, so each test accepts both
     * forms.
     */
    private BackupDirCheckResult checkBackupDirAvailable(MachineInfo machineInfo, String bakupPath, BackupPathOs backupPathOs,
                                                         boolean isFirstTime, String currentBakupPath) {
        String checkExistCmd;
        String checkEmptyCmd;
        if (BackupPathOs.WINDOWS.equals(backupPathOs)) {
            if (!checkWindowsPathRootExists(machineInfo, bakupPath)) {
                return BackupDirCheckResult.unavailable("提交失败,指定备份目录所在磁盘不可用或不是可用数据盘,请选择固定磁盘或可用网络盘上的目录");
            }
            checkExistCmd = buildWindowsBackupPathExistCommand(bakupPath);
            checkEmptyCmd = buildWindowsBackupPathEmptyCommand(bakupPath);
        } else {
            // Single-quoted for the shell so spaces and metacharacters in the path stay literal.
            String shellPath = shellSingleQuote(bakupPath);
            checkExistCmd = String.format(
                    "if [ -d %s ]; then echo 'Exists'; elif [ -e %s ]; then echo '%s'; else echo 'Not Exists'; fi",
                    shellPath, shellPath, BACKUP_PATH_FILE_EXISTS);
            checkEmptyCmd = buildLinuxBackupPathEmptyCommand(bakupPath);
        }

        List<String> existResult = executeCommandOnMachine(machineInfo, checkExistCmd);
        LoggerUtil.writeInfoLog("备份目录存在性检查结果, machineId: {}, ip: {}, path: {}, result: {}",
                machineInfo.getId(), machineInfo.getIp(), bakupPath, existResult);
        if (containsCommandOutput(existResult, BACKUP_PATH_FILE_EXISTS)) {
            return BackupDirCheckResult.unavailable("提交失败,指定的备份路径已存在但不是目录,请更换备份路径或删除同名文件后重新提交策略");
        }
        // allowMissingBackupDir is true for both known OSes, so a missing directory is accepted
        // here and is presumably created when diskSpaceCheck calls RemoteFileUtil.createDir.
        if (containsCommandOutput(existResult, BACKUP_PATH_NOT_EXISTS) || containsCommandOutput(existResult, "Not Exists")) {
            if (allowMissingBackupDir(backupPathOs)) {
                return BackupDirCheckResult.available();
            }
            return BackupDirCheckResult.unavailable("提交失败,指定的备份目录不存在且当前机器类型不允许自动创建目录");
        }
        if (!containsCommandOutput(existResult, BACKUP_PATH_EXISTS) && !containsCommandOutput(existResult, "Exists")) {
            return BackupDirCheckResult.unavailable("提交失败,检查备份目录存在性失败,请查看主节点日志中的备份目录存在性检查结果");
        }

        // 仅在首次设置或更换备份路径时校验目录是否为空
        if (isFirstTime || !bakupPath.equals(currentBakupPath)) {
            // Skipped when the same path is resubmitted, so a directory that already holds earlier
            // backups is accepted on later submissions.
            List<String> emptyResult = executeCommandOnMachine(machineInfo, checkEmptyCmd);
            LoggerUtil.writeInfoLog("备份目录空目录检查结果, machineId: {}, ip: {}, path: {}, result: {}",
                    machineInfo.getId(), machineInfo.getIp(), bakupPath, emptyResult);
            // CHECK_FAILED is tested first so a permission or access failure gets its own message
            // instead of being read as empty or not empty.
            if (containsCommandOutput(emptyResult, BACKUP_PATH_CHECK_FAILED)) {
                return BackupDirCheckResult.unavailable("提交失败,检查备份目录是否为空失败,请确认代理用户有权限访问该目录");
            }
            if (containsCommandOutput(emptyResult, BACKUP_PATH_NOT_EMPTY) || containsCommandOutput(emptyResult, "Not Empty")) {
                return BackupDirCheckResult.unavailable("提交失败,指定的备份目录不为空,请选择一个空目录作为备份专用目录");
            }
            if (!containsCommandOutput(emptyResult, BACKUP_PATH_EMPTY) && !containsCommandOutput(emptyResult, "Empty")) {
                return BackupDirCheckResult.unavailable("提交失败,检查备份目录是否为空失败,请查看主节点日志中的备份目录空目录检查结果");
            }
        }
        return BackupDirCheckResult.available();
    }

    /**
     * Prints EXISTS for a directory, FILE_EXISTS for a file at that path, and NOT_EXISTS
     * otherwise; the path sits in a single-quoted PowerShell string, so its quotes are doubled
     * first.
     */
    static String buildWindowsBackupPathExistCommand(String path) {
        String powershellPath = escapePowerShellSingleQuoted(path);
        return buildPowerShellCommand(String.format(
                "if ([System.IO.Directory]::Exists('%s')) { Write-Output '%s' } "
                        + "elseif ([System.IO.File]::Exists('%s')) { Write-Output '%s' } "
                        + "else { Write-Output '%s' }",
                powershellPath,
                BACKUP_PATH_EXISTS,
                powershellPath,
                BACKUP_PATH_FILE_EXISTS,
                BACKUP_PATH_NOT_EXISTS));
    }

    /**
     * -Force also lists hidden and system entries, and Select-Object -First 1 stops after one
     * entry so large directories are not listed in full; any error, such as access denied, prints
     * CHECK_FAILED.
     */
    static String buildWindowsBackupPathEmptyCommand(String path) {
        String powershellPath = escapePowerShellSingleQuoted(path);
        return buildPowerShellCommand(String.format(
                "try { if ((Get-ChildItem -LiteralPath '%s' -Force -ErrorAction Stop | "
                        + "Select-Object -First 1 | Measure-Object).Count -eq 0) { Write-Output '%s' } "
                        + "else { Write-Output '%s' } } catch { Write-Output '%s' }",
                powershellPath,
                BACKUP_PATH_EMPTY,
                BACKUP_PATH_NOT_EMPTY,
                BACKUP_PATH_CHECK_FAILED));
    }

    /**
     * ls -A lists hidden entries but not . and ..; its exit status decides between reading the
     * output and printing CHECK_FAILED, so an unreadable or missing directory is reported as a
     * failure rather than as empty.
     */
    static String buildLinuxBackupPathEmptyCommand(String path) {
        String shellPath = shellSingleQuote(path);
        return String.format(
                "if output=$(ls -A %s 2>/dev/null); then "
                        + "if [ -n \"$output\" ]; then echo \"Not Empty\"; else echo \"Empty\"; fi; "
                        + "else echo '%s'; fi",
                shellPath,
                BACKUP_PATH_CHECK_FAILED);
    }

    /**
     * True for both known OSes, so only UNKNOWN would forbid a missing directory, and
     * submitSystemBakup has already rejected UNKNOWN.
     */
    static boolean allowMissingBackupDir(BackupPathOs backupPathOs) {
        return BackupPathOs.WINDOWS.equals(backupPathOs) || BackupPathOs.LINUX.equals(backupPathOs);
    }

    /**
     * An empty root, meaning the path is in neither drive nor UNC form, fails without running
     * anything; otherwise only a line beginning with the ROOT_AVAILABLE marker counts as success.
     */
    private boolean checkWindowsPathRootExists(MachineInfo machineInfo, String bakupPath) {
        String root = getWindowsPathRoot(bakupPath);
        if (StrUtil.isBlank(root)) {
            return false;
        }
        String checkRootCmd = buildWindowsRootCheckCommand(root);
        List<String> rootResult = executeCommandOnMachine(machineInfo, checkRootCmd);
        LoggerUtil.writeInfoLog("备份目录根路径检查结果, machineId: {}, ip: {}, root: {}, result: {}",
                machineInfo.getId(), machineInfo.getIp(), root, rootResult);
        return containsCommandOutput(rootResult, BACKUP_PATH_ROOT_AVAILABLE);
    }

    /**
     * A drive root goes through DriveInfo: it must be ready and of type Fixed, Network, Removable
     * or Ram, and the marker line also carries DriveType and IsReady for the log. Any other root,
     * such as "\\srv\share", only has to exist as a directory. An error while probing the drive
     * prints the UNAVAILABLE marker.
     */
    static String buildWindowsRootCheckCommand(String root) {
        String escapedRoot = escapePowerShellSingleQuoted(root);
        if (isWindowsDriveRoot(root)) {
            String driveInfo = String.format("(New-Object System.IO.DriveInfo -ArgumentList '%s')", escapedRoot);
            String driveType = driveInfo + ".DriveType";
            String isReady = driveInfo + ".IsReady";
            String allowedDriveTypes = String.format(
                    "%s -eq [System.IO.DriveType]::Fixed -or "
                            + "%s -eq [System.IO.DriveType]::Network -or "
                            + "%s -eq [System.IO.DriveType]::Removable -or "
                            + "%s -eq [System.IO.DriveType]::Ram",
                    driveType, driveType, driveType, driveType);
            return buildPowerShellCommand(String.format(
                    "try { if (%s -and (%s)) { Write-Output ([System.String]::Format('%s DriveType={0} IsReady={1}', %s, %s)) } "
                            + "else { Write-Output ([System.String]::Format('%s DriveType={0} IsReady={1}', %s, %s)) } } "
                            + "catch { Write-Output '%s Error' }",
                    isReady,
                    allowedDriveTypes,
                    BACKUP_PATH_ROOT_AVAILABLE,
                    driveType,
                    isReady,
                    BACKUP_PATH_ROOT_UNAVAILABLE,
                    driveType,
                    isReady,
                    BACKUP_PATH_ROOT_UNAVAILABLE));
        }
        return buildPowerShellCommand(String.format(
                "if ([System.IO.Directory]::Exists('%s')) { Write-Output '%s' } "
                        + "else { Write-Output '%s' }",
                escapedRoot,
                BACKUP_PATH_ROOT_AVAILABLE,
                BACKUP_PATH_ROOT_UNAVAILABLE));
    }

    /**
     * The script is Base64 of its UTF-16LE bytes, the form -EncodedCommand expects, so its quotes
     * and braces need no escaping at the outer command line; a null script encodes as empty.
     */
    static String buildPowerShellCommand(String script) {
        String encodedScript = Base64.getEncoder().encodeToString(
                StringUtils.defaultString(script).getBytes(StandardCharsets.UTF_16LE));
        return "powershell -NoProfile -ExecutionPolicy Bypass -EncodedCommand " + encodedScript;
    }

    /**
     * 解码命令中 -EncodedCommand 参数携带的 Base64/UTF-16LE PowerShell 脚本，
     * 未找到参数或解码失败时返回空串。
     */
    static String decodePowerShellEncodedCommand(String cmd) {
        // Takes the first whitespace-delimited token after the argument name; a missing argument,
        // an empty token or invalid Base64 all yield "".
        int encodedArgIndex = StringUtils.indexOfIgnoreCase(cmd, POWERSHELL_ENCODED_COMMAND_ARG);
        if (encodedArgIndex < 0) {
            return "";
        }
        String encodedPart = StringUtils.trimToEmpty(
                cmd.substring(encodedArgIndex + POWERSHELL_ENCODED_COMMAND_ARG.length()));
        if (StringUtils.isBlank(encodedPart)) {
            return "";
        }
        String encodedScript = encodedPart.split("\\s+", 2)[0];
        try {
            return new String(Base64.getDecoder().decode(encodedScript), StandardCharsets.UTF_16LE);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Used for logging only: a command with no decodable script comes back unchanged (null becomes
     * ""), which makes logBackupCommand skip its second line.
     */
    static String buildReadablePowerShellCommand(String cmd) {
        String powershellScript = decodePowerShellEncodedCommand(cmd);
        if (StrUtil.isBlank(powershellScript)) {
            return StringUtils.defaultString(cmd);
        }
        return "cmd /c powershell -NoProfile -ExecutionPolicy Bypass -Command \""
                + powershellScript + "\"";
    }

    /**
     * Example: "D:\" and "d:" match; "D:\backup" and "\\srv\share" do not.
     */
    static boolean isWindowsDriveRoot(String root) {
        if (StrUtil.isBlank(root)) {
            return false;
        }
        return WINDOWS_DRIVE_ROOT_PATH.matcher(root.trim()).matches();
    }

    /**
     * Examples: "D:/backup/x" gives "D:\". For "//srv/share/dir" the separators become
     * backslashes, the server ends at index 5 and the share at index 11, which gives
     * "\\srv\share". A relative or Linux path gives "".
     */
    static String getWindowsPathRoot(String path) {
        if (StrUtil.isBlank(path)) {
            return "";
        }
        String trimPath = path.trim();
        if (WINDOWS_DRIVE_ABSOLUTE_PATH.matcher(trimPath).matches()) {
            return trimPath.substring(0, 2) + "\\";
        }
        if (WINDOWS_UNC_ABSOLUTE_PATH.matcher(trimPath).matches()) {
            String normalizedPath = trimPath.replace('/', '\\');
            int serverEnd = normalizedPath.indexOf('\\', 2);
            if (serverEnd < 0) {
                return "";
            }
            // For a bare "\\srv\share" no separator follows the share, so the whole normalised
            // path is the root.
            int shareEnd = normalizedPath.indexOf('\\', serverEnd + 1);
            return shareEnd < 0 ? normalizedPath : normalizedPath.substring(0, shareEnd);
        }
        return "";
    }

    /**
     * Doubling is how a single quote is written inside a PowerShell single-quoted string, e.g.
     * O'Brien becomes O''Brien; null becomes "".
     */
    private static String escapePowerShellSingleQuoted(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Each quote closes the string, emits a double-quoted quote and reopens it, so it's becomes
     * 'it'"'"'s'; null becomes ''.
     */
    private static String shellSingleQuote(String value) {
        return "'" + StringUtils.defaultString(value).replace("'", "'\"'\"'") + "'";
    }

    /**
     * Two passes. A trimmed line equal to the expected text, or starting with it plus a space (as
     * the root-check lines do), matches at once. Otherwise the last marker anywhere in the joined
     * output decides, which catches markers mixed into other text. Plain words like "Exists" can
     * match only in the first pass, since the fallback knows only the marker constants.
     */
    static boolean containsCommandOutput(List<String> lines, String expected) {
        if (CollUtil.isEmpty(lines) || StrUtil.isBlank(expected)) {
            return false;
        }
        String expectedOutput = StringUtils.trimToEmpty(expected);
        StringBuilder outputText = new StringBuilder();
        for (String line : lines) {
            String output = StringUtils.trimToEmpty(line);
            if (StringUtils.equals(output, expectedOutput) || StringUtils.startsWith(output, expectedOutput + " ")) {
                return true;
            }
            outputText.append(output).append('\n');
        }
        return expectedOutput.equals(findLastBackupPathOutputToken(outputText.toString()));
    }

    /**
     * 在命令输出文本中查找最后出现的备份路径状态标记，未找到时返回空串。
     */
    private static String findLastBackupPathOutputToken(String outputText) {
        // Finds each marker's last position and keeps the one furthest right; with EXISTS early in
        // the text and CHECK_FAILED later, CHECK_FAILED wins, and text with no marker gives "".
        if (StringUtils.isBlank(outputText)) {
            return "";
        }
        List<String> tokens = Arrays.asList(
                BACKUP_PATH_EXISTS,
                BACKUP_PATH_NOT_EXISTS,
                BACKUP_PATH_FILE_EXISTS,
                BACKUP_PATH_EMPTY,
                BACKUP_PATH_NOT_EMPTY,
                BACKUP_PATH_CHECK_FAILED,
                BACKUP_PATH_ROOT_AVAILABLE,
                BACKUP_PATH_ROOT_UNAVAILABLE);
        String lastToken = "";
        int lastIndex = -1;
        for (String token : tokens) {
            int index = outputText.lastIndexOf(token);
            if (index > lastIndex) {
                lastIndex = index;
                lastToken = token;
            }
        }
        return lastToken;
    }

    /**
     * Immutable outcome of the directory check: an available result carries an empty message, an
     * unavailable one carries the reason returned to the user.
     */
    private static class BackupDirCheckResult {
        private final boolean available;
        private final String message;

        private BackupDirCheckResult(boolean available, String message) {
            this.available = available;
            this.message = message;
        }

        static BackupDirCheckResult available() {
            return new BackupDirCheckResult(true, "");
        }

        static BackupDirCheckResult unavailable(String message) {
            return new BackupDirCheckResult(false, message);
        }

        boolean isAvailable() {
            return available;
        }

        String getMessage() {
            return message;
        }
    }

    /**
     * 计算所有服务的磁盘占用空间
     * 流程：
     * 1. 获取所有服务信息
     * 2. 根据服务名称去重（可能一个服务在多台机器上都部署了）
     * 3. 并行计算每个服务的占用空间
     * 4. 统计不同类型服务的总占用空间
     * 5. 用于后续的空间分级备份决策
     * @return 服务空间信息（包含各类型服务的占用空间及服务列表）
     */
    public ServiceSpaceInfo calculateServicesSpace() {
        // 1. 获取所有服务并去重
        try {
            List<ServerInfo> allServerInfos = serverInfoManager.getAllServerInfos();
            LoggerUtil.writeInfoLog("获取到所有服务数量: " + allServerInfos.size());

            // Keeps the first ServerInfo per server name in list order, so a service on several
            // machines is measured once, on the first machine listed.
            List<ServerInfo> allServicesAwaitingBackup = allServerInfos.stream()
                    .filter(distinctByKey(ServerInfo::getServerName))
                    .collect(Collectors.toList());

            LoggerUtil.writeInfoLog("去重后待备份服务数量: " + allServicesAwaitingBackup.size());

            // 2. 计算每个服务的占用空间（并行处理）
            Map<String, Long> spaceOccupation = allServicesAwaitingBackup.parallelStream()
                    .collect(Collectors.toMap(
                            ServerInfo::getServerName,
                            serverInfo -> {
                                // Size calls run on a parallel stream; names are already unique
                                // after the filter above, so the keep-first merge function only
                                // guards the collector.
                                long space = getServiceOccupiedSpace(serverInfo);
                                LoggerUtil.writeInfoLog(String.format("服务[%s]占用空间: %.2f MB",
                                        serverInfo.getServerName(), space / 1024.0));
                                return space;
                            },
                            (oldValue, newValue) -> oldValue,
                            ConcurrentHashMap::new
                    ));

            // 3. 计算各类型服务的总空间
            long sumAroundDiskSpace = spaceOccupation.entrySet().stream()
                    .filter(entry -> isAroundService(entry.getKey()))
                    .mapToLong(Map.Entry::getValue)
                    .sum();
            LoggerUtil.writeInfoLog(String.format("周边服务总占用空间: %.2f MB", sumAroundDiskSpace / 1024.0));

            long sumCombinedDiskSpace = spaceOccupation.entrySet().stream()
                    .filter(entry -> isCombinedService(entry.getKey()))
                    .mapToLong(Map.Entry::getValue)
                    .sum();
            LoggerUtil.writeInfoLog(String.format("组合服务总占用空间: %.2f MB", sumCombinedDiskSpace / 1024.0));

            long sumMicroDiskSpace = spaceOccupation.entrySet().stream()
                    .filter(entry -> isMicroService(entry.getKey()))
                    .mapToLong(Map.Entry::getValue)
                    .sum();
            LoggerUtil.writeInfoLog(String.format("微服务总占用空间: %.2f MB", sumMicroDiskSpace / 1024.0));

            // 4. 计算总需要备份的空间
            long totalNeedBackupSpace = sumAroundDiskSpace + sumCombinedDiskSpace + sumMicroDiskSpace;
            // Every name falls into at least one category: a name that is not around_server is
            // combined when it has merge-module entries and micro when it has none.
            LoggerUtil.writeInfoLog(String.format("所有服务总计需要备份空间: %.2f MB", totalNeedBackupSpace / 1024.0));

            return ServiceSpaceInfo.builder()
                    .allServices(allServicesAwaitingBackup)
                    .spaceOccupation(spaceOccupation)
                    .aroundServicesSpace(sumAroundDiskSpace)
                    .combinedServicesSpace(sumCombinedDiskSpace)
                    .microServicesSpace(sumMicroDiskSpace)
                    .totalNeedBackupSpace(totalNeedBackupSpace)
                    .build();

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "计算服务占用空间失败");
            // On any failure everything is empty or zero, which leads diskSpaceCheck to return an
            // empty list.
            return ServiceSpaceInfo.builder()
                    .allServices(Collections.emptyList())
                    .spaceOccupation(Collections.emptyMap())
                    .aroundServicesSpace(0L)
                    .combinedServicesSpace(0L)
                    .microServicesSpace(0L)
                    .totalNeedBackupSpace(0L)
                    .build();
        }
    }


    @Data
    @Builder
    public static class ServiceSpaceInfo {

        // 所有待备份的服务
        private List<ServerInfo> allServices;

        // 服务占用空间映射表（服务名称 -> 占用空间）
        private Map<String, Long> spaceOccupation;

        // 周边服务总空间
        private long aroundServicesSpace;

        // 组合服务总空间
        private long combinedServicesSpace;

        // 微服务总空间
        private long microServicesSpace;

        // 所有服务总空间
        private long totalNeedBackupSpace;
        /**
         * 根据服务类型获取对应的空间大小
         * @param serviceType 服务类型
         * @return 对应类型的空间大小
         */
        public long getSpaceByType(ServiceType serviceType) {
            // ALL returns the stored total rather than a fresh sum; a null serviceType throws at
            // the switch.
            switch (serviceType) {
                case AROUND:
                    return aroundServicesSpace;
                case COMBINED:
                    return combinedServicesSpace;
                case MICRO:
                    return microServicesSpace;
                case ALL:
                    return totalNeedBackupSpace;
                default:
                    return 0;
            }
        }

        /**
         * 获取指定服务的占用空间
         * @param serviceName 服务名称
         * @return 占用空间
         */
        public long getServiceSpace(String serviceName) {
            // An unknown name gives 0, the same as a service whose measurement failed.
            return spaceOccupation.getOrDefault(serviceName, 0L);
        }
    }

    /**
     * Selects a sum for getSpaceByType; ALL maps to totalNeedBackupSpace.
     */
    public enum ServiceType {
        AROUND,
        COMBINED,
        MICRO,
        ALL
    }

    /**
     * 按任务Id依次查看备份和还原操作
     * @param requestBody
     * @return
     */
    public JSONObject getSystemBakupProgressByTask(Map<String, Object> requestBody) {
        // Reads every task id with no paging. Each task's per-service rows become one summary with
        // status, recovery data and package list; tasks are then ordered newest first, and the
        // list of restorable servers is added.
        JSONObject result = new JSONObject();
        List<String> allTaskId = systemBakupProcessMapper.getAllTaskId();
        SystemRecoveryRecordMapper recoveryRecordMapper = new SystemRecoveryRecordMapper();

        JSONArray aggregatedTasks = new JSONArray();

        for (String taskId : allTaskId) {
            List<SystemBakupProcess> systemBakupProcesses = systemBakupProcessMapper.queryByTaskId(taskId);

            List<JSONObject> taskDetails = new ArrayList<>();
            for (SystemBakupProcess systemBakupProcess : systemBakupProcesses) {
                // JSON.toJSON uses the bean property names, so the keys read below are startTime,
                // endTime, status, fileName and process.
                JSONObject jsonObject = (JSONObject) JSON.toJSON(systemBakupProcess);
                taskDetails.add(jsonObject);
            }

            // Newest first; rows with a blank or unparseable start time sort to the end, and two
            // such rows compare equal.
            taskDetails.sort((a, b) -> {
                Long timeA = parseStartTime(a.getString("startTime"));
                Long timeB = parseStartTime(b.getString("startTime"));

                if (timeA == null && timeB == null) {
                    return 0;
                } else if (timeA == null) {
                    return 1;
                } else if (timeB == null) {
                    return -1;
                }

                return Long.compare(timeB, timeA);
            });

            JSONObject taskProgress = new JSONObject();
            // After sorting, element 0 is the most recent row and supplies the task's startTime.
            JSONObject latestDetail = taskDetails.get(0);

            taskProgress.put("taskId", taskId);
            taskProgress.put("startTime", latestDetail.getString("startTime"));

            String backupStatus;
            if (taskDetails.isEmpty()) {
                backupStatus = "备份完成";
            } else {
                // Any row whose status contains "失败" marks the whole task abnormal; otherwise it
                // is complete only when every row is exactly "备份完成", and in progress otherwise.
                boolean hasFailure = taskDetails.stream()
                    .anyMatch(detail -> {
                        String status = detail.getString("status");
                        return status != null && status.contains("失败");
                    });

                if (hasFailure) {
                    backupStatus = "备份异常";
                } else {
                    boolean allCompleted = taskDetails.stream()
                        .allMatch(detail -> "备份完成".equals(detail.getString("status")) && isExist(detail));
                    backupStatus = allCompleted ? "备份完成" : "备份中";
                }
            }
            taskProgress.put("status", backupStatus);

            // Same completion rule as above, recomputed even when the task is abnormal; the
            // recovery button also needs a positive authorization check, and an error there hides
            // it.
            boolean allBackupComplete = taskDetails.stream()
                .allMatch(detail -> "备份完成".equals(detail.getString("status")) && isExist(detail));

            boolean restoreServer;
            try {
                restoreServer = AuthFileManager.getInstance().isAuthorized();
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "获取还原配置发生错误");
                restoreServer = false;
            }
            taskProgress.put("showRecoveryButton", allBackupComplete && restoreServer);

            // Recovery records are loaded per task id, and each history entry copies the record
            // fields one to one.
            List<SystemRecoveryRecord> recoveryRecords = recoveryRecordMapper.queryByTaskId(taskId);
            boolean hasRecoveryHistory = !CollUtil.isEmpty(recoveryRecords);
            taskProgress.put("hasRecoveryHistory", hasRecoveryHistory);

            if (hasRecoveryHistory) {
                JSONArray recoveryHistoryList = new JSONArray();
                for (SystemRecoveryRecord record : recoveryRecords) {
                    JSONObject historyItem = new JSONObject();
                    historyItem.put("status", record.getStatus());
                    historyItem.put("startTime", record.getStartTime());
                    historyItem.put("endTime", record.getEndTime());
                    historyItem.put("targetIp", record.getTargetIp());
                    historyItem.put("errorMessage", record.getErrorMessage());
                    historyItem.put("serverName", record.getServerName());
                    historyItem.put("serverId", record.getServerId());
                    recoveryHistoryList.add(historyItem);
                }
                taskProgress.put("recoveryHistoryList", recoveryHistoryList);
            }

            JSONArray packageList = new JSONArray();
            for (JSONObject detail : taskDetails) {
                JSONObject packageInfo = new JSONObject();
                packageInfo.put("packageName", detail.getString("fileName"));
                packageInfo.put("process", detail.getString("process"));
                // The server name is the file name with ".zip" removed, e.g. "svc-a.zip" gives
                // "svc-a".
                packageInfo.put("serverName", detail.getString("fileName").replace(".zip", ""));
                packageInfo.put("endTime", detail.getString("endTime"));
                packageInfo.put("status", detail.getString("status"));
                packageList.add(packageInfo);
            }
            taskProgress.put("list", packageList);

            aggregatedTasks.add(taskProgress);
        }

        // Same newest-first ordering, applied to task summaries through each task's latest row
        // start time.
        aggregatedTasks.sort((a, b) -> {
            JSONObject taskA = (JSONObject) a;
            JSONObject taskB = (JSONObject) b;

            Long timeA = parseStartTime(taskA.getString("startTime"));
            Long timeB = parseStartTime(taskB.getString("startTime"));

            if (timeA == null && timeB == null) {
                return 0;
            } else if (timeA == null) {
                return 1;
            } else if (timeB == null) {
                return -1;
            }

            return Long.compare(timeB, timeA);
        });

        // 只取类型为E10_MICRO的应用或e10-front，且机器IP有效
        List<ServerInfo> allKnownServers = serverInfoManager.getAllServerInfos();
        // A server qualifies when its type is E10_MICRO or its name is e10-front in any case, and
        // it has a machine with a non-blank IP; ipAndPort joins that IP and the server port.
        List<ServerInfo> matchingServers = allKnownServers.stream()
            .filter(server ->
                "E10_MICRO".equals(server.getServertype()) ||
                    "e10-front".equalsIgnoreCase(server.getServerName())
            )
            .filter(server ->
                server.getMachineInfo() != null &&
                    StrUtil.isNotBlank(server.getMachineInfo().getIp())
            )
            .collect(Collectors.toList());

        JSONArray array = new JSONArray();
        for (ServerInfo serverInfo : matchingServers) {
            JSONObject object = new JSONObject();
            object.put("serverId", serverInfo.getId());
            object.put("ipAndPort", serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport());
            object.put("serverName", serverInfo.getServerName());
            array.add(object);
        }

        // total is the number of tasks, all returned at once.
        result.put("total", aggregatedTasks.size());
        result.put("data", aggregatedTasks);
        result.put("restoredInfo", array);

        return result;
    }

    /**
     * Hutool's DateUtil.parse recognises common date formats; null stands for an unknown time,
     * which the comparators sort last.
     */
    private Long parseStartTime(String startTime) {
        if (StrUtil.isBlank(startTime)) {
            return null;
        }
        try {
            return DateUtil.parse(startTime).getTime();
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "解析备份开始时间失败: " + startTime);
            return null;
        }
    }

    /**
     * 查询备份服务器信息
     *
     * @return 备份服务器信息，包括IP地址、备份目录、可用空间、总备份空间等
     */
    public JSONObject getSystemBakupServerInfo() {
        JSONObject result = new JSONObject();
        try {
            // 1. 查询备份配置信息
            SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
            if (systemBakupRule == null || StrUtil.isEmpty(systemBakupRule.getIp())) {
                return failed("未配置备份服务器信息");
            }

            String ip = systemBakupRule.getIp();
            String bakupPath = systemBakupRule.getBakupPath();

            // 2. 计算备份目录已占用大小（单位：字节）
            long usedSpace = RemoteFileUtil.getFileSizeByIp(ip, bakupPath);

            // 3. 获取磁盘可用空间（单位：MB）
            long availableSpace = RemoteFileUtil.getDiskSpaceByIp(ip, bakupPath) * 1024 * 1024;

            // 4. 获取最大占用空间配置
            String maxOccupiedSpace = StrUtil.emptyToDefault(
                    SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "maxOccupiedSpace"), "80");
            // Here the cap is read as gigabytes: the default "80" gives 80*1024*1024*1024 =
            // 85,899,345,920 bytes, and the response shows "80 GB".
            long maxOccupiedSpaceSize = Long.parseLong(maxOccupiedSpace) * 1024 * 1024 * 1024;

            long freeDiskSpace = (maxOccupiedSpaceSize - usedSpace) < 0 ? 0 : (maxOccupiedSpaceSize - usedSpace);

            // 5. 封装结果
            result.put("ip", ip);
            result.put("backupDirectory", bakupPath);
            // availableSpace and usedSpace are both passed to formatSize as byte counts.
            result.put("availableSpace", formatSize(availableSpace));
            result.put("maxOccupiedSpace", maxOccupiedSpace + " GB");
            result.put("totalBackupSpace", formatSize(usedSpace));

            return result;

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "获取备份服务器信息失败");
            return failed("获取备份服务器信息失败：" + e.getMessage());
        }
    }

    /**
     * 格式化文件大小
     *
     * @param size 文件大小（字节）
     * @return 格式化后的大小字符串
     */
    private String formatSize(long size) {
        // Picks the largest power of 1024 not above the value using a base-1024 logarithm:
        // 1,572,864 gives about 2.06, so group 2 and 1,572,864/1,048,576 = "1.5 MB"; 1,023 stays
        // "1,023 B". Zero or negative gives "0".
        if (size <= 0) {
            return "0";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * 判断文件是否存在的辅助方法
     *
     * @param detail 包含文件信息的JSON对象
     * @return 文件是否存在
     */
    public boolean isExist(JSONObject detail) {
        // 当前不做实际检查，始终视为存在
        return true;
    }
}
