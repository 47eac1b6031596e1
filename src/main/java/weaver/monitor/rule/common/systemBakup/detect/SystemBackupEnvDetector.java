/*
 * Runs a one-shot check of the system-backup environment and returns a JSON report of status
 * items. detect() reads the backup switch and rule and checks the local lock file, then stops
 * early if the rule does not validate. Otherwise it builds one context per machine: the backup
 * machine, the local machine, then each machine hosting a service. Per-machine agent, zip, path,
 * disk and service-directory checks run in parallel; space-policy, transfer-channel and optional
 * shared-storage checks then run one after another. Every check reports through addItem into the
 * shared items list, and agentOk carries per-machine agent results from the parallel phase to the
 * later checks.
 */
package weaver.monitor.rule.common.systemBakup.detect;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupRule;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupSwtich;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupRuleMapper;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupSwitchMapper;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;

public class SystemBackupEnvDetector {

    /**
     * Category codes written to each item's category field. runMachineChecks and
     * collectDistinctServices also use the literals MACHINE and SERVICE, which sit outside this
     * set.
     */
    private static final String CATEGORY_CONFIG_SWITCH = "CONFIG_SWITCH";
    private static final String CATEGORY_CONFIG_RULE = "CONFIG_RULE";
    private static final String CATEGORY_LOCK_STATUS = "LOCK_STATUS";
    private static final String CATEGORY_AGENT_CONNECTIVITY = "AGENT_CONNECTIVITY";
    private static final String CATEGORY_ZIP_DEPENDENCY = "ZIP_DEPENDENCY";
    private static final String CATEGORY_BACKUP_PATH = "BACKUP_PATH";
    private static final String CATEGORY_BACKUP_PATH_WRITE = "BACKUP_PATH_WRITE";
    private static final String CATEGORY_BACKUP_PATH_ACCESS = "BACKUP_PATH_ACCESS";
    private static final String CATEGORY_DISK_SPACE = "DISK_SPACE";
    private static final String CATEGORY_MAX_OCCUPIED = "MAX_OCCUPIED_SPACE";
    private static final String CATEGORY_BACKUP_SPACE_POLICY = "BACKUP_SPACE_POLICY";
    private static final String CATEGORY_SHARED_STORAGE = "SHARED_STORAGE_VISIBILITY";
    private static final String CATEGORY_SERVICE_DIR = "SERVICE_DIR";
    private static final String CATEGORY_AGENT_PLUGIN = "AGENT_PLUGIN";
    private static final String CATEGORY_TRANSFER_CHANNEL = "TRANSFER_CHANNEL";

    /**
     * Keys read with SharedUtility.getSetting under ConfigPath.ECOLOGY_BACKUP_PATH. A blank or
     * unparsable value falls back to the defaults below.
     */
    private static final String SETTING_SHARED_STORAGE = "sharedStorage";
    private static final String SETTING_REMAINING_DISK_SPACE_GB = "remainingDiskSpace";
    private static final String SETTING_MAX_OCCUPIED_SPACE_GB = "maxOccupiedSpace";
    private static final String SETTING_BACKUP_LOCK_TIMEOUT_MS = "backupLockTimeoutMs";

    /**
     * Used when backupLockTimeoutMs is unset. 18000000 ms is 5 hours, so a lock file last modified
     * more than 5 hours ago is reported as a leftover lock rather than a running backup.
     */
    private static final long DEFAULT_BACKUP_LOCK_TIMEOUT_MS = 18000000L;
    /**
     * Free-space threshold in GB for checkDiskSpace, converted there to MB. Example: 30 becomes
     * 30720 MB.
     */
    private static final int DEFAULT_REMAINING_DISK_SPACE_GB = 30;
    /**
     * Backup-directory size limit in GB, used both by checkMaxOccupiedSpace (in bytes) and
     * checkBackupSpacePolicy (in KB).
     */
    private static final int DEFAULT_MAX_OCCUPIED_SPACE_GB = 80;
    /**
     * Per-machine wait in runMachineChecks. Futures are waited on one after another, so this
     * budget starts when each get call begins. A later task may already have been running for
     * longer than this.
     */
    private static final int MACHINE_CHECK_TIMEOUT_SECONDS = 120;

    /**
     * Names probe directories on remote machines and the local probe folder, so runs with
     * different ids do not collide. The constructor replaces a blank id with a random UUID.
     */
    private final String detectId;

    private final BackupCheckLogWriter logWriter;

    /**
     * Mappers are created per detector instance and are used only by the two query wrappers below.
     */
    private final SystemBakupSwitchMapper switchMapper = new SystemBakupSwitchMapper();
    private final SystemBakupRuleMapper ruleMapper = new SystemBakupRuleMapper();

    private final MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
    private final ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);

    /**
     * Every remote call (existence, mkdir, delete, size, command execution) goes through this
     * invoker. It is built on the same MachineInfoManager singleton used for rule validation.
     */
    private final RemoteRobotInvoker invoker;

    /**
     * Written concurrently by worker threads in runMachineChecks, hence the synchronized wrapper.
     * detect copies it into the result only after every future has been waited on or cancelled.
     */
    private final List<JSONObject> items = Collections.synchronizedList(new ArrayList<>());

    /**
     * Machine id to agent reachability. checkSingleMachine fills it during the parallel phase,
     * recording true for the master. checkTransferChannels and checkSharedStorageVisibility read
     * it afterwards and treat a missing entry like false.
     */
    private final Map<String, Boolean> agentOk = new ConcurrentHashMap<>();

    /**
     * logWriter must be non-null because every check and every item is logged through it; a null
     * writer fails construction immediately.
     */
    public SystemBackupEnvDetector(String detectId, BackupCheckLogWriter logWriter) {
        this.detectId = StringUtils.isBlank(detectId) ? UUID.randomUUID().toString() : detectId;
        this.logWriter = Objects.requireNonNull(logWriter, "logWriter is null");
        this.invoker = new RemoteRobotInvoker(machineInfoManager);
    }

    /**
     * The switch and rule are queried first and the lock check always runs. Only a validated rule
     * unlocks the machine phase, because buildMachineContexts and the later checks use the rule's
     * machineId and ip directly. The result holds detectId, startTime, costMs, logFile, summary
     * counts and the full item list in the order the items were added.
     */
    public JSONObject detect() {
        long startMs = System.currentTimeMillis();
        String startTime = DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss");

        logWriter.section("系统备份环境检测开始");
        logWriter.info("META", "-", "detectId={}, startTime={}", detectId, startTime);

        // A failed switch query becomes null and is reported as a WARN; the switch state never
        // aborts detection.
        SystemBakupSwtich systemBakupSwtich = safeQuerySwitch();
        checkSwitch(systemBakupSwtich);

        SystemBakupRule rule = safeQueryRule();
        // ruleOk is true only when every validation step in checkRule passed.
        boolean ruleOk = checkRule(rule);

        // Runs before the early return so the lock state appears in the report even when the rule
        // is missing.
        checkBackupLock();

        // When the rule is invalid, the report contains only the switch, rule and lock items. The
        // summary counts therefore cover just those few checks.
        if (!ruleOk) {
            JSONObject summary = buildSummary(items);
            long costMs = System.currentTimeMillis() - startMs;

            logWriter.section("系统备份环境检测结束（规则未就绪）");
            logWriter.info("META", "-", "costMs={}, summary={}", costMs, summary.toJSONString());

            JSONObject data = new JSONObject();
            data.put("detectId", detectId);
            data.put("startTime", startTime);
            data.put("costMs", costMs);
            data.put("logFile", logWriter.getLogPath());
            data.put("summary", summary);
            JSONArray arr = new JSONArray();
            arr.addAll(items);
            data.put("items", arr);
            return data;
        }

        // Settings are read once here and passed to every worker, so every machine is judged
        // against the same thresholds even if the settings change mid-run.
        boolean sharedStorage = isSharedStorageEnabled();
        int remainingDiskSpaceGb = getIntSetting(SETTING_REMAINING_DISK_SPACE_GB, DEFAULT_REMAINING_DISK_SPACE_GB);
        int maxOccupiedSpaceGb = getIntSetting(SETTING_MAX_OCCUPIED_SPACE_GB, DEFAULT_MAX_OCCUPIED_SPACE_GB);
        String bakupPath = safeBackupPath(rule);

        // Services are deduplicated by name before machine contexts are built, so each service
        // name contributes one ServiceCheck.
        List<ServerInfo> services = collectDistinctServices();
        logWriter.info("META", "-", "待检查服务数量: {}", services.size());

        Map<String, MachineCheckContext> machineContexts = buildMachineContexts(rule, services);
        logWriter.info("META", "-", "待检查机器数量: {}", machineContexts.size());

        // Must complete before checkTransferChannels and checkSharedStorageVisibility, which
        // decide whether to probe a machine from agentOk. Only this parallel phase fills agentOk.
        runMachineChecks(machineContexts, bakupPath, remainingDiskSpaceGb, maxOccupiedSpaceGb, sharedStorage);
        // Uses the full service list rather than the machine contexts, since it sums every
        // service's size wherever that service lives.
        checkBackupSpacePolicy(rule, maxOccupiedSpaceGb, services);
        checkTransferChannels(machineContexts, rule, bakupPath, sharedStorage);

        // Without shared storage, a single SKIP item records that the visibility check was not
        // run.
        if (sharedStorage) {
            checkSharedStorageVisibility(machineContexts, rule, bakupPath);
        } else {
            addItem(CATEGORY_SHARED_STORAGE, "-", "-", BackupCheckStatus.SKIP, "sharedStorage=false，跳过共享盘一致性检测", null, null);
        }

        JSONObject summary = buildSummary(items);
        long costMs = System.currentTimeMillis() - startMs;

        logWriter.section("系统备份环境检测结束");
        logWriter.info("META", "-", "costMs={}, summary={}", costMs, summary.toJSONString());

        JSONObject data = new JSONObject();
        data.put("detectId", detectId);
        data.put("startTime", startTime);
        data.put("costMs", costMs);
        data.put("logFile", logWriter.getLogPath());
        data.put("summary", summary);
        JSONArray arr = new JSONArray();
        arr.addAll(items);
        data.put("items", arr);
        return data;
    }

    /**
     * Turns any mapper exception into a logged error and null. checkSwitch then reports null as an
     * uninitialised switch.
     */
    private SystemBakupSwtich safeQuerySwitch() {
        try {
            return switchMapper.querySwitch();
        } catch (Exception e) {
            logWriter.error(CATEGORY_CONFIG_SWITCH, "-", e, "查询备份开关异常");
            return null;
        }
    }

    /**
     * Turns any mapper exception into a logged error and null. checkRule then reports null as a
     * missing rule, which stops detection after the lock check.
     */
    private SystemBakupRule safeQueryRule() {
        try {
            return ruleMapper.queryRule();
        } catch (Exception e) {
            logWriter.error(CATEGORY_CONFIG_RULE, "-", e, "查询备份规则异常");
            return null;
        }
    }

    /**
     * Only the exact strings 1 (on) and 0 (off) are recognised. Anything else, including a null
     * status printed as empty, yields a WARN asking for the switch to be reset. This check never
     * produces FAIL and never changes the flow of detect.
     */
    private void checkSwitch(SystemBakupSwtich systemBakupSwtich) {
        if (systemBakupSwtich == null) {
            addItem(CATEGORY_CONFIG_SWITCH, "-", "-", BackupCheckStatus.WARN,
                    "未查询到备份开关配置（可能未初始化）",
                    "请先在页面配置备份开关后再检测",
                    null);
            return;
        }

        String status = systemBakupSwtich.getStatus();
        if ("1".equals(status)) {
            addItem(CATEGORY_CONFIG_SWITCH, "-", "-", BackupCheckStatus.PASS,
                    "备份开关已开启", null, null);
            return;
        }

        if ("0".equals(status)) {
            addItem(CATEGORY_CONFIG_SWITCH, "-", "-", BackupCheckStatus.WARN,
                    "备份开关当前为关闭状态",
                    "如需验证备份可用性，请先开启备份开关",
                    null);
            return;
        }

        addItem(CATEGORY_CONFIG_SWITCH, "-", "-", BackupCheckStatus.WARN,
                "备份开关状态异常: " + StringUtils.defaultString(status),
                "请重新设置备份开关，确保状态值为1或0",
                null);
    }

    /**
     * Validation stops at the first problem, and each failure adds one FAIL item and returns
     * false. The steps are: rule present; ip, machineId and bakupPath non-blank; machineId
     * resolves; ip resolves; both resolve to the same machine id; the machine record's ip equals
     * the rule ip after trimming. Example: a machineId pointing to machine A while the ip resolves
     * to machine B fails at the id comparison.
     */
    private boolean checkRule(SystemBakupRule rule) {
        if (rule == null) {
            addItem(CATEGORY_CONFIG_RULE, "-", "-", BackupCheckStatus.FAIL,
                    "未查询到备份规则",
                    "请先在页面提交备份策略（备份机/备份路径/周期等）",
                    null);
            return false;
        }

        // All three fields are collected before reporting, so one item names every missing field,
        // e.g. "ip,bakupPath".
        List<String> missing = new ArrayList<>();
        if (StringUtils.isBlank(rule.getIp())) {
            missing.add("ip");
        }
        if (StringUtils.isBlank(rule.getMachineId())) {
            missing.add("machineId");
        }
        if (StringUtils.isBlank(rule.getBakupPath())) {
            missing.add("bakupPath");
        }

        if (!missing.isEmpty()) {
            addItem(CATEGORY_CONFIG_RULE, "-", "-", BackupCheckStatus.FAIL,
                    "备份规则缺少必要字段: " + String.join(",", missing),
                    "请重新提交备份策略，确保备份机与备份路径已配置",
                    null);
            return false;
        }

        MachineInfo machineById = null;
        MachineInfo machineByIp = null;
        // Lookup exceptions are only logged and leave the result null. The not-found checks below
        // then turn that null into a FAIL item.
        try {
            machineById = machineInfoManager.getMachineInfoById(rule.getMachineId());
        } catch (Exception e) {
            logWriter.error(CATEGORY_CONFIG_RULE, "-", e, "按machineId查询备份机异常");
        }
        try {
            machineByIp = machineInfoManager.getMachineInfoByIp(rule.getIp());
        } catch (Exception e) {
            logWriter.error(CATEGORY_CONFIG_RULE, "-", e, "按IP查询备份机异常");
        }

        if (machineById == null) {
            addItem(CATEGORY_CONFIG_RULE, "-", rule.getIp(), BackupCheckStatus.FAIL,
                    "备份规则中的machineId找不到对应机器: " + rule.getMachineId(),
                    "请重新选择备份服务器并提交备份策略",
                    null);
            return false;
        }

        if (machineByIp == null) {
            addItem(CATEGORY_CONFIG_RULE, rule.getMachineId(), rule.getIp(), BackupCheckStatus.FAIL,
                    "备份规则中的IP找不到对应机器: " + rule.getIp(),
                    "请重新选择备份服务器并提交备份策略",
                    null);
            return false;
        }

        // Guards against a rule whose two identifiers name different machines, which would send
        // real backups to the wrong host.
        if (!StringUtils.equals(machineById.getId(), machineByIp.getId())) {
            addItem(CATEGORY_CONFIG_RULE, rule.getMachineId(), rule.getIp(), BackupCheckStatus.FAIL,
                    String.format("备份规则machineId与IP不一致: machineId指向[id=%s, ip=%s], IP指向[id=%s, ip=%s]",
                            machineById.getId(), machineById.getIp(), machineByIp.getId(), machineByIp.getIp()),
                    "请重新提交备份策略，避免真实备份路由到错误机器",
                    null);
            return false;
        }

        // Compares the stored ip text itself after trimming, so surrounding whitespace alone does
        // not fail. Any other difference between the rule ip and the machine record's ip does
        // fail, whatever the lookups returned.
        if (!StringUtils.equals(StringUtils.trimToEmpty(machineById.getIp()), StringUtils.trimToEmpty(rule.getIp()))) {
            addItem(CATEGORY_CONFIG_RULE, rule.getMachineId(), rule.getIp(), BackupCheckStatus.FAIL,
                    String.format("备份规则IP与机器表不一致: ruleIp=%s, machineIp=%s", rule.getIp(), machineById.getIp()),
                    "请刷新机器信息或重新提交备份策略",
                    null);
            return false;
        }

        addItem(CATEGORY_CONFIG_RULE, "-", "-", BackupCheckStatus.PASS,
                String.format("备份规则已配置：backupIp=%s, backupMachineId=%s, bakupPath=%s",
                        rule.getIp(), rule.getMachineId(), rule.getBakupPath()),
                null,
                null);
        return true;
    }

    /**
     * Inspects a local file only, at the path formed by appending _backup.lock to
     * ConfigPath.ECOLOGY_BACKUP_PATH. No lock file gives PASS; an existing file is always WARN,
     * worded differently depending on its age against the timeout. Age comes from the file's
     * modification time, not from the heartbeatTime field inside it.
     */
    private void checkBackupLock() {
        String lockFilePath = ConfigPath.ECOLOGY_BACKUP_PATH + "_backup.lock";
        File lockFile = new File(lockFilePath);
        if (!lockFile.exists()) {
            addItem(CATEGORY_LOCK_STATUS, "-", "-", BackupCheckStatus.PASS,
                    "未发现备份锁文件",
                    null,
                    lockFilePath);
            return;
        }

        long lastModified = lockFile.lastModified();
        long ageMs = System.currentTimeMillis() - lastModified;
        // The timeout setting is read on every call, falling back to the 5-hour default.
        long timeoutMs = getLongSetting(SETTING_BACKUP_LOCK_TIMEOUT_MS, DEFAULT_BACKUP_LOCK_TIMEOUT_MS);

        // These fields only enrich the evidence text. An unreadable or malformed file gives an
        // empty map, so each field prints as empty and the age check is unaffected.
        Map<String, String> kv = parseKeyValueFileSafely(lockFilePath);
        String taskId = kv.getOrDefault("taskId", "");
        String pid = kv.getOrDefault("pid", "");
        String host = kv.getOrDefault("host", "");
        String heartbeatTime = kv.getOrDefault("heartbeatTime", "");

        // Example: a file modified 3600000 ms ago under the default timeout gives ageSec=3600 and
        // timeoutSec=18000, which selects the not-timed-out branch.
        String evidence = String.format("path=%s, ageSec=%d, timeoutSec=%d, taskId=%s, pid=%s, host=%s, heartbeatTime=%s",
                lockFilePath,
                ageMs / 1000,
                timeoutMs / 1000,
                taskId,
                pid,
                host,
                heartbeatTime);

        // An age exactly equal to the timeout still counts as not timed out.
        if (ageMs <= timeoutMs) {
            addItem(CATEGORY_LOCK_STATUS, "-", "-", BackupCheckStatus.WARN,
                    "发现备份锁文件且未超时：可能正在备份中（或任务未正常结束）",
                    "如当前未在备份时间窗口，请关注备份进度/任务是否卡住；必要时清理残留锁与临时文件",
                    evidence);
        } else {
            addItem(CATEGORY_LOCK_STATUS, "-", "-", BackupCheckStatus.WARN,
                    "发现备份锁文件且已超时：疑似异常退出残留锁",
                    "建议检查备份日志与临时目录残留，必要时手工清理后再触发备份",
                    evidence);
        }
    }

    /**
     * Only the text true, in any letter case, enables shared storage; a blank or any other value
     * means false.
     */
    private boolean isSharedStorageEnabled() {
        String val = SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, SETTING_SHARED_STORAGE);
        return StrUtil.equalsIgnoreCase(val, "true");
    }

    /**
     * Any lookup or parse failure returns the default. Example: " 50 " parses as 50, while "50GB"
     * falls back to the default. Negative numbers are returned unchanged; checkDiskSpace and
     * checkMaxOccupiedSpace then disable their comparison, and checkBackupSpacePolicy reports them
     * as invalid.
     */
    private int getIntSetting(String key, int defaultVal) {
        try {
            String val = SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, key);
            if (StringUtils.isBlank(val)) {
                return defaultVal;
            }
            return Integer.parseInt(val.trim());
        } catch (Exception ignored) {
            return defaultVal;
        }
    }

    /**
     * Same fallback rules as getIntSetting, but parsed as a long; only the lock timeout uses it.
     */
    private long getLongSetting(String key, long defaultVal) {
        try {
            String val = SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, key);
            if (StringUtils.isBlank(val)) {
                return defaultVal;
            }
            return Long.parseLong(val.trim());
        } catch (Exception ignored) {
            return defaultVal;
        }
    }

    /**
     * Returns the trimmed rule path, or an empty string when the rule or its path is null or
     * blank. Callers treat empty as a path failure or a reason to skip.
     */
    private String safeBackupPath(SystemBakupRule rule) {
        String path = rule != null ? rule.getBakupPath() : "";
        if (StringUtils.isBlank(path)) {
            return "";
        }
        return path.trim();
    }

    /**
     * Keeps the first ServerInfo for each non-blank server name, in listing order. Later entries
     * with the same name, possibly on other machines, are dropped, so each name is checked on one
     * machine only. An exception or an empty listing yields an empty list, which leads to SKIP
     * items later.
     */
    private List<ServerInfo> collectDistinctServices() {
        List<ServerInfo> all;
        try {
            all = serverInfoManager.getAllServerInfos();
        } catch (Exception e) {
            logWriter.error("SERVICE", "-", e, "获取服务列表异常");
            return Collections.emptyList();
        }

        if (all == null || all.isEmpty()) {
            return Collections.emptyList();
        }

        Map<String, ServerInfo> distinct = new LinkedHashMap<>();
        for (ServerInfo s : all) {
            if (s == null) {
                continue;
            }
            String name = s.getServerName();
            if (StringUtils.isBlank(name)) {
                continue;
            }
            distinct.putIfAbsent(name, s);
        }

        return new ArrayList<>(distinct.values());
    }

    /**
     * Keyed by machine id, with insertion order backup machine, then local machine, then machines
     * hosting services. That order decides task submission order and the order of per-machine
     * items. A machine hosting several services gets one context holding all of their ServiceCheck
     * entries.
     */
    private Map<String, MachineCheckContext> buildMachineContexts(SystemBakupRule rule, List<ServerInfo> services) {
        Map<String, MachineCheckContext> map = new LinkedHashMap<>();

        String backupMachineId = rule.getMachineId();
        MachineInfo backupMachine = safeGetMachineInfoByIdOrIp(backupMachineId, rule.getIp());
        MachineCheckContext backupCtx = new MachineCheckContext();
        // Called only after checkRule succeeded, so the rule's id and ip are non-blank here and
        // the rule values are used; the looked-up machine mostly supplies the name and type.
        backupCtx.machineId = StringUtils.defaultIfBlank(backupMachineId, backupMachine != null ? backupMachine.getId() : "");
        backupCtx.ip = StringUtils.defaultIfBlank(rule.getIp(), backupMachine != null ? backupMachine.getIp() : "");
        backupCtx.machineName = backupMachine != null ? backupMachine.getMachineName() : "backup";
        backupCtx.machineType = backupMachine != null ? backupMachine.getMachineType() : "";
        backupCtx.isBackupMachine = true;
        // The map is empty at this point, so the backup context is always stored.
        // checkTransferChannels and checkSharedStorageVisibility fetch it back by the rule's
        // machineId.
        map.putIfAbsent(backupCtx.machineId, backupCtx);

        MachineInfo localMachine = safeGetLocalMachine();
        // Skipped when the local machine is the backup machine, since that key already exists. As
        // a result, isBackupMachine set below is false whenever this branch runs.
        if (localMachine != null && StringUtils.isNotBlank(localMachine.getId()) && !map.containsKey(localMachine.getId())) {
            MachineCheckContext localCtx = new MachineCheckContext();
            localCtx.machineId = localMachine.getId();
            localCtx.ip = localMachine.getIp();
            localCtx.machineName = localMachine.getMachineName();
            localCtx.machineType = localMachine.getMachineType();
            localCtx.isBackupMachine = Objects.equals(localMachine.getId(), backupCtx.machineId);
            map.put(localMachine.getId(), localCtx);
        }

        // Without services, only the backup and local machines are checked, and their
        // service-directory checks report SKIP.
        if (services == null || services.isEmpty()) {
            return map;
        }

        for (ServerInfo server : services) {
            if (server == null) {
                continue;
            }
            MachineInfo m = server.getMachineInfo();
            if (m == null || StringUtils.isBlank(m.getId())) {
                continue;
            }

            // A service on the backup or local machine is attached to that existing context
            // instead of creating a duplicate.
            MachineCheckContext ctx = map.get(m.getId());
            if (ctx == null) {
                ctx = new MachineCheckContext();
                ctx.machineId = m.getId();
                ctx.ip = m.getIp();
                ctx.machineName = m.getMachineName();
                ctx.machineType = m.getMachineType();
                ctx.isBackupMachine = Objects.equals(m.getId(), backupCtx.machineId);
                map.put(m.getId(), ctx);
            }

            // Only name and directory are copied; the per-machine checks need nothing else from
            // ServerInfo.
            ServiceCheck svc = new ServiceCheck();
            svc.serverName = server.getServerName();
            svc.serverDir = server.getServerDir();
            ctx.services.add(svc);
        }

        return map;
    }

    /**
     * Exceptions become null, which simply leaves the local machine out of the contexts.
     */
    private MachineInfo safeGetLocalMachine() {
        try {
            return machineInfoManager.getLocalMachine();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Looks up by id first and falls back to ip when the id is blank, unknown or the lookup
     * throws. Each lookup's exception is swallowed on its own, so a failing id lookup still allows
     * the ip lookup.
     */
    private MachineInfo safeGetMachineInfoByIdOrIp(String machineId, String ip) {
        try {
            if (StringUtils.isNotBlank(machineId)) {
                MachineInfo info = machineInfoManager.getMachineInfoById(machineId);
                if (info != null) {
                    return info;
                }
            }
        } catch (Exception ignored) {
        }

        try {
            if (StringUtils.isNotBlank(ip)) {
                return machineInfoManager.getMachineInfoByIp(ip);
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Runs checkSingleMachine for each context on a pool of 1 to 8 threads; e.g. 3 machines get 3
     * threads and 20 machines get 8. Futures and contexts are kept in two lists with matching
     * indexes, so a timeout or exception is reported against the right machine as a MACHINE FAIL
     * item.
     */
    private void runMachineChecks(Map<String, MachineCheckContext> machineContexts,
                                  String bakupPath,
                                  int remainingDiskSpaceGb,
                                  int maxOccupiedSpaceGb,
                                  boolean sharedStorage) {
        if (machineContexts == null || machineContexts.isEmpty()) {
            return;
        }

        // The Math.max lower bound keeps the pool size valid; the early return above already rules
        // out an empty map.
        int poolSize = Math.min(8, Math.max(1, machineContexts.size()));
        ExecutorService executor = Executors.newFixedThreadPool(poolSize);
        List<Future<?>> futures = new ArrayList<>();
        List<MachineCheckContext> ctxList = new ArrayList<>();

        for (MachineCheckContext ctx : machineContexts.values()) {
            futures.add(executor.submit(() -> checkSingleMachine(ctx, bakupPath, remainingDiskSpaceGb, maxOccupiedSpaceGb, sharedStorage)));
            ctxList.add(ctx);
        }

        // Waits in submission order, so the machine items of a slow early machine do not hold back
        // the reporting of later ones beyond their own wait.
        for (int i = 0; i < futures.size(); i++) {
            Future<?> f = futures.get(i);
            MachineCheckContext ctx = i < ctxList.size() ? ctxList.get(i) : null;
            try {
                f.get(MACHINE_CHECK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (TimeoutException te) {
                // Interrupts the timed-out task. shutdownNow after the loop interrupts anything
                // still running.
                f.cancel(true);
                addItem("MACHINE", ctx != null ? ctx.machineId : "-", ctx != null ? ctx.ip : "-",
                        BackupCheckStatus.FAIL,
                        "机器检测超时（" + MACHINE_CHECK_TIMEOUT_SECONDS + "s）",
                        "请检查代理是否卡顿/网络是否异常",
                        ctx != null ? buildMachineLabel(ctx) : null);
            } catch (Exception e) {
                // Exceptions thrown inside checkSingleMachine arrive here wrapped by Future.get
                // and become one FAIL item for that machine.
                addItem("MACHINE", ctx != null ? ctx.machineId : "-", ctx != null ? ctx.ip : "-",
                        BackupCheckStatus.FAIL,
                        "机器检测异常: " + e.getMessage(),
                        "请查看检测日志定位具体失败点",
                        ctx != null ? buildMachineLabel(ctx) : null);
            }
        }

        executor.shutdownNow();
    }

    /**
     * Agent connectivity gates everything else. The master is treated as reachable without a
     * probe; a failed probe records false in agentOk and returns, so that machine gets no further
     * items. After that: the plugin check runs on the backup machine only, zip, path and disk
     * checks run everywhere, the occupied-space limit applies to the backup machine only, and
     * service directories are checked last.
     */
    private void checkSingleMachine(MachineCheckContext ctx,
                                    String bakupPath,
                                    int remainingDiskSpaceGb,
                                    int maxOccupiedSpaceGb,
                                    boolean sharedStorage) {
        if (ctx == null) {
            return;
        }

        String machineId = StringUtils.defaultIfBlank(ctx.machineId, "");
        String ip = StringUtils.defaultIfBlank(ctx.ip, "");
        String machineLabel = buildMachineLabel(ctx);

        logWriter.section("检查机器: " + machineLabel);

        // The master is reached through local logic, so it needs no agent round trip.
        boolean isMaster = invoker.isMasterMachine(machineId);
        if (isMaster) {
            agentOk.put(machineId, true);
            addItem(CATEGORY_AGENT_CONNECTIVITY, machineId, ip, BackupCheckStatus.PASS,
                    "本机为主控节点，跳过代理连通性检测",
                    null,
                    null);
        } else {
            // The connect result decides both the item and the agentOk entry read later by the
            // serial checks.
            RemoteRobotInvoker.CallResult<Boolean> connect = invoker.agentConnect(machineId, ip);
            if (!connect.isSuccess()) {
                agentOk.put(machineId, false);
                addItem(CATEGORY_AGENT_CONNECTIVITY, machineId, ip, BackupCheckStatus.FAIL,
                        "代理连通性异常: " + connect.getMessage(),
                        "请检查 robot 进程/端口/防火墙/证书或机器网络连通性",
                        null);
                logWriter.error(CATEGORY_AGENT_CONNECTIVITY, machineLabel, "代理连通性异常: {}", connect.getMessage());
                return;
            }

            agentOk.put(machineId, true);
            addItem(CATEGORY_AGENT_CONNECTIVITY, machineId, ip, BackupCheckStatus.PASS,
                    "代理连通性正常",
                    null,
                    null);
        }

        // The plugin is needed only where backup files are cleaned or moved, which is the backup
        // machine.
        if (ctx.isBackupMachine) {
            checkUpgradePlugin(ctx, isMaster);
        }

        // Receives bakupPath because a Windows-style backup path marks the machine as Windows,
        // skipping the zip probe.
        checkZipDependency(ctx, isMaster, bakupPath);
        checkBackupPath(machineId, ip, bakupPath, sharedStorage);
        checkDiskSpace(machineId, ip, bakupPath, remainingDiskSpaceGb);

        // Non-backup machines get an explicit SKIP item, so every reachable machine reports this
        // category.
        if (ctx.isBackupMachine) {
            checkMaxOccupiedSpace(machineId, ip, bakupPath, maxOccupiedSpaceGb);
        } else {
            addItem(CATEGORY_MAX_OCCUPIED, machineId, ip, BackupCheckStatus.SKIP,
                    "非备份机：跳过最大占用空间检测",
                    null,
                    null);
        }

        checkServiceDirs(machineId, ip, ctx.services);
    }

    /**
     * Decision order: Windows machines are skipped; a non-master whose type is not recognised as
     * Linux gets a WARN and no probe; otherwise zip and unzip are probed. A master with a blank
     * type reaches the probe with an extra WARN. Example: a non-master with type aix that is not
     * Windows by probe gets the skip warning, while a Linux master with a blank type is probed.
     */
    private void checkZipDependency(MachineCheckContext ctx, boolean isMaster, String bakupPath) {
        String machineId = StringUtils.defaultIfBlank(ctx.machineId, "");
        String ip = StringUtils.defaultIfBlank(ctx.ip, "");

        if (isWindowsMachine(ctx, isMaster, bakupPath)) {
            addItem(CATEGORY_ZIP_DEPENDENCY, machineId, ip, BackupCheckStatus.SKIP,
                    "Windows 环境压缩走 zip4j，无需检测 zip/unzip 命令",
                    null,
                    null);
            return;
        }

        // Returns true for every non-master whose type is blank or not Linux-like, so only masters
        // or known Linux machines run the shell probe.
        if (shouldSkipZipDependencyForUnknownType(ctx, isMaster)) {
            addItem(CATEGORY_ZIP_DEPENDENCY, machineId, ip, BackupCheckStatus.WARN,
                    "机器类型未知，跳过 zip/unzip 命令检测",
                    "请在机器管理中补全 machineType（linux/windows）；Linux 环境需确认 zip/unzip 已安装",
                    null);
            return;
        }

        // A blank type can only reach this point on the master, because a blank type on any other
        // machine returned above.
        if (StringUtils.isBlank(ctx.machineType)) {
            addItem(CATEGORY_ZIP_DEPENDENCY, machineId, ip, BackupCheckStatus.WARN,
                    "机器类型未知，已按当前主控系统检测 zip/unzip 命令",
                    "建议在机器管理中补全 machineType（linux/windows）",
                    null);
        }

        checkZipDependencyOnLinux(machineId, ip);
    }

    /**
     * Cheap signals are checked first: the type text, then a drive-letter or UNC-style backup
     * path, then the master's own OS (via hutool SystemUtil) when its type is blank. Only if none
     * of these match and the type is not Linux-like does it run a remote cmd /c ver probe. A
     * Windows-looking bakupPath marks every machine as Windows, whatever its type.
     */
    private boolean isWindowsMachine(MachineCheckContext ctx, boolean isMaster, String bakupPath) {
        if (isWindowsMachineType(ctx.machineType)) {
            return true;
        }
        if (looksLikeWindowsPath(bakupPath)) {
            return true;
        }
        if (StringUtils.isBlank(ctx.machineType) && isMaster && SystemUtil.getOsInfo().isWindows()) {
            return true;
        }
        return !isLinuxMachineType(ctx.machineType) && isWindowsByCommandProbe(ctx.machineId, ctx.ip);
    }

    /**
     * Trimmed and lower-cased before matching, so "Windows Server" and "WIN10" both match. The
     * startsWith and contains tests already cover the three exact comparisons.
     */
    private boolean isWindowsMachineType(String machineType) {
        String normalized = StringUtils.defaultString(machineType).trim().toLowerCase(Locale.ROOT);
        return "windows".equals(normalized)
                || "window".equals(normalized)
                || "win".equals(normalized)
                || normalized.startsWith("win")
                || normalized.contains("windows");
    }

    /**
     * Substring matching on common distribution names, case-insensitive; e.g. "CentOS 7" matches
     * via centos. A blank type never matches.
     */
    private boolean isLinuxMachineType(String machineType) {
        String normalized = StringUtils.defaultString(machineType).trim().toLowerCase(Locale.ROOT);
        return "linux".equals(normalized)
                || normalized.contains("linux")
                || normalized.contains("centos")
                || normalized.contains("ubuntu")
                || normalized.contains("debian")
                || normalized.contains("redhat")
                || normalized.contains("red hat")
                || normalized.contains("rocky")
                || normalized.contains("alma")
                || normalized.contains("suse")
                || normalized.contains("kylin")
                || normalized.contains("uos");
    }

    /**
     * The master is never skipped, because its OS is known locally or can be probed directly.
     */
    private boolean shouldSkipZipDependencyForUnknownType(MachineCheckContext ctx, boolean isMaster) {
        if (isMaster) {
            return false;
        }
        return !isLinuxMachineType(ctx.machineType);
    }

    /**
     * The regex matches a drive letter followed by a slash or backslash, as in D:\bak or d:/bak.
     * The startsWith test matches paths beginning with two backslashes.
     */
    private boolean looksLikeWindowsPath(String path) {
        String normalized = StringUtils.defaultString(path).trim();
        return normalized.matches("^[a-zA-Z]:[\\\\/].*")
                || normalized.startsWith("\\\\");
    }

    /**
     * A failed command counts as not Windows. On success, the output lines are joined and searched
     * for "windows" in lower case.
     */
    private boolean isWindowsByCommandProbe(String machineId, String ip) {
        RemoteRobotInvoker.CallResult<List<String>> result = invoker.execSystemCommand(machineId, ip, "cmd /c ver", 8000, 5000);
        if (!result.isSuccess()) {
            return false;
        }
        String output = String.join("\n", result.getData()).toLowerCase(Locale.ROOT);
        return output.contains("windows");
    }

    /**
     * Called only for the backup machine. PASS requires both a successful call and a data value of
     * TRUE; a successful call returning false or null is reported as FAIL with the call's message.
     */
    private void checkUpgradePlugin(MachineCheckContext ctx, boolean isMaster) {
        String machineId = StringUtils.defaultIfBlank(ctx.machineId, "");
        String ip = StringUtils.defaultIfBlank(ctx.ip, "");
        if (isMaster) {
            addItem(CATEGORY_AGENT_PLUGIN, machineId, ip, BackupCheckStatus.SKIP,
                    "备份机为主控节点，清理/移动备份文件走本地逻辑，无需检测代理插件",
                    null,
                    null);
            return;
        }
        RemoteRobotInvoker.CallResult<Boolean> result = invoker.upgradePluginConnect(machineId, ip);
        if (result.isSuccess() && Boolean.TRUE.equals(result.getData())) {
            addItem(CATEGORY_AGENT_PLUGIN, machineId, ip, BackupCheckStatus.PASS,
                    "backup机代理插件连通正常",
                    null,
                    null);
            return;
        }
        addItem(CATEGORY_AGENT_PLUGIN, machineId, ip, BackupCheckStatus.FAIL,
                "backup机代理插件连通异常: " + result.getMessage(),
                "请检查robot-upgrade插件是否部署并正常响应",
                null);
    }

    /**
     * Simulates the space decision a real backup would make on the backup machine and reports the
     * first matching case. It measures each service's occupied size, the backup directory's
     * current usage and the maxOccupiedSpace limit. All arithmetic is in KB: service sizes come
     * from getOccupiedSpaceKb, directory usage from getFileSizeBytes divided by 1024, and the
     * limit is GB times 1024 times 1024.
     */
    private void checkBackupSpacePolicy(SystemBakupRule rule, int maxOccupiedSpaceGb, List<ServerInfo> services) {
        // The rule is always valid when detect reaches here; this guard makes the method return
        // quietly for any other caller.
        if (rule == null || StringUtils.isBlank(rule.getMachineId()) || StringUtils.isBlank(rule.getIp())) {
            return;
        }
        // A zero or negative limit fails before any remote measurement is made.
        if (maxOccupiedSpaceGb <= 0) {
            addItem(CATEGORY_BACKUP_SPACE_POLICY, rule.getMachineId(), rule.getIp(), BackupCheckStatus.FAIL,
                    "maxOccupiedSpace配置无效: " + maxOccupiedSpaceGb,
                    "请将maxOccupiedSpace设置为正整数GB",
                    null);
            return;
        }
        // Measures every deduplicated service on its own machine, one after another, on the
        // calling thread.
        ServiceSpaceSnapshot spaceInfo = calculateServiceSpaceForDetect(services);
        if (spaceInfo.allServices.isEmpty()) {
            addItem(CATEGORY_BACKUP_SPACE_POLICY, rule.getMachineId(), rule.getIp(), BackupCheckStatus.SKIP,
                    "未扫描到待备份服务，跳过服务备份容量策略检测",
                    null,
                    null);
            return;
        }
        // Partial measurement failures are reported but do not stop the simulation. The totals
        // then undercount, which the later branches take into account.
        if (!spaceInfo.failedMessages.isEmpty()) {
            addItem(CATEGORY_BACKUP_SPACE_POLICY, rule.getMachineId(), rule.getIp(), BackupCheckStatus.WARN,
                    "部分服务占用空间统计失败，容量策略判断可能低估真实需求",
                    "请优先修复对应服务机器的server插件命令执行能力、目录权限，必要时检查upgrade插件兜底能力",
                    String.join("; ", spaceInfo.failedMessages));
        }

        // Example: the default 80 GB gives 80 * 1024 * 1024 = 83886080 KB.
        long maxKb = Math.max(0, maxOccupiedSpaceGb) * 1024L * 1024L;
        long totalNeedKb = Math.max(0, spaceInfo.totalNeedBackupSpace);
        long microAndCombinedKb = Math.max(0, spaceInfo.microServicesSpace + spaceInfo.combinedServicesSpace);
        long combinedKb = Math.max(0, spaceInfo.combinedServicesSpace);
        // Measures the backup directory on the backup machine, in bytes.
        RemoteRobotInvoker.CallResult<Long> usedSize = invoker.getFileSizeBytes(rule.getMachineId(), rule.getIp(),
                safeBackupPath(rule), 15000, 5000);
        if (!usedSize.isSuccess() || usedSize.getData() == null) {
            addItem(CATEGORY_BACKUP_SPACE_POLICY, rule.getMachineId(), rule.getIp(), BackupCheckStatus.WARN,
                    "获取备份目录当前占用失败，无法模拟真实备份降级策略: " + usedSize.getMessage(),
                    "请确认备份目录可访问；真实备份会按maxOccupiedSpace做降级或放弃服务备份",
                    null);
            return;
        }

        // Example: an 80 GB limit and 50 GB used give currentBudgetKb = 83886080 - 52428800 =
        // 31457280 KB. The budget stays at zero when usage already exceeds the limit.
        long usedKb = Math.max(0, usedSize.getData() / 1024L);
        long currentBudgetKb = Math.max(0, maxKb - usedKb);
        String evidence = String.format("maxKb=%d, usedKb=%d, currentBudgetKb=%d, totalNeedKb=%d, microAndCombinedKb=%d, combinedKb=%d",
                maxKb, usedKb, currentBudgetKb, totalNeedKb, microAndCombinedKb, combinedKb);
        // Branches run from most to least severe and stop at the first hit: combined services
        // exceed the whole limit (FAIL); all services exceed the limit; combined exceeds the
        // remaining budget; combined plus micro exceeds it; everything exceeds it. Example with 80
        // GB limit and 30 GB budget: combined 10, micro 15, around 10 GB gives total 35 > 30 while
        // 25 fits, so the last degradation warning applies.
        if (combinedKb > maxKb) {
            addItem(CATEGORY_BACKUP_SPACE_POLICY, rule.getMachineId(), rule.getIp(), BackupCheckStatus.FAIL,
                    "maxOccupiedSpace小于组合服务备份需求，真实备份会放弃服务备份",
                    "请增大maxOccupiedSpace或减少待备份服务体积",
                    evidence);
            return;
        }
        if (totalNeedKb > maxKb) {
            addItem(CATEGORY_BACKUP_SPACE_POLICY, rule.getMachineId(), rule.getIp(), BackupCheckStatus.WARN,
                    "maxOccupiedSpace不足以容纳全量服务备份，真实备份会触发降级策略",
                    "如需全量备份，请增大maxOccupiedSpace",
                    evidence);
            return;
        }
        if (combinedKb > currentBudgetKb) {
            addItem(CATEGORY_BACKUP_SPACE_POLICY, rule.getMachineId(), rule.getIp(), BackupCheckStatus.WARN,
                    "按当前备份目录占用计算，服务备份空间不足，真实备份需要先成功清理历史备份",
                    "请确认历史备份文件可删除，或手工清理/增大maxOccupiedSpace",
                    evidence);
            return;
        }
        if (microAndCombinedKb > currentBudgetKb) {
            addItem(CATEGORY_BACKUP_SPACE_POLICY, rule.getMachineId(), rule.getIp(), BackupCheckStatus.WARN,
                    "按当前备份目录占用计算，真实备份可能降级为仅备份组合服务",
                    "请清理备份目录或增大maxOccupiedSpace以避免降级",
                    evidence);
            return;
        }
        if (totalNeedKb > currentBudgetKb) {
            addItem(CATEGORY_BACKUP_SPACE_POLICY, rule.getMachineId(), rule.getIp(), BackupCheckStatus.WARN,
                    "按当前备份目录占用计算，真实备份可能降级为组合服务+微服务",
                    "请清理备份目录或增大maxOccupiedSpace以避免降级",
                    evidence);
            return;
        }
        // Repeats the partial-measurement warning only when every measured figure fits, so a PASS
        // is never issued while some service sizes are missing.
        if (!spaceInfo.failedMessages.isEmpty()) {
            addItem(CATEGORY_BACKUP_SPACE_POLICY, rule.getMachineId(), rule.getIp(), BackupCheckStatus.WARN,
                    "已统计到的服务空间满足maxOccupiedSpace，但存在未统计服务",
                    "请修复服务空间统计失败项后重新检测，避免误判为可全量备份",
                    evidence);
            return;
        }

        addItem(CATEGORY_BACKUP_SPACE_POLICY, rule.getMachineId(), rule.getIp(), BackupCheckStatus.PASS,
                "maxOccupiedSpace足以覆盖当前服务备份需求",
                null,
                evidence);
    }

    /**
     * Sorts each named service into a bucket. Combined means E10_MICRO with merge modules; micro
     * means any other type except around_server; the rest are around_server. Failed measurements
     * still count in allServices but add nothing to the sizes, and at most 10 failure messages are
     * kept to bound the evidence text.
     */
    private ServiceSpaceSnapshot calculateServiceSpaceForDetect(List<ServerInfo> services) {
        ServiceSpaceSnapshot snapshot = new ServiceSpaceSnapshot();
        if (services == null || services.isEmpty()) {
            return snapshot;
        }
        for (ServerInfo service : services) {
            if (service == null || StringUtils.isBlank(service.getServerName())) {
                continue;
            }
            snapshot.allServices.add(service);
            RemoteRobotInvoker.CallResult<Long> occupiedSpace = getServiceOccupiedSpaceForDetect(service);
            if (!occupiedSpace.isSuccess() || occupiedSpace.getData() == null) {
                if (snapshot.failedMessages.size() < 10) {
                    snapshot.failedMessages.add(service.getServerName() + ": " + occupiedSpace.getMessage());
                }
                continue;
            }
            // Negative reported sizes are clamped to zero so they cannot reduce the totals.
            long sizeKb = Math.max(0, occupiedSpace.getData());
            if (isCombinedService(service)) {
                snapshot.combinedServicesSpace += sizeKb;
            } else if (isMicroService(service)) {
                snapshot.microServicesSpace += sizeKb;
            } else {
                snapshot.aroundServicesSpace += sizeKb;
            }
            // The total includes around_server services, so it can exceed combined plus micro.
            snapshot.totalNeedBackupSpace += sizeKb;
        }
        return snapshot;
    }

    /**
     * Missing service, machine info or directory become local failure results, so they feed
     * failedMessages exactly like remote failures.
     */
    private RemoteRobotInvoker.CallResult<Long> getServiceOccupiedSpaceForDetect(ServerInfo service) {
        if (service == null) {
            return RemoteRobotInvoker.CallResult.fail("服务为空");
        }
        if (service.getMachineInfo() == null) {
            return RemoteRobotInvoker.CallResult.fail("服务缺少机器信息");
        }
        if (StringUtils.isBlank(service.getServerDir())) {
            return RemoteRobotInvoker.CallResult.fail("服务目录为空");
        }
        return invoker.getOccupiedSpaceKb(service.getMachineInfo().getId(), service.getMachineInfo().getIp(),
                service.getServerDir(), 15000, 5000);
    }

    /**
     * Combined means a servertype of exactly E10_MICRO plus at least one merge module registered
     * under the service name. A lookup failure is logged and counts as not combined.
     */
    private boolean isCombinedService(ServerInfo service) {
        if (service == null || StringUtils.isBlank(service.getServerName())) {
            return false;
        }
        if (!"E10_MICRO".equals(service.getServertype())) {
            return false;
        }
        try {
            List<?> modules = MergeModuleManager.getInstance().queryByServiceName(service.getServerName());
            return modules != null && !modules.isEmpty();
        } catch (Exception e) {
            logWriter.warn(CATEGORY_BACKUP_SPACE_POLICY, "-", "判断组合服务失败: server={}, msg={}",
                    service.getServerName(), e.getMessage());
            return false;
        }
    }

    /**
     * Micro covers every type other than around_server that is not combined, including a null
     * servertype.
     */
    private boolean isMicroService(ServerInfo service) {
        if (service == null) {
            return false;
        }
        return !"around_server".equals(service.getServertype()) && !isCombinedService(service);
    }

    /**
     * Two probe directions. Upload goes from this master to the backup machine and is skipped when
     * the backup machine is the master or its agent failed. Download goes from each remote machine
     * hosting a backup-eligible service back to master, and is skipped entirely when sharedStorage
     * is true. The backup context is fetched by the rule's machineId, the key buildMachineContexts
     * used.
     */
    private void checkTransferChannels(Map<String, MachineCheckContext> machineContexts,
                                       SystemBakupRule rule,
                                       String bakupPath,
                                       boolean sharedStorage) {
        if (rule == null || machineContexts == null || machineContexts.isEmpty() || StringUtils.isBlank(bakupPath)) {
            return;
        }
        MachineCheckContext backupCtx = machineContexts.get(rule.getMachineId());
        if (backupCtx == null) {
            addItem(CATEGORY_TRANSFER_CHANNEL, rule.getMachineId(), rule.getIp(), BackupCheckStatus.FAIL,
                    "找不到备份机检测上下文，无法检测上传链路",
                    "请检查备份规则machineId是否有效",
                    null);
        } else if (invoker.isMasterMachine(backupCtx.machineId)) {
            addItem(CATEGORY_TRANSFER_CHANNEL, backupCtx.machineId, backupCtx.ip, BackupCheckStatus.SKIP,
                    "备份机为主控节点，配置备份无需上传到远程备份机",
                    null,
                    null);
        } else if (!Boolean.TRUE.equals(agentOk.get(backupCtx.machineId))) {
            addItem(CATEGORY_TRANSFER_CHANNEL, backupCtx.machineId, backupCtx.ip, BackupCheckStatus.SKIP,
                    "备份机代理不可用，跳过上传链路检测",
                    null,
                    null);
        } else {
            checkUploadChannelToBackupMachine(backupCtx, bakupPath);
        }

        // With shared storage, service files are not pulled through the agent, so one SKIP item
        // replaces every download probe.
        if (sharedStorage) {
            addItem(CATEGORY_TRANSFER_CHANNEL, "-", "-", BackupCheckStatus.SKIP,
                    "sharedStorage=true，服务备份不走代理下载链路，跳过服务文件下载检测",
                    null,
                    null);
            return;
        }

        // Set as soon as a remote machine with eligible services is found, even if its agent then
        // leads to SKIP. The final "no remote download" item therefore appears only when no such
        // machine exists.
        boolean checkedDownload = false;
        for (MachineCheckContext ctx : machineContexts.values()) {
            if (ctx == null || !hasBackupEligibleService(ctx.services)) {
                continue;
            }
            // Services on the master need no transfer, so they are not probed.
            if (invoker.isMasterMachine(ctx.machineId)) {
                continue;
            }
            checkedDownload = true;
            if (!Boolean.TRUE.equals(agentOk.get(ctx.machineId))) {
                addItem(CATEGORY_TRANSFER_CHANNEL, ctx.machineId, ctx.ip, BackupCheckStatus.SKIP,
                        "服务所在机器代理不可用，跳过下载链路检测",
                        null,
                        null);
                continue;
            }
            checkDownloadChannelFromSourceMachine(ctx, bakupPath);
        }
        if (!checkedDownload) {
            addItem(CATEGORY_TRANSFER_CHANNEL, "-", "-", BackupCheckStatus.SKIP,
                    "当前待备份服务不涉及远程下载链路",
                    null,
                    null);
        }
    }

    /**
     * Creates a probe directory scoped by detectId on the backup machine, writes a small local
     * text file and uploads it there through HttpClient.postUpdateSecurity. It then confirms
     * through the agent that the file exists. PASS needs parseRs to accept the response and the
     * exists call to return TRUE. Example directory: bakupPath /data/bak, detectId abc and machine
     * m:1 give /data/bak/.emonitor_backup_check/abc/upload_m_1.
     */
    private void checkUploadChannelToBackupMachine(MachineCheckContext backupCtx, String bakupPath) {
        File localProbe = null;
        String remoteProbeDir = joinPath(bakupPath, ".emonitor_backup_check/" + detectId + "/upload_" + safeId(backupCtx.machineId));
        String remoteProbeFile = null;
        try {
            localProbe = createLocalProbeFile("upload_probe_" + safeId(backupCtx.machineId) + ".txt");
            RemoteRobotInvoker.CallResult<Boolean> dir = invoker.createDir(backupCtx.machineId, backupCtx.ip, remoteProbeDir, 15000, 5000);
            // A successful call returning false is reported as created=false; otherwise the call's
            // message is the evidence.
            if (!dir.isSuccess() || !Boolean.TRUE.equals(dir.getData())) {
                addItem(CATEGORY_TRANSFER_CHANNEL, backupCtx.machineId, backupCtx.ip, BackupCheckStatus.FAIL,
                        "上传链路检测准备目录失败: " + remoteProbeDir,
                        "请检查备份机目录权限",
                        dir.isSuccess() ? "created=false" : dir.getMessage());
                return;
            }

            String resp = HttpClient.postUpdateSecurity(backupCtx.ip, false, remoteProbeDir, Collections.singletonList(localProbe.getAbsolutePath()));
            boolean uploadOk = HttpClient.parseRs(resp);
            // The expected remote path is the probe directory plus the local probe file's name.
            remoteProbeFile = joinPath(remoteProbeDir, localProbe.getName());
            RemoteRobotInvoker.CallResult<Boolean> exists = invoker.exists(backupCtx.machineId, backupCtx.ip, remoteProbeFile, 15000, 5000);
            if (uploadOk && exists.isSuccess() && Boolean.TRUE.equals(exists.getData())) {
                addItem(CATEGORY_TRANSFER_CHANNEL, backupCtx.machineId, backupCtx.ip, BackupCheckStatus.PASS,
                        "Master -> 备份机上传链路正常",
                        null,
                        remoteProbeFile);
            } else {
                addItem(CATEGORY_TRANSFER_CHANNEL, backupCtx.machineId, backupCtx.ip, BackupCheckStatus.FAIL,
                        "Master -> 备份机上传链路异常",
                        "真实配置备份和部分服务备份上传会失败，请检查/robot/upload、证书、防火墙和备份机写权限",
                        "resp=" + StringUtils.defaultString(resp) + ", exists="
                                + (exists.isSuccess() ? String.valueOf(exists.getData()) : exists.getMessage()));
            }
        } catch (Exception e) {
            addItem(CATEGORY_TRANSFER_CHANNEL, backupCtx.machineId, backupCtx.ip, BackupCheckStatus.FAIL,
                    "Master -> 备份机上传链路检测异常: " + e.getMessage(),
                    "请查看检测日志定位上传链路异常",
                    null);
            logWriter.error(CATEGORY_TRANSFER_CHANNEL, buildMachineLabel(backupCtx), e, "上传链路检测异常");
        } finally {
            // Runs on every path, including early return and exceptions, so the remote probe
            // directory and the local file are removed whatever happened.
            invoker.deletePath(backupCtx.machineId, backupCtx.ip, remoteProbeDir, 15000, 5000);
            deleteLocalFile(localProbe);
        }
    }

    /**
     * Reverse direction. The source machine's agent creates a directory and writes a text file
     * under bakupPath on that machine, then master downloads it with
     * HttpClient.postDownLoadSecurity into the local probe folder. PASS needs the call to report
     * success and a non-empty local file. Because the probe lives under bakupPath on the source
     * machine, this also shows that the temporary files a real backup writes there can be created.
     */
    private void checkDownloadChannelFromSourceMachine(MachineCheckContext ctx, String bakupPath) {
        String remoteProbeDir = joinPath(bakupPath, ".emonitor_backup_check/" + detectId + "/download_" + safeId(ctx.machineId));
        String remoteProbeFile = joinPath(remoteProbeDir, "download_probe.txt");
        File localDownload = null;
        try {
            RemoteRobotInvoker.CallResult<Boolean> dir = invoker.createDir(ctx.machineId, ctx.ip, remoteProbeDir, 15000, 5000);
            if (!dir.isSuccess() || !Boolean.TRUE.equals(dir.getData())) {
                addItem(CATEGORY_TRANSFER_CHANNEL, ctx.machineId, ctx.ip, BackupCheckStatus.FAIL,
                        "下载链路检测准备目录失败: " + remoteProbeDir,
                        "真实远程服务压缩也需要在该机器备份路径下写入临时文件",
                        dir.isSuccess() ? "created=false" : dir.getMessage());
                return;
            }

            // The content carries detectId, so a downloaded file is never empty when the transfer
            // worked.
            RemoteRobotInvoker.CallResult<Boolean> write = invoker.writeTextFile(ctx.machineId, ctx.ip, remoteProbeFile,
                    "backup-check-" + detectId, 15000, 5000);
            if (!write.isSuccess() || !Boolean.TRUE.equals(write.getData())) {
                addItem(CATEGORY_TRANSFER_CHANNEL, ctx.machineId, ctx.ip, BackupCheckStatus.FAIL,
                        "下载链路检测写入远程探针文件失败: " + remoteProbeFile,
                        "请检查服务所在机器备份路径写权限",
                        write.isSuccess() ? "write=false" : write.getMessage());
                return;
            }

            // Only the target path is prepared here; no file is created before the download.
            localDownload = createLocalProbeTarget("download_probe_" + safeId(ctx.machineId) + ".txt");
            boolean downloaded = HttpClient.postDownLoadSecurity(ctx.ip, remoteProbeFile, localDownload.getAbsolutePath(), 30000, 5000);
            if (downloaded && localDownload.exists() && localDownload.length() > 0) {
                addItem(CATEGORY_TRANSFER_CHANNEL, ctx.machineId, ctx.ip, BackupCheckStatus.PASS,
                        "服务所在机器 -> Master 下载链路正常",
                        null,
                        remoteProbeFile);
            } else {
                addItem(CATEGORY_TRANSFER_CHANNEL, ctx.machineId, ctx.ip, BackupCheckStatus.FAIL,
                        "服务所在机器 -> Master 下载链路异常",
                        "真实跨机器服务备份会在下载压缩包阶段失败，请检查/robot/download、证书、防火墙和文件权限",
                        remoteProbeFile);
            }
        } catch (Exception e) {
            addItem(CATEGORY_TRANSFER_CHANNEL, ctx.machineId, ctx.ip, BackupCheckStatus.FAIL,
                    "服务所在机器 -> Master 下载链路检测异常: " + e.getMessage(),
                    "请查看检测日志定位下载链路异常",
                    null);
            logWriter.error(CATEGORY_TRANSFER_CHANNEL, buildMachineLabel(ctx), e, "下载链路检测异常");
        } finally {
            // Cleans up both sides on every path; deleteLocalFile accepts null when the failure
            // happened before the download target existed.
            invoker.deletePath(ctx.machineId, ctx.ip, remoteProbeDir, 15000, 5000);
            deleteLocalFile(localDownload);
        }
    }

    /**
     * Writes "backup-check-" plus detectId as one UTF-8 line, so the file is never empty. A write
     * failure propagates to the caller's catch block.
     */
    private File createLocalProbeFile(String fileName) throws Exception {
        File file = createLocalProbeTarget(fileName);
        Files.write(file.toPath(), Collections.singletonList("backup-check-" + detectId), StandardCharsets.UTF_8);
        return file;
    }

    /**
     * Probe files live in a folder named backup_check_probe_ plus detectId, placed beside the log
     * file, or under the working directory when the log path has no parent. The mkdirs result is
     * not checked; a failure surfaces when the file is written or downloaded.
     */
    private File createLocalProbeTarget(String fileName) {
        File logFile = new File(logWriter.getLogPath());
        File parent = logFile.getParentFile();
        File dir = new File(parent != null ? parent : new File("."), "backup_check_probe_" + detectId);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName);
    }

    /**
     * Deletes the file, then removes its folder only if the folder is empty. This way the shared
     * probe folder of one run stays until its last probe is gone. Exceptions are swallowed, so
     * cleanup never adds items or changes a result.
     */
    private void deleteLocalFile(File file) {
        if (file == null) {
            return;
        }
        try {
            if (file.exists()) {
                file.delete();
            }
            File parent = file.getParentFile();
            if (parent != null && parent.isDirectory() && parent.list() != null && parent.list().length == 0) {
                parent.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs two shell probes. command -v succeeds only when the program is on PATH, and the echoed
     * marker is read from the first output line. A missing zip is FAIL because backup compression
     * needs it, while a missing unzip is only WARN. A failed command call is WARN for both.
     */
    private void checkZipDependencyOnLinux(String machineId, String ip) {
        // The log tag prefers the ip and falls back to the machine id.
        String machine = StringUtils.defaultIfBlank(ip, machineId);

        RemoteRobotInvoker.CallResult<List<String>> zip = invoker.execSystemCommand(machineId, ip,
                "command -v zip >/dev/null 2>&1 && echo ZIP_OK || echo ZIP_MISSING",
                8000,
                5000);
        if (!zip.isSuccess()) {
            addItem(CATEGORY_ZIP_DEPENDENCY, machineId, ip, BackupCheckStatus.WARN,
                    "检测 zip 命令失败: " + zip.getMessage(),
                    "请确认代理可执行 shell 命令或手工检查 zip 是否安装",
                    null);
            logWriter.warn(CATEGORY_ZIP_DEPENDENCY, machine, "检测zip失败: {}", zip.getMessage());
        } else {
            String out = firstLine(zip.getData());
            if (out.contains("ZIP_OK")) {
                addItem(CATEGORY_ZIP_DEPENDENCY, machineId, ip, BackupCheckStatus.PASS,
                        "zip 命令已安装",
                        null,
                        out);
            } else {
                addItem(CATEGORY_ZIP_DEPENDENCY, machineId, ip, BackupCheckStatus.FAIL,
                        "未检测到 zip 命令（备份压缩会失败）",
                        "请在该机器安装 zip（如 yum install -y zip 或 apt-get install -y zip）",
                        out);
            }
        }

        RemoteRobotInvoker.CallResult<List<String>> unzip = invoker.execSystemCommand(machineId, ip,
                "command -v unzip >/dev/null 2>&1 && echo UNZIP_OK || echo UNZIP_MISSING",
                8000,
                5000);
        if (!unzip.isSuccess()) {
            addItem(CATEGORY_ZIP_DEPENDENCY, machineId, ip, BackupCheckStatus.WARN,
                    "检测 unzip 命令失败: " + unzip.getMessage(),
                    "如涉及解压/恢复，请手工确认 unzip 是否安装",
                    null);
            logWriter.warn(CATEGORY_ZIP_DEPENDENCY, machine, "检测unzip失败: {}", unzip.getMessage());
        } else {
            String out = firstLine(unzip.getData());
            if (out.contains("UNZIP_OK")) {
                addItem(CATEGORY_ZIP_DEPENDENCY, machineId, ip, BackupCheckStatus.PASS,
                        "unzip 命令已安装",
                        null,
                        out);
            } else {
                addItem(CATEGORY_ZIP_DEPENDENCY, machineId, ip, BackupCheckStatus.WARN,
                        "未检测到 unzip 命令（可能影响解压/恢复）",
                        "建议安装 unzip（如 yum install -y unzip 或 apt-get install -y unzip）",
                        out);
            }
        }
    }

    /**
     * Steps for one machine: a blank path fails; existence is checked with a create fallback;
     * existence gets a PASS; the path type is checked; writing is tested by creating and deleting
     * a subdirectory; the access report runs only if the write test passed. A failed existence
     * call only warns and still attempts creation, so it cannot fail the path by itself.
     */
    private void checkBackupPath(String machineId, String ip, String bakupPath, boolean sharedStorage) {
        if (StringUtils.isBlank(bakupPath)) {
            addItem(CATEGORY_BACKUP_PATH, machineId, ip, BackupCheckStatus.FAIL,
                    "备份路径为空",
                    "请重新提交备份策略",
                    null);
            return;
        }

        String machine = StringUtils.defaultIfBlank(ip, machineId);

        RemoteRobotInvoker.CallResult<Boolean> exists = invoker.exists(machineId, ip, bakupPath, 8000, 5000);
        if (!exists.isSuccess()) {
            addItem(CATEGORY_BACKUP_PATH, machineId, ip, BackupCheckStatus.WARN,
                    "检测备份路径存在性失败: " + exists.getMessage(),
                    "请手工确认备份目录是否存在/代理是否有权限访问该路径",
                    null);
        }

        // Creation is tried both when the path is reported missing and when existence could not be
        // determined.
        if (!exists.isSuccess() || !Boolean.TRUE.equals(exists.getData())) {
            RemoteRobotInvoker.CallResult<Boolean> created = invoker.createDir(machineId, ip, bakupPath, 15000, 5000);
            if (!created.isSuccess() || !Boolean.TRUE.equals(created.getData())) {
                addItem(CATEGORY_BACKUP_PATH, machineId, ip, BackupCheckStatus.FAIL,
                        "备份目录不存在且创建失败: " + bakupPath,
                        "请检查目录权限/挂载点/NFS 配置，并确保代理用户具备创建目录的权限",
                        created.isSuccess() ? "created=false" : created.getMessage());
                logWriter.error(CATEGORY_BACKUP_PATH, machine, "创建备份目录失败: path={}, msg={}", bakupPath, created.getMessage());
                return;
            }
        }

        addItem(CATEGORY_BACKUP_PATH, machineId, ip, BackupCheckStatus.PASS,
                (sharedStorage ? "共享存储" : "非共享存储") + "模式：备份目录存在或可创建 -> " + bakupPath,
                null,
                null);

        // A failed type check only warns and continues. A definite non-directory stops here,
        // because writing inside a plain file cannot work.
        RemoteRobotInvoker.CallResult<Boolean> isDirectory = invoker.isDirectory(machineId, ip, bakupPath, 15000, 5000);
        if (!isDirectory.isSuccess()) {
            addItem(CATEGORY_BACKUP_PATH, machineId, ip, BackupCheckStatus.WARN,
                    "检测备份路径目录类型失败: " + isDirectory.getMessage(),
                    "请手工确认备份路径是目录而不是普通文件",
                    null);
        } else if (!Boolean.TRUE.equals(isDirectory.getData())) {
            addItem(CATEGORY_BACKUP_PATH, machineId, ip, BackupCheckStatus.FAIL,
                    "备份路径已存在但不是目录: " + bakupPath,
                    "请更换备份路径或删除同名文件后重新提交策略",
                    null);
            return;
        }

        // Example: bakupPath /data/bak with detectId abc and machine m1 tests
        // /data/bak/.emonitor_backup_check/abc/write_test_m1.
        String testDir = joinPath(bakupPath, ".emonitor_backup_check/" + detectId + "/write_test_" + safeId(machineId));
        RemoteRobotInvoker.CallResult<Boolean> writable = invoker.createDir(machineId, ip, testDir, 15000, 5000);
        if (writable.isSuccess() && Boolean.TRUE.equals(writable.getData())) {
            addItem(CATEGORY_BACKUP_PATH_WRITE, machineId, ip, BackupCheckStatus.PASS,
                    "备份目录写入测试通过",
                    null,
                    testDir);

            // A failed cleanup is only logged; the write test has already passed.
            RemoteRobotInvoker.CallResult<Boolean> deleted = invoker.deletePath(machineId, ip, testDir, 15000, 5000);
            if (!deleted.isSuccess()) {
                logWriter.warn(CATEGORY_BACKUP_PATH_WRITE, machine, "清理测试目录失败: {}", deleted.getMessage());
            }

            RemoteRobotInvoker.CallResult<RemoteRobotInvoker.FileAccessResult> access = invoker.checkFileAccess(machineId, ip, bakupPath, 15000, 5000);
            if (access.isSuccess() && access.getData() != null) {
                RemoteRobotInvoker.FileAccessResult r = access.getData();
                String evidence = String.format("exists=%s, parentExists=%s, parentWritable=%s, readable=%s, writable=%s, issueType=%s, detail=%s",
                        r.isExists(), r.isParentExists(), r.getParentWritable(), r.isReadable(), r.isWritable(), r.getIssueType(), r.getDetail());
                // NONE is PASS; NO_PARENT_WRITE, NO_READ and NO_WRITE are FAIL; any other issue
                // type is WARN. A successful call with null data adds no item.
                if ("NONE".equalsIgnoreCase(r.getIssueType())) {
                    addItem(CATEGORY_BACKUP_PATH_ACCESS, machineId, ip, BackupCheckStatus.PASS,
                            "备份目录权限检测正常",
                            null,
                            evidence);
                } else if ("NO_PARENT_WRITE".equalsIgnoreCase(r.getIssueType())
                        || "NO_READ".equalsIgnoreCase(r.getIssueType())
                        || "NO_WRITE".equalsIgnoreCase(r.getIssueType())) {
                    addItem(CATEGORY_BACKUP_PATH_ACCESS, machineId, ip, BackupCheckStatus.FAIL,
                            "备份目录权限存在风险: " + r.getIssueType(),
                            "请调整目录属主/权限/ACL，确保代理用户可读写该目录",
                            evidence);
                } else {
                    addItem(CATEGORY_BACKUP_PATH_ACCESS, machineId, ip, BackupCheckStatus.WARN,
                            "备份目录权限检测提示: " + r.getIssueType(),
                            "请结合实际环境确认目录权限与挂载状态",
                            evidence);
                }
            } else if (!access.isSuccess()) {
                addItem(CATEGORY_BACKUP_PATH_ACCESS, machineId, ip, BackupCheckStatus.WARN,
                        "备份目录权限检测失败: " + access.getMessage(),
                        "请手工确认备份目录权限是否满足备份写入",
                        null);
            }

            return;
        }

        // Reached only when creating the test subdirectory failed; the evidence distinguishes
        // created=false from a call error.
        addItem(CATEGORY_BACKUP_PATH_WRITE, machineId, ip, BackupCheckStatus.FAIL,
                "备份目录写入测试失败: " + testDir,
                "常见原因：权限不足、NFS只读、磁盘满、挂载异常",
                writable.isSuccess() ? "created=false" : writable.getMessage());
        logWriter.error(CATEGORY_BACKUP_PATH_WRITE, machine, "写入测试失败: {}", writable.getMessage());
    }

    /**
     * Compares free space on the disk holding bakupPath against remainingDiskSpace, in MB.
     * Example: the default 30 GB gives thresholdMb 30720, so 20480 MB free (20.00GB) fails. A
     * threshold of zero or below disables the comparison, so the result is then always PASS.
     */
    private void checkDiskSpace(String machineId, String ip, String bakupPath, int remainingDiskSpaceGb) {
        if (StringUtils.isBlank(bakupPath)) {
            return;
        }

        long thresholdMb = Math.max(0, remainingDiskSpaceGb) * 1024L;
        RemoteRobotInvoker.CallResult<Long> space = invoker.getDiskSpaceMb(machineId, ip, bakupPath, 15000, 5000);
        if (!space.isSuccess() || space.getData() == null) {
            addItem(CATEGORY_DISK_SPACE, machineId, ip, BackupCheckStatus.WARN,
                    "获取磁盘可用空间失败: " + space.getMessage(),
                    "请确认备份目录存在且代理可访问（getDiskSpace要求目录存在且为目录）",
                    null);
            return;
        }

        long freeMb = space.getData();
        String evidence = "freeMb=" + freeMb + ", thresholdMb=" + thresholdMb
                + " (remainingDiskSpaceGb=" + remainingDiskSpaceGb + ")";
        if (thresholdMb > 0 && freeMb < thresholdMb) {
            addItem(CATEGORY_DISK_SPACE, machineId, ip, BackupCheckStatus.FAIL,
                    String.format("备份目录所在磁盘可用空间不足：free=%.2fGB, threshold=%dGB",
                            freeMb / 1024.0, remainingDiskSpaceGb),
                    "请清理磁盘空间",
                    evidence);
        } else {
            addItem(CATEGORY_DISK_SPACE, machineId, ip, BackupCheckStatus.PASS,
                    String.format("磁盘空间充足：free=%.2fGB", freeMb / 1024.0),
                    null,
                    evidence);
        }
    }

    /**
     * Used for the backup machine only. It measures the backup directory in bytes against
     * maxOccupiedSpace GB times 1024 cubed. Example: 80 GB is 85899345920 bytes, so 90 GB used
     * gives a WARN showing used=90.00GB. Exceeding the limit is only a WARN because a real backup
     * first tries to clean history. A limit of zero or below always passes.
     */
    private void checkMaxOccupiedSpace(String machineId, String ip, String bakupPath, int maxOccupiedSpaceGb) {
        if (StringUtils.isBlank(bakupPath)) {
            return;
        }

        long limitBytes = Math.max(0, maxOccupiedSpaceGb) * 1024L * 1024L * 1024L;
        RemoteRobotInvoker.CallResult<Long> size = invoker.getFileSizeBytes(machineId, ip, bakupPath, 15000, 5000);
        if (!size.isSuccess() || size.getData() == null) {
            addItem(CATEGORY_MAX_OCCUPIED, machineId, ip, BackupCheckStatus.WARN,
                    "获取备份目录当前占用失败: " + size.getMessage(),
                    "目录过大时统计可能较慢，可手工对备份目录做 du/dir 统计",
                    null);
            return;
        }

        long usedBytes = size.getData();
        String evidence = "usedBytes=" + usedBytes + ", limitBytes=" + limitBytes
                + " (maxOccupiedSpaceGb=" + maxOccupiedSpaceGb + ")";
        if (limitBytes > 0 && usedBytes > limitBytes) {
            addItem(CATEGORY_MAX_OCCUPIED, machineId, ip, BackupCheckStatus.WARN,
                    String.format("备份目录已超过最大占用：used=%.2fGB, limit=%dGB",
                            usedBytes / 1024.0 / 1024.0 / 1024.0, maxOccupiedSpaceGb),
                    "备份任务会尝试清理历史文件；若清理失败（权限/NFS等），可能导致备份失败",
                    evidence);
        } else {
            addItem(CATEGORY_MAX_OCCUPIED, machineId, ip, BackupCheckStatus.PASS,
                    String.format("备份目录占用在阈值内：used=%.2fGB, limit=%dGB",
                            usedBytes / 1024.0 / 1024.0 / 1024.0, maxOccupiedSpaceGb),
                    null,
                    evidence);
        }
    }

    /**
     * Per service: a skipped name gives SKIP; a blank directory gives WARN; otherwise access is
     * checked. A missing directory is WARN; readable or NONE is PASS; NO_READ or NO_PARENT_WRITE
     * is FAIL; anything else is WARN. An empty list yields a single SKIP item for the machine.
     */
    private void checkServiceDirs(String machineId, String ip, List<ServiceCheck> services) {
        if (services == null || services.isEmpty()) {
            addItem(CATEGORY_SERVICE_DIR, machineId, ip, BackupCheckStatus.SKIP,
                    "该机器无待检查服务目录",
                    null,
                    null);
            return;
        }

        for (ServiceCheck svc : services) {
            if (svc == null) {
                continue;
            }

            String serverName = StringUtils.defaultIfBlank(svc.serverName, "-");
            String serverDir = StringUtils.defaultIfBlank(svc.serverDir, "");

            String evidencePrefix = "server=" + serverName + ", dir=" + serverDir;
            // Tested before the directory, so services a real backup ignores never produce
            // directory warnings.
            if (isServiceSkippedByBackup(serverName)) {
                addItem(CATEGORY_SERVICE_DIR, machineId, ip, BackupCheckStatus.SKIP,
                        "真实备份会跳过该服务: " + serverName,
                        null,
                        evidencePrefix);
                continue;
            }
            if (StringUtils.isBlank(serverDir)) {
                addItem(CATEGORY_SERVICE_DIR, machineId, ip, BackupCheckStatus.WARN,
                        "服务目录为空: " + serverName,
                        "请检查服务扫描信息是否完整",
                        evidencePrefix);
                continue;
            }

            RemoteRobotInvoker.CallResult<RemoteRobotInvoker.FileAccessResult> access = invoker.checkFileAccess(machineId, ip, serverDir, 15000, 5000);
            if (access.isSuccess() && access.getData() != null) {
                RemoteRobotInvoker.FileAccessResult r = access.getData();
                String evidence = evidencePrefix + ", exists=" + r.isExists() + ", readable=" + r.isReadable()
                        + ", writable=" + r.isWritable() + ", issueType=" + r.getIssueType() + ", detail=" + r.getDetail();

                if (!r.isExists()) {
                    addItem(CATEGORY_SERVICE_DIR, machineId, ip, BackupCheckStatus.WARN,
                            "服务目录不存在，真实备份会跳过该服务: " + serverName,
                            "请确认该服务是否已下线；如仍需备份，请修正服务目录配置",
                            evidence);
                    continue;
                }

                // Readability wins over other issue types, so a readable directory reporting
                // NO_WRITE still passes; only read access is required here.
                if ("NONE".equalsIgnoreCase(r.getIssueType()) || r.isReadable()) {
                    addItem(CATEGORY_SERVICE_DIR, machineId, ip, BackupCheckStatus.PASS,
                            "服务目录可读: " + serverName,
                            null,
                            evidence);
                } else if ("NO_READ".equalsIgnoreCase(r.getIssueType()) || "NO_PARENT_WRITE".equalsIgnoreCase(r.getIssueType())) {
                    addItem(CATEGORY_SERVICE_DIR, machineId, ip, BackupCheckStatus.FAIL,
                            "服务目录权限不足: " + serverName + " (" + r.getIssueType() + ")",
                            "请调整服务目录权限，确保备份进程可读取服务文件",
                            evidence);
                } else {
                    addItem(CATEGORY_SERVICE_DIR, machineId, ip, BackupCheckStatus.WARN,
                            "服务目录权限存在风险: " + serverName + " (" + r.getIssueType() + ")",
                            "请结合实际压缩失败日志进一步确认",
                            evidence);
                }
            } else if (!access.isSuccess()) {
                // A successful call with null data adds no item for that service.
                addItem(CATEGORY_SERVICE_DIR, machineId, ip, BackupCheckStatus.WARN,
                        "检测服务目录权限失败: " + serverName + " -> " + access.getMessage(),
                        "请手工确认服务目录是否可读",
                        evidencePrefix);
            }
        }
    }

    /**
     * True when at least one non-null service is not on the backup skip list.
     */
    private boolean hasBackupEligibleService(List<ServiceCheck> services) {
        if (services == null || services.isEmpty()) {
            return false;
        }
        for (ServiceCheck service : services) {
            if (service == null || isServiceSkippedByBackup(service.serverName)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive after trimming: the exact name mongodb, or any name containing leveldb,
     * e.g. "LevelDB-cache". A blank name is never skipped.
     */
    private boolean isServiceSkippedByBackup(String serverName) {
        if (StringUtils.isBlank(serverName)) {
            return false;
        }
        String normalized = serverName.trim().toLowerCase(Locale.ROOT);
        return "mongodb".equals(normalized)
                || normalized.contains("leveldb");
    }

    /**
     * Creates a marker directory under bakupPath through the backup machine's agent. It then asks
     * every machine whose agent passed, plus the master, whether that same path exists; a machine
     * that cannot see it gets FAIL. Finally the marker is removed from the backup machine, and a
     * failed removal only warns.
     */
    private void checkSharedStorageVisibility(Map<String, MachineCheckContext> machineContexts,
                                              SystemBakupRule rule,
                                              String bakupPath) {
        if (rule == null || machineContexts == null || machineContexts.isEmpty()) {
            return;
        }
        if (StringUtils.isBlank(bakupPath)) {
            return;
        }

        String backupMachineId = rule.getMachineId();
        MachineCheckContext backupCtx = machineContexts.get(backupMachineId);
        // Falls back to the rule's ip when no context exists for the backup machine id.
        String backupIp = backupCtx != null ? backupCtx.ip : rule.getIp();

        // Example: bakupPath /data/bak with detectId abc gives
        // /data/bak/.emonitor_backup_check/shared_marker_abc.
        String markerDir = joinPath(bakupPath, ".emonitor_backup_check/shared_marker_" + detectId);

        logWriter.section("共享存储可见性检测");
        logWriter.info(CATEGORY_SHARED_STORAGE, "-", "markerDir={}", markerDir);

        RemoteRobotInvoker.CallResult<Boolean> created = invoker.createDir(backupMachineId, backupIp, markerDir, 15000, 5000);
        // Without the marker there is nothing to look for, so no machine is checked.
        if (!created.isSuccess() || !Boolean.TRUE.equals(created.getData())) {
            addItem(CATEGORY_SHARED_STORAGE, backupMachineId, backupIp, BackupCheckStatus.FAIL,
                    "共享存储marker创建失败: " + markerDir,
                    "请检查备份目录权限或NFS挂载是否正常",
                    created.isSuccess() ? "created=false" : created.getMessage());
            return;
        }

        for (MachineCheckContext ctx : machineContexts.values()) {
            if (ctx == null) {
                continue;
            }
            String mid = StringUtils.defaultIfBlank(ctx.machineId, "");
            String ip = StringUtils.defaultIfBlank(ctx.ip, "");

            Boolean ok = agentOk.get(mid);
            // The master is always checked, even though the backup machine's own entry may be
            // missing from agentOk.
            if (!Boolean.TRUE.equals(ok) && !invoker.isMasterMachine(mid)) {
                addItem(CATEGORY_SHARED_STORAGE, mid, ip, BackupCheckStatus.SKIP,
                        "代理不可用，跳过共享存储可见性检测",
                        null,
                        null);
                continue;
            }

            RemoteRobotInvoker.CallResult<Boolean> exists = invoker.exists(mid, ip, markerDir, 15000, 5000);
            if (!exists.isSuccess()) {
                addItem(CATEGORY_SHARED_STORAGE, mid, ip, BackupCheckStatus.WARN,
                        "共享存储可见性检测失败: " + exists.getMessage(),
                        "请确认该机器是否正确挂载共享目录以及代理权限",
                        "markerDir=" + markerDir);
                continue;
            }

            if (Boolean.TRUE.equals(exists.getData())) {
                addItem(CATEGORY_SHARED_STORAGE, mid, ip, BackupCheckStatus.PASS,
                        "共享存储可见：marker存在",
                        null,
                        markerDir);
            } else {
                addItem(CATEGORY_SHARED_STORAGE, mid, ip, BackupCheckStatus.FAIL,
                        "共享存储不可见：该机器看不到marker目录",
                        "典型原因：NFS未挂载/挂载点不同/路径不一致/权限限制",
                        markerDir);
            }
        }

        RemoteRobotInvoker.CallResult<Boolean> deleted = invoker.deletePath(backupMachineId, backupIp, markerDir, 15000, 5000);
        if (!deleted.isSuccess()) {
            addItem(CATEGORY_SHARED_STORAGE, backupMachineId, backupIp, BackupCheckStatus.WARN,
                    "共享存储marker清理失败: " + deleted.getMessage(),
                    "不影响检测结论，但建议手工清理 " + markerDir,
                    null);
        }
    }

    /**
     * Single sink for every result. It builds one item with blank fields normalised (category "-",
     * ids and message empty) and omits suggestion and evidence when blank. It then appends the
     * item to the shared list and logs at error, warn or info level by status. A null status is
     * stored as WARN but goes through the info branch of the logging below.
     */
    private void addItem(String category,
                         String machineId,
                         String machineIp,
                         BackupCheckStatus status,
                         String message,
                         String suggestion,
                         String evidence) {
        JSONObject item = new JSONObject();
        item.put("category", StringUtils.defaultIfBlank(category, "-"));
        item.put("machineId", StringUtils.defaultIfBlank(machineId, ""));
        item.put("machineIp", StringUtils.defaultIfBlank(machineIp, ""));
        item.put("status", status != null ? status.name() : BackupCheckStatus.WARN.name());
        item.put("message", StringUtils.defaultIfBlank(message, ""));
        if (StringUtils.isNotBlank(suggestion)) {
            item.put("suggestion", suggestion);
        }
        if (StringUtils.isNotBlank(evidence)) {
            item.put("evidence", evidence);
        }

        // The list is synchronized, so worker threads in the parallel phase can add items
        // concurrently.
        items.add(item);

        if (status == BackupCheckStatus.FAIL) {
            logWriter.error(category, buildMachineTag(machineId, machineIp),
                    "{} | suggestion={} | evidence={}",
                    message, suggestion, evidence);
        } else if (status == BackupCheckStatus.WARN) {
            logWriter.warn(category, buildMachineTag(machineId, machineIp),
                    "{} | suggestion={} | evidence={}",
                    message, suggestion, evidence);
        } else {
            logWriter.info(category, buildMachineTag(machineId, machineIp),
                    "{} | evidence={}",
                    message, evidence);
        }
    }

    /**
     * Builds the log tag "ip|id", with "-" for a blank part; e.g. a blank ip and id m1 give
     * "-|m1".
     */
    private String buildMachineTag(String machineId, String machineIp) {
        String ip = StringUtils.defaultIfBlank(machineIp, "-");
        String id = StringUtils.defaultIfBlank(machineId, "-");
        return ip + "|" + id;
    }

    /**
     * Builds "ip(name) id=... type=...", with "-" for each blank part; used for section headers
     * and timeout evidence.
     */
    private String buildMachineLabel(MachineCheckContext ctx) {
        if (ctx == null) {
            return "-";
        }
        String ip = StringUtils.defaultIfBlank(ctx.ip, "-");
        String name = StringUtils.defaultIfBlank(ctx.machineName, "-");
        String id = StringUtils.defaultIfBlank(ctx.machineId, "-");
        String type = StringUtils.defaultIfBlank(ctx.machineType, "-");
        return String.format("%s(%s) id=%s type=%s", ip, name, id, type);
    }

    /**
     * Returns the trimmed first output line, or an empty string for null, empty or blank output;
     * the zip probes search it for their markers.
     */
    private String firstLine(List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return "";
        }
        return StringUtils.defaultIfBlank(lines.get(0), "").trim();
    }

    /**
     * Always joins with a forward slash after stripping trailing separators from base and leading
     * ones from child. Example: D:\bak\ and /x give D:\bak/x. A blank base returns the child
     * alone, and a blank child returns the base unchanged.
     */
    private String joinPath(String base, String child) {
        if (StringUtils.isBlank(base)) {
            return StringUtils.defaultString(child);
        }
        if (StringUtils.isBlank(child)) {
            return base;
        }
        String b = base.replaceAll("[/\\\\]+$", "");
        String c = child.replaceAll("^[/\\\\]+", "");
        return b + "/" + c;
    }

    /**
     * Every character other than letters, digits, dot, underscore or hyphen becomes an underscore,
     * e.g. "m:1/a" becomes "m_1_a". A blank input gives "unknown", so probe paths never end with
     * an empty segment.
     */
    private String safeId(String text) {
        if (StringUtils.isBlank(text)) {
            return "unknown";
        }
        return text.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Reads key=value lines, ignoring blank lines and lines whose first equals sign is missing or
     * at the start. The value is everything after the first equals sign, so "taskId=a=b" yields
     * "a=b". A later duplicate key overwrites an earlier one. Any read error returns an empty map.
     */
    private Map<String, String> parseKeyValueFileSafely(String filePath) {
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(filePath));
            String content = new String(bytes, StandardCharsets.UTF_8);

            Map<String, String> map = new HashMap<>();
            for (String line : content.split("\\r?\\n")) {
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                int idx = line.indexOf('=');
                if (idx <= 0) {
                    continue;
                }
                String k = line.substring(0, idx).trim();
                String v = line.substring(idx + 1).trim();
                if (StringUtils.isNotBlank(k)) {
                    map.put(k, v);
                }
            }
            return map;
        } catch (Exception ignored) {
            return Collections.emptyMap();
        }
    }

    /**
     * Counts items per status, matching case-insensitively. Items with any other status value are
     * not counted, so the four counts can sum to less than the item count.
     */
    private JSONObject buildSummary(List<JSONObject> items) {
        AtomicInteger pass = new AtomicInteger(0);
        AtomicInteger warn = new AtomicInteger(0);
        AtomicInteger fail = new AtomicInteger(0);
        AtomicInteger skip = new AtomicInteger(0);

        if (items != null) {
            for (JSONObject item : items) {
                if (item == null) {
                    continue;
                }
                String status = item.getString("status");
                if (BackupCheckStatus.PASS.name().equalsIgnoreCase(status)) {
                    pass.incrementAndGet();
                } else if (BackupCheckStatus.WARN.name().equalsIgnoreCase(status)) {
                    warn.incrementAndGet();
                } else if (BackupCheckStatus.FAIL.name().equalsIgnoreCase(status)) {
                    fail.incrementAndGet();
                } else if (BackupCheckStatus.SKIP.name().equalsIgnoreCase(status)) {
                    skip.incrementAndGet();
                }
            }
        }

        JSONObject summary = new JSONObject();
        summary.put("pass", pass.get());
        summary.put("warn", warn.get());
        summary.put("fail", fail.get());
        summary.put("skip", skip.get());
        return summary;
    }

    /**
     * Per-machine state handed to one worker task. services is filled only while contexts are
     * built and is read afterwards.
     */
    private static final class MachineCheckContext {
        String machineId;
        String ip;
        String machineName;
        String machineType;
        boolean isBackupMachine;
        List<ServiceCheck> services = new ArrayList<>();
    }

    /**
     * Name and directory of one service, copied from its ServerInfo when contexts are built.
     */
    private static final class ServiceCheck {
        String serverName;
        String serverDir;
    }

    /**
     * Sizes are accumulated in KB. allServices lists every service whose measurement was
     * attempted, including failed ones, and failedMessages is capped at 10 entries.
     */
    private static final class ServiceSpaceSnapshot {
        List<ServerInfo> allServices = new ArrayList<>();
        List<String> failedMessages = new ArrayList<>();
        long aroundServicesSpace;
        long combinedServicesSpace;
        long microServicesSpace;
        long totalNeedBackupSpace;
    }
}
