/*
 * Generates service property files for an install or an upgrade by merging a basis file into the
 * current Nacos content, then pushes the result to Nacos or to each server's local config
 * directory. Every run lays out three folders: source holds current values (pulled from Nacos,
 * copied from shipped defaults, or created empty), target starts as a copy of source and receives
 * the merged keys, and change records added, updated and commented-out keys per file.
 * generateTargetConfig is the shared merge step; it reads static maps filled beforehand by
 * initAroundConfig, initServiceConfig, initDBConfig and initSpecialConfig, and branches on the
 * type field set by upgrade or configDefinetion, so those must run first. The DB and special maps
 * are cleared per file and the unknown-config list per run, while the middleware and server maps
 * are only overwritten key by key across runs.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Validator;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.setting.dialect.Props;
import cn.hutool.setting.dialect.PropsUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.e10.allinone.api.configparser.ConfigCommentParser;
import com.zalmevel.e10.allinone.api.configparser.model.AppConfig;
import com.zalmevel.e10.allinone.api.configparser.model.ConfigInfo;
import com.zalmevel.e10.allinone.api.configparser.model.ConfigInfoComment;
import com.zalmevel.e10.allinone.api.configparser.model.ConfigInfoContent;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.InstallStepConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.UnKownConfigInfo;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.EnvConfigService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.ui.util.TenantKeyUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * 生成配置文件
 */
public class ConfigProcess {
    // 中间件相关配置
    public static Map<String, String> AROUND_CONFIG_MAP = new HashMap<>();
    /**
     * Looked up with bracketed placeholder keys such as "[im]"; initServiceConfig maps each host
     * read from the server-domain file to "ip" or "ip:port", and generateTargetConfig and
     * initSpecialConfig substitute these into env values.
     */
    public static Map<String, String> SERVER_CONFIG_MAP = new HashMap<>();
    /**
     * Datasource keys for the file being processed, built by initDBConfig or shardingSpare;
     * configDefinetion clears it before each file so one file's connection values never reach the
     * next, and the install merge casts every value to String.
     */
    public static Map<String, Object> DB_CONFIG_MAP = new HashMap<>();
    /**
     * Per-file override keys built by initSpecialConfig; generateTargetConfig clears it at the
     * start of each call, merges it last on install so it beats DB values, and skips these keys in
     * its per-key loop for both install and upgrade.
     */
    public static Map<String, Object> SPECIAL_CONFIG_MAP = new HashMap<>();
    // 未知的配置文件，返回给安装机由安装人员处理
    private static List<UnKownConfigInfo> UNKOWN_CONFIG_LIST = new ArrayList<>();
    /**
     * Supplies database names, credentials, gateway and domain rewrites used by the init methods;
     * the singleton passes in one instance for its whole lifetime.
     */
    NacosService nacosService;
    /**
     * Task whose recorded install data drives every lookup; configDefinetion and upgrade set it,
     * and initServiceConfig, initDBConfig, initSpecialConfig and monolithicUpgrade read it, so it
     * must be set before they run.
     */
    String taskId;
    /**
     * Either "install" or "upgrade"; generateTargetConfig picks its merge rules from it, so
     * microServerUpgrade or monolithicUpgrade called without upgrade first keep whatever mode the
     * previous run left behind.
     */
    String type;

    /**
     * Private so the shared instance below is the only one; the fields above are therefore shared
     * by every caller of getInstance.
     */
    private ConfigProcess(NacosService nacosService) {
        this.nacosService = nacosService;
    }

    private static final ConfigProcess instance = new ConfigProcess(new NacosService());

    /**
     * Returns the single eagerly created instance; its taskId and type fields change on every
     * install or upgrade call.
     */
    public static ConfigProcess getInstance() {
        return instance;
    }


    /**
     * Generates and pushes config files from the shipped service directory: all of them, or only
     * configName when that name is among them. Returns false when the directory has no files,
     * otherwise whatever configDefinetion returns.
     */
    public boolean install(String taskId, String configName, boolean isInit) {
        // The shipped service directory is the fallback source for every file, so an empty
        // directory aborts before any work folder is created.
        List<String> configNames = FileUtil.listFileNames(InstallConstant.ECOLOGY_SERVICE);

        if (CollectionUtils.isEmpty(configNames)) {
            LoggerUtil.writeInfoLog(InstallConstant.ECOLOGY_SERVICE + "下没有配置文件，请确认");
            return false;
        }
        // Both the single-file restriction and the im skip apply only when a config name is
        // supplied; an empty name processes every shipped file.
        if (StrUtil.isNotEmpty(configName)) {
            // 判断是否是指定推送文件
            if (configNames.contains(configName)) {
                // A name that is not in the directory leaves the full list in place, so an unknown
                // name still processes every file.
                configNames = Collections.singletonList(configName);
            }
            // 已经安装过im，则跳过im的推送
            String stepStatus = PropUtil.getProperties(InstallStepConstant.STEP_PATH + taskId, "install_im");
            // The per-task step file records "1" once the im step finished; any other or missing
            // value keeps the im fix file in the list.
            if ("1".equals(stepStatus)) {
                LogUtil.writeLog("已安装过im，跳过推送weaver-im.fix.properties");
                // Copied first because Collections.singletonList is immutable and removeIf on it
                // would throw.
                List<String> newConfigNames = new ArrayList<>(configNames);
                newConfigNames.removeIf(item -> item.equals("weaver-im-fix.properties"));
                configNames = newConfigNames;
            }

        }
        // 配置文件生成
        return configDefinetion(configNames, taskId, isInit);


    }



    /**
     * Applies an upgrade package's config folder to the running system and then reworks comments;
     * returns a JSON object whose status is 1 on success, or 0 with a message naming the path and
     * the exception.
     */
    public JSONObject upgrade(String workDir) {
        JSONObject jsonObject = new JSONObject();
        // Normalised once here so every folder built below from workDir uses the same separator
        // style.
        workDir = SharedUtility.formatLinuxPath(workDir);
        NacosService nacosService = new NacosService();
        // monolithicUpgrade queries servers by this task and the init helpers reached through
        // generateTargetConfig read it, so it is set before either upgrade path runs.
        taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        // Set before any merge so generateTargetConfig applies upgrade rules: only new keys and
        // fixed or cover-marked keys change.
        type = "upgrade";
        try {
            // 判断是否是单体独库
            if (NacosService.useLocalConfig()) {
                // 单体独库
                monolithicUpgrade(workDir);
                // Reached only when monolithicUpgrade returned normally; a RuntimeException from
                // its secondev sync jumps to the catch and skips this update.
                nacosService.updateBackServerApplication();
            } else {
                microServerUpgrade(workDir);
            }

        } catch (Exception e) {
            // Any exception from either path ends the upgrade here, so the comment pass below
            // never runs on a half-applied configuration.
            LoggerUtil.writeErrorLog(e, "升级时处理配置失败，PATH {}", workDir);
            jsonObject.put("status", 0);
            jsonObject.put("message", "升级配置发生异常，configPath=" + workDir + ",原因：" + e);
            return jsonObject;
        }
        // 处理注释
        String upgradeCloseStatus = SystemSetting.getProperty("upgradeCloseStatus");
        // The comment pass runs unless the setting is exactly "1"; a missing setting counts as
        // enabled.
        if (!"1".equals(upgradeCloseStatus)) {
            try {
                CheckNacosPropertiesUtils.nacosSynUpgrade(workDir, true, true);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "升级时处理注释失败，PATH {}", workDir);
                jsonObject.put("status", 0);
                jsonObject.put("message", "处理注释发生异常，configPath=" + workDir + ",原因：" + e);
                return jsonObject;
            }
        }
        // Status 1 means both steps succeeded, or the config step succeeded and the comment pass
        // was switched off.
        jsonObject.put("status", 1);
        return jsonObject;
    }


    /**
     * Install-time generation for the given file names: prepares per-task folders and the shared
     * maps, merges each file with source acting as its own basis, updates environment config when
     * enabled, then batch-pushes the target folder. An empty list returns true before any field or
     * folder is touched; false means the environment update or the push failed.
     */
    public boolean configDefinetion(List<String> configList, String taskId, boolean isInit) {
        if (CollectionUtils.isEmpty(configList)) {
            return true;
        }
        if (StrUtil.isEmpty(taskId)) {
            // A blank id falls back to the last successful install task so the rest of the run
            // still has recorded data to query.
            taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        }
        this.taskId = taskId;
        type = "install";
        // The local IP and its machine id only address the websocket progress messages sent per
        // file.
        String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        // 该次安装对应的临时数据
        String workDir = InstallConstant.NACOS_FILE_PATH + taskId + File.separator;
        // Folders sit under the per-task directory, e.g. task "42" gives NACOS_FILE_PATH +
        // "42/source/", so reruns of one task reuse and overwrite the same files.
        String source = workDir + "source" + File.separator;
        FileUtil.mkdir(source);
        String target = workDir + "target" + File.separator;
        FileUtil.mkdir(target);
        String change = workDir + "change" + File.separator;
        FileUtil.mkdir(change);
        // 记录安装过程中获取的三方中间件配置
        initAroundConfig(taskId);
        // 记录各服务接口信息
        initServiceConfig();
        // initAroundConfig and initServiceConfig run before the loop because every file's merge
        // reads their maps, and initServiceConfig reads this.taskId set above; the unknown list is
        // emptied so getUnknownConfig reports only this run.
        UNKOWN_CONFIG_LIST.clear();

        for (String configName : configList) {
            // Progress goes to the page of the local machine once per file.
            SendWsProcessor.getInstance().sendWebsocketHavePage(machineId, "开始修改配置文件:" + configName);
            // 1、将nacos中的原始数据或者配置文件中数据保存到source文件中  比较
            if (isInit) {
                // 初始化安装
                FileUtil.copy(InstallConstant.ECOLOGY_SERVICE + configName, source + configName, true);
            } else {
                // source中没有则从nacos拉取
                if (!FileUtil.exist(source + configName)) {
                    // Without initialisation an existing source copy is kept, so a rerun for the
                    // same task reuses what was pulled earlier instead of refetching from Nacos.
                    NacosUtil.pullConfigFile("DEFAULT_GROUP", configName, source);
                }
                // 拉取不到使用默认配置
                if (!FileUtil.exist(source + configName)) {
                    // A file Nacos does not hold falls back to the shipped default, so source
                    // exists before the directory check below.
                    FileUtil.copy(InstallConstant.ECOLOGY_SERVICE + configName, source + configName, true);
                }

            }
            //  文件夹跳过
            if (FileUtil.isDirectory(source + configName)) {
                // Directory entries are skipped before anything is copied into target or merged.
                continue;
            }
            // Target starts as an exact copy of source, so keys the merge leaves alone keep their
            // current values.
            FileUtil.copy(source + configName, target + configName, true);
            // db相关 配置
            DB_CONFIG_MAP.clear();
            // Built from this file's own datasource URLs before the merge, because install adds
            // DB_CONFIG_MAP wholesale and then skips those keys in its per-key loop.
            initDBConfig(source + configName);
            // Install passes source as both basis and source to generateTargetConfig, so basis
            // keys and comments are those of the current file; this flag only decides whether the
            // redis prefill runs.
            String aroundContainer = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "aroundContainer");
            // 将三方中间件配置的key提前进行存储
            if ("1".equals(aroundContainer)) {
                // Writes the middleware redis values into the source file itself, giving those
                // keys a non-blank current value; the install env rule only applies a middleware
                // value when the current value is non-blank and not an ${env. placeholder.
                initRedisConfig(source + configName);
            }
            // 根据source修改target
            generateTargetConfig(source, source, target, change, configName);

        }
        // 开启环境配置时更新环境配置
        if (NacosUtil.openEnvConfig()) {
            // When environment configuration is enabled its update must succeed, otherwise the run
            // stops before pushing and returns false.
            boolean b = new EnvConfigService().updateEnvConfig(taskId);
            if (!b) {
                return false;
            }
        }

        // 推送
        String enablePush = StrUtil.emptyToDefault(PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "nacos.push"), "");
        // Only the literal "0" disables the push; an empty or missing setting still pushes.
        if ("0".equals(enablePush)) {
            LoggerUtil.writeInfoLog("nacos.push=0,不需要推送文件到nacos");
            return true;
        }
        SendWsProcessor.getInstance().sendWebsocketHavePage(machineId, "正在向nacos批量推送全部配置文件");
        // 覆盖式批量更新
        try {
            // Pushes the target folder as one overwriting batch; an exception is logged and turned
            // into false.
            NacosUtil.batchPushConfig("DEFAULT_GROUP", target);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "PATH {} 推送至nacos失败", target);
            return false;
        }


        return true;
    }


    /**
     * 升级配置分析（将configFile中注册信息修改至nacosFile,之后推至nacos）
     */
    public void microServerUpgrade(String workDir) {
        // Upgrade for a distributed deployment: the package's configFile folder is the basis,
        // current Nacos content is the source, and the merged target folder is pushed back to
        // Nacos. Returns silently when the work directory or its config files are missing.
        if (!FileUtil.exist(workDir)) {
            return;
        }

        // 获取升级包中文件
        String upgradeConfigPath = workDir + File.separator + "configFile" + File.separator;
        // The package's configFile folder holds the basis files; an empty folder ends the upgrade
        // with nothing pushed.
        List<String> configNameList = FileUtil.listFileNames(upgradeConfigPath);
        if (CollectionUtils.isEmpty(configNameList)) {
            return;
        }
        // Searched recursively; it only gates the run on at least one .properties file, while the
        // loop below walks the names from configNameList.
        List<File> propertiesFiles = FileUtil.loopFiles(upgradeConfigPath, pathname -> pathname.isFile() && pathname.getName().endsWith(".properties"));
        if (CollectionUtils.isEmpty(propertiesFiles)) {
            return;
        }
        // Working folders live under workDir/nacosFile, apart from the per-task folders used on
        // install.
        String source = workDir + File.separator + "nacosFile" + File.separator + "source" + File.separator;
        if (!FileUtil.exist(source)) {
            FileUtil.mkdir(source);
        }
        String target = workDir + File.separator + "nacosFile" + File.separator + "target" + File.separator;
        if (!FileUtil.exist(target)) {
            FileUtil.mkdir(target);
        }
        String change = workDir + File.separator + "nacosFile" + File.separator + "change" + File.separator;
        if (!FileUtil.exist(change)) {
            FileUtil.mkdir(change);
        }
        /**
         * 读取项目提供的忽略配置文件，对配置文件进行过滤
         */
        String ignoreConfig = ConfigPath.UPGRADE_CENTER_PATH + "ignoreConfig.properties";
        // Each line of the optional ignore file is compared whole with a config name, so lines
        // with extra spaces or comments never match.
        List<String> lines = null;
        if (FileUtil.exist(ignoreConfig)) {
            lines = FileUtil.readUtf8Lines(ignoreConfig);
        }
        // 清空未知的文件
        UNKOWN_CONFIG_LIST.clear();

        // 所取配置文件路径
        for (String configName : configNameList) {
            // 过滤忽略配置文件
            if (lines != null && lines.contains(configName)) {
                continue;
            }
            // 1、将nacos中的原始数据保存到source文件中
            NacosUtil.pullConfigFile("DEFAULT_GROUP", configName, source);
            // source路径下没有拉取到配置文件
            // 没有则创建一个空的配置文件，源配置文件为空，不做过滤直
            // 接更新或新增。
            String sourceConfig = source + configName;
            // When Nacos has no such file an empty source is created, so every basis key counts as
            // newly added and goes through the upgrade new-key rules.
            if (!FileUtil.exist(sourceConfig)) {
                FileUtil.touch(sourceConfig);
            }
            // Target starts as the current Nacos content; the merge then adds or updates keys on
            // top of it.
            FileUtil.copy(sourceConfig, target + configName, true);
            // 2、修改target后推送  change 按照add update delete分别记录
            generateTargetConfig(upgradeConfigPath, source, target, change, configName);

        }

        // 判断推送开启状态
        String configPush = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "configPush"), "");
        // The push switch here comes from the parameter file's configPush, not from the install
        // config's nacos.push, and only "0" disables it.
        if ("0".equals(configPush)) {
            LoggerUtil.writeInfoLog("nacos.push=0,不需要推送文件到nacos");
            return;
        }
        // 覆盖式批量更新
        NacosUtil.batchPushConfig("DEFAULT_GROUP", target);
        // Runs after the push so a changed gateway file is restarted with the values now held in
        // Nacos.
        validateGateway(source, target);


    }

    /**
     * 判断weaver-gateway.properties配置文件，
     * 如果配置文件有变动，则重启该服务，使其生效
     */
    private void validateGateway(String source, String target) {
        // 是否容器化部署
        if (!ContainerUtil.isContainerDeploy()) {
            // Outside container deployment the gateway service is restarted when its source and
            // target files differ; start is attempted only after a successful stop.
            String sourceConfig = source + File.separator + "weaver-gateway.properties";
            String targetConfig = target + File.separator + "weaver-gateway.properties";
            boolean result = this.nacosService.configChanged(sourceConfig, targetConfig);
            if (result) {
                LoggerUtil.writeInfoLog("weaver-gateway.properties配置文件有变动，需要重启weaver-gateway.properties服务");
                boolean stopResult = NacosService.stopGateway();
                if (stopResult) {
                    NacosService.startGateway();
                }
            }
        }
    }

    /**
     * Upgrade for a deployment that reads config from local files: for each micro server row of
     * the recorded task, the listed package files are merged against that server's current values
     * and copied into its local config-center folder, then the secondev service config is synced.
     * Returns early when the work directory, package files or server rows are missing.
     */
    public void monolithicUpgrade(String workDir) {
        if (!FileUtil.exist(workDir)) {
            return;
        }
        // 获取升级包中文件
        String upgradeConfigPath = workDir + File.separator + "configFile" + File.separator;
        List<String> configNameList = FileUtil.listFileNames(upgradeConfigPath);
        if (CollectionUtils.isEmpty(configNameList)) {
            return;
        }
        // Each returned row supplies server_name, install_path and machine_id for one server of
        // the task.
        List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByTaskId(taskId, "E10_MICRO", 4);
        if (CollectionUtils.isEmpty(mapList)) {
            return;
        }
        // 清空未知的文件
        UNKOWN_CONFIG_LIST.clear();
        for (Map<String, Object> map : mapList) {
            String serverName = (String) map.get("server_name");
            String installPath = SharedUtility.formatLinuxPath((String) map.get("install_path"));
            String machineId = (String) map.get("machine_id");
            // e.g. install_path "/opt/svc" gives
            // "/opt/svc/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/", after which
            // slashes become the platform separator.
            String localConfigPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
            localConfigPath = localConfigPath.replace("/", File.separator);

            // Each server gets its own source, target and change folders, so files of the same
            // name on different servers never overwrite each other.
            String source = workDir + File.separator + "nacosFile" + File.separator + serverName + File.separator + "source" + File.separator;
            FileUtil.mkdir(source);
            String target = workDir + File.separator + "nacosFile" + File.separator + serverName + File.separator + "target" + File.separator;
            FileUtil.mkdir(target);
            String change = workDir + File.separator + "nacosFile" + File.separator + serverName + File.separator + "change" + File.separator;
            FileUtil.mkdir(change);
            // Only names listed in the server's package text file are considered, and of those
            // only ones present in the package config folder.
            List<String> updateFileList = getUpdateFileList(workDir, serverName);
            for (String configName : updateFileList) {
                // 所取配置文件路径
                if (!FileUtil.exist(upgradeConfigPath + configName)) {
                    continue;
                }

                // The source file is named after the config file inside this server's own folder.
                String sourceConfig = source + configName;
                // 1、将nacos中的原始数据或者配置文件中数据保存到source文件中  比较
                try {
                    // Tries the literal "E10" argument first; only when that throws and nothing
                    // was written does it retry with the server name, and a second failure is
                    // logged and left to the empty-file step.
                    NacosUtil.pullPropToLocalPath(configName, sourceConfig, "E10");
                } catch (Exception e) {
                    LoggerUtil.writeInfoLog("服务内获取配置失败，serverName: {} configName: {}", serverName, configName);
                    if (!FileUtil.exist(sourceConfig)) {
                        try {
                            NacosUtil.pullPropToLocalPath(configName, sourceConfig, serverName);
                        } catch (Exception ex) {
                            LoggerUtil.writeErrorLog(ex, "服务内获取配置失败，serverName: {} configName: {}", serverName, configName);
                        }
                    }
                }
                // source路径下没有拉取到配置文件
                // 没有则创建一个空的配置文件，源配置文件为空，不做过滤直
                // 接更新或新增。
                if (!FileUtil.exist(sourceConfig)) {
                    try {
                        // An empty source makes every basis key count as new during the merge.
                        FileUtil.touch(sourceConfig);
                    } catch (Exception e) {
                        LoggerUtil.writeErrorLog(e, "文件 {} 创建失败", sourceConfig);
                    }
                }
                // With an empty source the target starts from the package file itself instead of
                // an empty copy, so its keys are present even where the merge adds nothing.
                if (new File(sourceConfig).length() == 0) {
                    FileUtil.copy(upgradeConfigPath + configName, target + configName, true);
                } else {
                    FileUtil.copy(sourceConfig, target + configName, true);
                }

                // 2、修改target后推送  change 按照add update delete分别记录
                generateTargetConfig(upgradeConfigPath, source, target, change, configName);

            }
            // 推送
            NacosUtil.pushLocalConfig(machineId, target, localConfigPath);
        }

        // Runs once after every server is pushed; any failure is rethrown as a RuntimeException,
        // which upgrade turns into status 0.
        try {
            // 同步二开配置
            syncSecondevConfig();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("二开服务同步配置失败" + e.getMessage());
        }
    }

    /**
     * 同步二开配置
     */
    public void syncSecondevConfig() throws Exception {
        // Copies the secondev service's Nacos files to every node running it: the first node
        // supplies the file name list, locally when flagged master and otherwise through a proxied
        // HTTP call to its machine; each listed file except the service's own is downloaded into a
        // cleaned temp folder, which is then pushed to every node's config-center folder. Throws
        // when the proxy answer is blank or no names come back; returns quietly when no such
        // service is registered.
        List<ServerInfo> secondevServerList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-secondev-service");
        if (CollectionUtils.isEmpty(secondevServerList)) {
            return;
        }
        // 取一个获取配置列表
        ServerInfo secondevServerInfo = secondevServerList.get(0);
        // 获取服务配置目录
        String secondevConfigCenterPath = SharedUtility.formatLinuxPath(secondevServerInfo.getInstallPath()) + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
        secondevConfigCenterPath = secondevConfigCenterPath.replace("/", File.separator);
        // 当前是否为主节点
        Integer isMasterNode = secondevServerInfo.getIsMasterNode();
        // This IP addresses the proxy call when the first node is not the master.
        String ip = secondevServerInfo.getMachineInfo().getIp();

        String tmp = ConfigPath.VERSIONUPGRADE_PATH + "tmp" + File.separator;
        FileUtil.mkdir(tmp);
        // Emptied so files downloaded by an earlier sync are not pushed again.
        FileUtil.clean(tmp);

        List<String> list = null;
        // Objects.equals treats a null flag as non-master, which routes the listing through the
        // proxy call.
        if (Objects.equals(isMasterNode, 1)) {
            // On the master node the names are read straight from its local config-center folder.
            list = FileUtil.listFileNames(secondevConfigCenterPath);
        } else {
            //执行代理请求
            Map<String, Object> params = new HashMap<>();
            params.put("configPath", secondevConfigCenterPath);
            String resp = HttpClient.doPostSecurity("queryConfigList", "e-monitor-robot-server", ip, params, 5000, 5000);
            if (StrUtil.isBlank(resp)) {
                throw new RuntimeException(ip + "代理连通异常");
            }

            JSONObject result = JSON.parseObject(resp);
            // The proxy answers with JSON whose "data" field holds the file names.
            list = result.getObject("data", ArrayList.class);

        }
        if (CollectionUtils.isEmpty(list)) {
            // Neither listing path may come back empty; an empty list aborts the sync and with it
            // the upgrade.
            throw new RuntimeException("无法获取二开配置列表");

        }
        //从nacos 下载配置文件
        for (String name : list) {
            // The service's own file is left out of the copy.
            if (Objects.equals(name, "weaver-secondev-service.properties")) {
                continue;
            }
            try {
                NacosUtil.pullPropToLocalPath(name, tmp + name, "E10");
            } catch (Exception e) {
                e.printStackTrace();
                LoggerUtil.writeErrorLog(e, "二开配置 {} 获取失败", name);
                // A file that fails to download is skipped and the rest are still pushed, so nodes
                // can lack that one file.
                continue;
            }

        }
        for (ServerInfo serverInfo : secondevServerList) {
            String machineId = serverInfo.getMachineInfo().getId();
            // 各节点服务配置目录
            String configCenterPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath()) + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
            configCenterPath = configCenterPath.replace("/", File.separator);
            // The same temp folder goes to every node, the first one included.
            NacosUtil.pushLocalConfig(machineId, tmp, configCenterPath);
        }

    }


    /**
     * Merges one config file: basis supplies keys and their comment rules (type fixed or env, a
     * value, a cover flag, keys to remove and keys ignored on cloud), source supplies current
     * values, and the result is written into the target copy. Added and updated keys go in first,
     * then DB values from updateDBConfig, then removal keys are commented out, and the three
     * change files come last. Reads the type and taskId fields and the static maps, and may append
     * to the unknown-config list.
     */
    private void generateTargetConfig(String basis, String source, String target, String change, String configName) {
        Props basisConfigProp = PropsUtil.get(basis + configName);
        Props sourceConfigProp = new Props(source + configName, CharsetUtil.CHARSET_UTF_8);

        // Raw lines are kept separately because the comment parser needs them, not just the
        // key-value pairs Props holds.
        List<String> sourceLines = FileUtil.readUtf8Lines(source + configName);

        // The source lines go through the same comment-aware parser as the basis, so current
        // values are compared on equal terms.
        AppConfig sourceAppConfig = ConfigCommentParser.getAppConfig(configName, sourceLines);
        List<ConfigInfo> sourceConfigInfos = sourceAppConfig.getConfigInfos();

        // Duplicate keys keep the later value: a source with a=1 and then a=2 yields "2".
        Map<String, String> configMap = sourceConfigInfos.stream().collect(Collectors.toMap(configInfo -> configInfo.getConfigInfoContent().getKey(), configInfo -> configInfo.getConfigInfoContent().getValue(), (existing, replacement) -> replacement));

        List<String> addKeys = new ArrayList<>();
        // 处理升级时，需要对比初始版新增的配置
        if (Objects.equals(type, "upgrade")) {
            // Upgrade only: basis keys missing from source are new keys, so basis {a, b} and
            // source {a} give [b].
            Set<String> basisConfigKeys = basisConfigProp.stringPropertyNames();
            for (String basisConfigKey : basisConfigKeys) {
                if (!sourceConfigProp.containsKey(basisConfigKey)) {
                    addKeys.add(basisConfigKey);
                }
            }
        }
        // 最终需要推送的配置
        Map<String, String> addOrUpdateConfigMap = new HashMap<>();
        //新增
        Map<String, String> addConfigMap = new HashMap<>();
        // 更新
        Map<String, String> updateConfigMap = new HashMap<>();
        //删除
        Map<String, String> deleteConfigMap = new HashMap<>();
        //  读取基准文件 获取对应的文件的key和value
        List<String> lines = FileUtil.readUtf8Lines(basis + configName);
        // The basis is parsed line by line with its comments, giving the keys to walk, the keys to
        // remove and the keys to skip on cloud.
        AppConfig appConfig = ConfigCommentParser.getAppConfig(configName, lines);
        List<ConfigInfo> configInfos = appConfig.getConfigInfos();
        Set<String> rmKeySet = appConfig.getRmKeySet();
        Set<String> ignoreCloud = appConfig.getIgnoreCloud();

        // Cleared per file so one file's overrides never apply to the next; initSpecialConfig
        // refills it for this file name only.
        SPECIAL_CONFIG_MAP.clear();
        // 初始化特殊配置
        initSpecialConfig(configName, basis + configName);

        // On install every file except the bigdata one takes the whole DB map as added keys; an
        // upgrade keeps the database settings already live.
        if (!"weaver-bigdata-platform.properties".equals(configName) && Objects.equals(type, "install")) {
            // 添加db相关配置 对于升级来说 不应该以安装态的数据库配置为准
            DB_CONFIG_MAP.forEach((k, v) -> {
                String s = addConfigMap.put(k, (String) v);
            });
        }
        // 添加优先级最大的key value
        if (Objects.equals(type, "install")) {
            // Merged after the DB values, so a key in both maps ends with the special value.
            SPECIAL_CONFIG_MAP.forEach((k, v) -> {
                String s = addConfigMap.put(k, (String) v);
            });
        }


        for (ConfigInfo configInfo : configInfos) {
            // A key without a comment rule keeps empty type and value, which sends it down the
            // plain add branch on install and leaves it untouched on upgrade unless it is new.
            ConfigInfoComment configInfoComment = configInfo.getConfigInfoComment();
            String commentType = "";
            String commentValue = "";
            boolean isCover = false;
            boolean hasComment = !Objects.isNull(configInfoComment);
            if (hasComment) {
                commentType = configInfoComment.getType();
                commentValue = configInfoComment.getValue();
                // A cover flag counts only when EnvInfoHelper.getBaseLine() also holds; it lets an
                // env key be overwritten on upgrade like a fixed one.
                isCover = configInfoComment.isCover() && EnvInfoHelper.getBaseLine();
            }
            // 配置文件的key和value
            ConfigInfoContent configInfoContent = configInfo.getConfigInfoContent();
            String key = configInfoContent.getKey();
            String basisValue = configInfoContent.getValue();

            //source 云上文件的值
            String currentValue = configMap.get(key);
            // The parsed source value is replaced by a plain Props lookup whenever the basis value
            // is blank.
            if (StrUtil.isBlank(basisValue)) {
                currentValue = sourceConfigProp.getProperty(key);
            }

            // Read for each key; when it is "1" the basis's ignoreCloud keys are left untouched.
            String isCloud = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "isCloud"), "");
            // 是否忽略白名单中的key
            if (ignoreCloud.contains(key) && "1".equals(isCloud)) {
                continue;
            }
            // 处理升级时新增的配置
            if (Objects.equals(type, "upgrade")) {
                // On upgrade special keys are skipped but never merged, since the special map is
                // only added on install, so they keep their copied values.
                if (SPECIAL_CONFIG_MAP.containsKey(key)) {
                    // 遇到特殊的key优先级最大 过滤掉
                    continue;
                }
                // 判断当前行是否是升级时项目新增的key
                if (addKeys.contains(key)) {
                    // A new key without a comment rule takes the package's value.
                    if (StrUtil.isBlank(commentType)) {
                        addConfigMap.put(key, basisValue);
                    } else if ("fixed".equals(commentType)) {
                        // datasource的url、username、password和driver需要使用数据库中的配置 不能直接用文件中的值
                        if (ReUtil.isMatch(".*\\.datasource.*\\.(driver-class-name|url|username|password)", key)) {
                            // Datasource driver, url, username and password keys such as
                            // "spring.datasource.url" or "weaver.datasource.ds0.password" are
                            // never added from the file, whatever the comment says.
                            continue;
                        }
                        // The comment value wins over the basis value; the key is trimmed only
                        // here and in the install fixed rule.
                        addConfigMap.put(key.trim(), StrUtil.isNotEmpty(commentValue) ? commentValue : basisValue);
                    } else if ("env".equals(commentType)) {
                        // 判断是否是安装后增加的参数
                        if (StrUtil.isNotEmpty(commentValue) && !"_weaver_empty_value_".equals(commentValue)) {
                            // A real comment value is used as is; the "_weaver_empty_value_"
                            // marker and an empty value fall through to the lookups below.
                            addConfigMap.put(key, commentValue);
                        } else {
                            // 针对于weaver-mq.properties
                            if ("weaver-mq.properties".equals(configName)) {
                                // For the mq file the value is copied from the same key in Nacos's
                                // weaver.properties, downloaded into a temp folder; when nothing
                                // is found the key is not added at all.
                                String path = ConfigPath.TEMP_DIR_PATH + "nacos-tmp";
                                try {
                                    // 下载nacos配置文件到本地
                                    NacosUtil.getPropFile("weaver.properties", path);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                String value = "";
                                if (FileUtil.exist(path + File.separator + "weaver.properties")) {
                                    // 获取对应值
                                    value = PropUtil.getProperties(path + File.separator + "weaver.properties", key);
                                }
                                if (StrUtil.isNotEmpty(value)) {
                                    addConfigMap.put(key, value);
                                }
                            } else {
                                if ("_weaver_empty_value_".equals(commentValue)) {
                                    addConfigMap.put(key, "");
                                }
                                // Other files try the external lookup first; when it is empty the
                                // basis value is written and an entry naming only the file is
                                // recorded for manual handling.
                                String loadValue = ConfigAcquire.getConfig(configName, key);
                                if (StrUtil.isNotEmpty(loadValue)) {
                                    addConfigMap.put(key, loadValue);
                                } else {
                                    addConfigMap.put(key, basisValue);
                                    UnKownConfigInfo unKownConfigInfo = new UnKownConfigInfo();
                                    unKownConfigInfo.setConfigName(configName);
                                    unKownConfigInfo.setConfigkey("");
                                    unKownConfigInfo.setRawComment("");
                                    unKownConfigInfo.setRuleComment("");
                                    UNKOWN_CONFIG_LIST.add(unKownConfigInfo);
                                }
                            }
                        }

                    }
                } else if ("fixed".equals(commentType) || ("env".equals(commentType) && isCover)) {
                    // 当前值与注释值或基准值不同时进行更新
                    if (StrUtil.isNotEmpty(commentValue)) {
                        // Existing keys change only when fixed, or env with cover, and only when
                        // the current value differs: current "8080" with comment value "9090"
                        // records an update to "9090", while matching values record nothing and
                        // other keys keep their current value.
                        if (!Objects.equals(currentValue, commentValue)) {
                            updateConfigMap.put(key, commentValue);
                        }
                    } else {
                        if (!Objects.equals(currentValue, basisValue)) {
                            updateConfigMap.put(key, basisValue);
                        }
                    }


                }
            } else {
                // 安装
                if (SPECIAL_CONFIG_MAP.containsKey(key)) {
                    // 遇到特殊的key优先级最大 过滤掉
                    continue;
                }
                // On install the DB keys were already added above, so they are skipped here except
                // in the bigdata file, whose datasource keys go through the rules below.
                if (!"weaver-bigdata-platform.properties".equals(configName) && DB_CONFIG_MAP.containsKey(key)) {
                    // 跳过db 相关 key
                    continue;
                }
                // 根据注释的类型进行处理
                if (StrUtil.isBlank(commentType)) {
                    // Keys without a comment rule take the basis value, which on install is the
                    // file's own value.
                    addConfigMap.put(key, basisValue);
                } else if (Validator.hasChinese(key)) {
                    // key遇到带有中文的key,过滤不处理
                    continue;
                } else if ("fixed".equals(commentType)) {
                    // Reached only for keys free of Chinese characters; the comment value wins
                    // over the basis value.
                    addConfigMap.put(key.trim(), StrUtil.isNotEmpty(commentValue) ? commentValue : basisValue);
                } else if ("env".equals(commentType)) {
                    // A non-empty env comment value is used as is.
                    if (StrUtil.isNotEmpty(commentValue)) {
                        addConfigMap.put(key, commentValue);
                    } else if (AROUND_CONFIG_MAP.containsKey(key)) {
                        // A middleware value replaces the key only when its current value is
                        // non-blank and not an ${env. placeholder; otherwise the key keeps what
                        // the target copy holds.
                        if (StringUtils.isNotBlank(currentValue) && !currentValue.trim().startsWith("${env.")) {
                            addConfigMap.put(key, AROUND_CONFIG_MAP.get(key));
                        }
                    } else {
                        // 对于值中包含[],[]里的值对应各个服务，例如em-message
                        String hostType = "";
                        if (ReUtil.isMatch("(https?://)?\\[([^]]+)\\].*", basisValue)) {
                            hostType = StrUtil.emptyToDefault(ReUtil.get("\\[([^]]+)\\]", basisValue, 0), "");
                        }
                        // 判断该修改的部分是否已产品组合名对应进行修改
                        if (SERVER_CONFIG_MAP.containsKey(hostType)) {
                            addConfigMap.put(key, basisValue.replace("https", "http").replace(hostType, SERVER_CONFIG_MAP.get(hostType)));
                        } else if ("weaver-bigdata-platform.properties".equals(configName)) {
                            // 对于含有db相关配置的key 或者spring.datasource.driver-class-name要单独处理
                            boolean isMatch = StrUtil.equalsAny(key, "spring.datasource.username", "spring.datasource.password", "spring.datasource.url", "spring.datasource.driver-class-name");
                            // In the bigdata file a DB value is used for datasource keys other
                            // than the four standard spring.datasource ones, which go to the
                            // external lookup or the basis value instead.
                            if (DB_CONFIG_MAP.containsKey(key) && !isMatch) {
                                addConfigMap.put(key, (String) DB_CONFIG_MAP.get(key));
                            } else {
                                String loadValue = ConfigAcquire.getConfig(configName, key);
                                if (StrUtil.isNotEmpty(loadValue)) {
                                    addConfigMap.put(key, loadValue);
                                } else {
                                    addConfigMap.put(key, basisValue);
                                }
                            }
                        } else {
                            // 加载外部指定配置文件，key对应配置
                            String loadValue = ConfigAcquire.getConfig(configName, key);
                            // For remaining env keys the external lookup wins and the basis value
                            // is the fallback.
                            if (StrUtil.isNotEmpty(loadValue)) {
                                addConfigMap.put(key, loadValue);
                            } else {
                                addConfigMap.put(key, basisValue);
                            }
                        }
                    }
                }
            }

        }
        // 合并新增和更新的配置后写入目标文件
        addOrUpdateConfigMap.putAll(addConfigMap);
        // Updates are merged after additions, so a key present in both takes the update value.
        addOrUpdateConfigMap.putAll(updateConfigMap);
        String targetConfig = target + File.separator + configName;
        // An empty merge leaves the target file exactly as copied from source.
        if (!CollectionUtils.isEmpty(addOrUpdateConfigMap)) {
            LogUtil.writeLog("nacos_push", "", "开始生成：" + targetConfig);
            PropUtil.putSafeProperties(targetConfig, addOrUpdateConfigMap);
            LogUtil.writeLog("nacos_push", "", "生成完成：" + targetConfig);
        }
        // 处理db相关配置
        Map<String, String> dbConfigMap = updateDBConfig(sourceConfigProp, basisConfigProp, configName);
        // Values taken from a merged service's datasource are written after the merge, overriding
        // any same keys just written.
        if (!CollectionUtils.isEmpty(dbConfigMap)) {
            PropUtil.putSafeProperties(targetConfig, dbConfigMap);
        }

        // 检查数据库连接，如果有127.0.0.1，就需要进行更新
        Map<String, Object> dbUrlMap = PropUtil.getPropertiesByRegex(targetConfig, ".*\\.datasource.*\\.url");
        List<String> dbList = new ArrayList<>();
        for (Map.Entry<String, Object> entry : dbUrlMap.entrySet()) {
            if (entry.getValue() instanceof String) {
                String value = (String) entry.getValue();
                if (value.contains("127.0.0.1")) {
                    dbList.add(entry.getKey());
                }
            }
        }
        if (!CollectionUtils.isEmpty(dbList)) {
            for (String key : dbList) {
                UnKownConfigInfo unKownConfigInfo = new UnKownConfigInfo();
                unKownConfigInfo.setConfigName(configName);
                unKownConfigInfo.setConfigkey(key);
                UNKOWN_CONFIG_LIST.add(unKownConfigInfo);
            }

        }
        // 配置中遇到需要从nacos配置中删除的key value进行删除。
        // 将删除的key和value存储对应到deleteConfigMap 中。
        // 在目标文件中将需要删除的行注释掉
        List<String> strings = FileUtil.readUtf8Lines(targetConfig);
        // Each remove key present in target becomes a "key=value" line from target's current
        // value, and a target line is commented out only when its trimmed text equals that line;
        // e.g. key a.b with value 1 turns "a.b=1" into "#a.b=1" and records a.b in the delete map.
        if (!CollectionUtils.isEmpty(rmKeySet)) {

            Props targetProp = PropsUtil.get(targetConfig);
            // Removal keys absent from the target are dropped here, so they never comment anything
            // out.
            List<String> rmLines = rmKeySet.stream()
                    // 目标文件存在的key
                    .filter(targetProp::containsKey)
                    // 拼接key=value
                    .map(aKey -> aKey + "=" + targetProp.getProperty(aKey))
                    // 转换成集合
                    .collect(Collectors.toList());
            List<String> list = new ArrayList<>();
            for (String line : strings) {
                if (null == line) {
                    continue;
                }
                // Lines already commented are copied unchanged and never matched.
                if (line.startsWith("#")) {
                    list.add(line);
                    continue;
                }
                // 验证是否有相同key
                Map<String, String> map = validateDel(line, rmLines);
                if (CollectionUtils.isEmpty(map)) {
                    list.add(line);
                } else {
                    // 将删除的行记录
                    list.add(map.get("delLine"));
                    deleteConfigMap.put(map.get("rmKey"), map.get("rmValue"));

                }
            }
            // The file is rewritten only when the basis lists keys to remove.
            FileUtil.writeUtf8Lines(list, targetConfig);
        }
        // 记录变更
        if (!CollectionUtils.isEmpty(addConfigMap)) {
            // Change records go to change/add, change/update and change/delete under the same file
            // name; an empty map writes no file.
            PropUtil.putSafeProperties(change + File.separator + "add" + File.separator + configName, addConfigMap);
        }
        if (!CollectionUtils.isEmpty(updateConfigMap)) {
            PropUtil.putSafeProperties(change + File.separator + "update" + File.separator + configName, updateConfigMap);
        }
        if (!CollectionUtils.isEmpty(deleteConfigMap)) {
            PropUtil.putSafeProperties(change + File.separator + "delete" + File.separator + configName, deleteConfigMap);
        }

    }

    /**
     * Returns the removal details for the first removal line equal to the trimmed line, or null
     * when none match, which the caller treats as keep. The matched entry is dropped from rmLines,
     * so each entry comments out at most one target line.
     */
    private Map<String, String> validateDel(String line, List<String> rmLines) {
        for (String rmLine : rmLines) {
            // 判断配置文件中是否有需要删除的key value
            if (Objects.equals(rmLine, line.trim())) {
                //排除掉需要删除的
                Map<String, String> map = new HashMap<>();
                // The loop ends right after this removal, so iteration does not continue over the
                // modified list.
                rmLines.remove(rmLine);
                // A line "a.b=" splits into just ["a.b"], so rmValue becomes "".
                String[] split = rmLine.split("=");
                // key
                map.put("rmKey", split[0]);
                // value 可能没有值
                map.put("rmValue", split.length > 1 ? split[1] : "");
                // 配置中找到需要删除的配置 增加#
                map.put("delLine", "#" + line);
                return map;
            }
        }
        return null;
    }



    /**
     * 判断是否可以覆写单个配置
     *
     * @param configName     配文件
     * @param key            key
     * @param currentValue   更新前的value
     */
    private static boolean isCoverConfig(String configName, String key, String currentValue) {
        // Decides from the newest history snapshot whether a key may be overwritten: allowed when
        // the history is missing, has no value for the key, or holds the same value as
        // currentValue.
        File file = new File(ConfigPath.HISTORY_CONFIG_PATH);
        //返回结果所有文件或文件夹的名称
        String[] list = file.list();
        // An empty or missing history folder allows overwriting.
        if (ArrayUtil.isEmpty(list)) {
            //历史记录为空时允许覆盖
            return true;
        }
        // 去除空值
        List<String> strings = CollUtil.toList(list);
        strings.removeIf(CharSequenceUtil::isEmpty);
        // The newest snapshot is the lexicographically greatest folder name, so "v2" is chosen
        // over "v1".
        String maxLabel = Collections.max(strings);
        String historyConfig = ConfigPath.HISTORY_CONFIG_PATH + maxLabel + File.separator + "nacosFile" + File.separator + "target" + File.separator;
        // 单体时历史配置在all目录下
        if (NacosService.isStandAlone()) {
            // Single-node layouts keep their history under an extra "all" folder.
            historyConfig = historyConfig + "all" + File.separator;
        }
        if (!FileUtil.exist(historyConfig)) {
            return true;
        }
        // 根据历史记录获取对应配置文件
        String historyValue = PropUtil.getProperties(historyConfig + configName, key);
        // An empty history value allows overwriting; otherwise only an exact match with
        // currentValue does.
        if (StrUtil.isEmpty(historyValue)) {
            // 历史记录中没有该配置项，允许覆盖
            return true;
        } else {
            // 与历史值相等时允许覆盖
            return historyValue.equals(currentValue);
        }
    }

    /**
     * 初始化中间件配置
     *
     * @param taskId
     */
    public static void initAroundConfig(String taskId) {
        // Fills AROUND_CONFIG_MAP from every recorded middleware row: each known type sets its
        // host, port and credential keys. The map is never cleared, so keys from an earlier run
        // stay until overwritten.
        List<Map<String, Object>> maps = AroundServerManager.getInstance().queryAll();
        for (Map<String, Object> map : maps) {
            String type = (String) map.get("type");
            String ip = (String) map.get("ip");
            String port = (String) map.get("port");
            String username = (String) map.get("username");
            String password = (String) map.get("password");
            // A row needs all three of type, ip and port; credentials are optional.
            if (!StrUtil.isAllNotEmpty(type, ip, port)) {
                continue;
            }
            if ("elasticsearch".equals(type)) {
                String clusterHost = getClusterHost(ip, port);
                AROUND_CONFIG_MAP.put("weaver.common.esearch.client.elasticsearch.hosts", clusterHost);
                // Search credentials are written only when a password exists; initSpecialConfig
                // later reads them back for the esearch and elog rules.
                if (StrUtil.isNotBlank(password)) {
                    AROUND_CONFIG_MAP.put("weaver.common.esearch.client.elasticsearch.account", username);
                    AROUND_CONFIG_MAP.put("weaver.common.esearch.client.elasticsearch.password", password);
                }
            }
            if ("kafka".equals(type)) {
                String clusterHost = getClusterHost(ip, port);
                AROUND_CONFIG_MAP.put("spring.kafka.bootstrap-servers", clusterHost);
            }
            if ("redis".equals(type)) {
                setRedisConfig(taskId, ip, port);
                // The one password serves both the cache and the ticket-registry redis keys.
                if (StrUtil.isNotBlank(password)) {
                    AROUND_CONFIG_MAP.put("weaver.cache.layering-cache.redis.password", password);
                    AROUND_CONFIG_MAP.put("cas.ticket.registry.redis.password", password);
                }
            }
            if ("mongodb".equals(type)) {
                AROUND_CONFIG_MAP.put("spring.data.mongodb.host", ip);
                AROUND_CONFIG_MAP.put("spring.data.mongodb.port", port);
                // MongoDB and RabbitMQ credentials need both username and password.
                if (StrUtil.isNotBlank(username) && StrUtil.isNotBlank(password)) {
                    AROUND_CONFIG_MAP.put("spring.data.mongodb.username", username);
                    AROUND_CONFIG_MAP.put("spring.data.mongodb.password", password);
                }
            }

            if ("rabbitmq".equals(type)) {
                AROUND_CONFIG_MAP.put("spring.rabbitmq.host", ip);
                AROUND_CONFIG_MAP.put("spring.rabbitmq.port", port);
                if (StrUtil.isNotBlank(username) && StrUtil.isNotBlank(password)) {
                    AROUND_CONFIG_MAP.put("spring.rabbitmq.username", username);
                    AROUND_CONFIG_MAP.put("spring.rabbitmq.password", password);
                }
            }
            if ("zookeeper".equals(type)) {
                String clusterHost = getClusterHost(ip, port);
                AROUND_CONFIG_MAP.put("fs.zookeeperUrl", clusterHost);
            }


        }
        // 固定修改的key value
        AROUND_CONFIG_MAP.put("feign.hystrix.enabled", "false");
        // These two keys are set on every call, whatever middleware is recorded.
        AROUND_CONFIG_MAP.put("weaver.cas.client.enable", "true");
    }

    /**
     * Chooses the redis layout from the IP list: one address is standalone, several are cluster
     * when the task's redis_mode is "cluster" in any letter case, and sentinel otherwise.
     */
    private static void setRedisConfig(String taskId, String ip, String port) {
        // 判断redis 是哨兵 单机 集群
        List<String> strings = StrUtil.split(ip, ",");
        PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "aroundContainer");
        if (strings.size() == 1) {
            // ipv6场景下处理成IPV6模式
            if (ServiceUtil.isIpv6(ip)) {
                // A single bracketed IPv6 address such as "[::1]" is stored as "::1".
                ip = ip.replace("[", "").replace("]", "");
            }
            AROUND_CONFIG_MAP.put("weaver.cache.layering-cache.redis.deploy", "standalone");
            AROUND_CONFIG_MAP.put("weaver.cache.layering-cache.redis.host", ip);
            AROUND_CONFIG_MAP.put("weaver.cache.layering-cache.redis.port", port);
            AROUND_CONFIG_MAP.put("cas.ticket.registry.redis.host", ip);
            AROUND_CONFIG_MAP.put("cas.ticket.registry.redis.port", port);
        } else {
            // 判断redis的类型
            String redistype = InstallConfigUtil.getConfig(taskId, "redis_mode");
            if (redistype != null && redistype.equalsIgnoreCase("cluster")) {
                // Cluster nodes come from getClusterHost; String.join with a single string returns
                // it unchanged.
                AROUND_CONFIG_MAP.put("weaver.cache.layering-cache.redis.deploy", "cluster");
                // 集群 去除[] 有port
                String clusterHost = getClusterHost(ip, port);
                AROUND_CONFIG_MAP.put("weaver.cache.layering-cache.redis.cluster", String.join(",", clusterHost));
                AROUND_CONFIG_MAP.put("cas.ticket.registry.redis.host", String.join(",", clusterHost));
            } else {
                AROUND_CONFIG_MAP.put("weaver.cache.layering-cache.redis.deploy", "sentinel");
                List<String> host = new ArrayList<>();
                for (String s : strings) {
                    host.add(s + ":" + port);
                }
                AROUND_CONFIG_MAP.put("weaver.cache.redis.sentinel.nodes", String.join(",", host));
                AROUND_CONFIG_MAP.put("weaver.cache.redis.sentinel.master", "mymaster");
                AROUND_CONFIG_MAP.put("cas.ticket.registry.redis.host", String.join(",", host));
            }
        }
    }

    /**
     * 初始化组合微服务对应的根路径信息
     */
    private void initServiceConfig() {
        // Reads the server-domain file, whose lines are "host,projectName", and resolves each host
        // to the address serving that project: the first nginx row when one exists, otherwise the
        // task's main server row, with special cases for the front end, Windows and loopback
        // addresses. Results go to SERVER_CONFIG_MAP; nothing happens when the file is missing.
        if (!FileUtil.exist(InstallConstant.SERVER_DOMAIN)) {
            return;
        }
        List<String> lines = FileUtil.readUtf8Lines(InstallConstant.SERVER_DOMAIN);
        // 获取nginx服务器port和host
        List<Map<String, Object>> nginxMaps = AroundServerManager.getInstance().queryByType("nginx");
        String nginxConfigPath = "";
        String propKey;
        // hasNginx is decided once, and the first nginx row is reused for every line.
        boolean hasNginx = !CollectionUtils.isEmpty(nginxMaps);
        for (String line : lines) {
            String activatedIP;
            // With nginx the IP is the first nginx row's and most ports come from the nginx yml
            // inside the package path.
            if (hasNginx) {
                Map<String, Object> map = nginxMaps.get(0);
                activatedIP = (String) map.get("ip");
                nginxConfigPath = InstallConstant.PACKAGE_PATH
                        + "ansible-" + "nginx"
                        + File.separator + "nginx"
                        + ".yml";
            } else {
                // 获取E10地址
                activatedIP = getE10IP(taskId);
            }
            // 组合服务名,url
            if (!ReUtil.isMatch("[^,]+,[^,]+", line)) {
                // The whole line must be two comma-free parts: "[im],weaver-im" passes, while
                // "a,b,c" or "a," is skipped.
                continue;
            }
            List<String> strings = StrUtil.split(line, ",");
            String host = strings.get(0);
            String projectName = strings.get(1);
            if (StrUtil.isEmpty(projectName)) {
                continue;
            }
            // 获取key
            propKey = getNginxPortKey(projectName);
            if (StrUtil.isEmpty(propKey)) {
                continue;
            }
            // getNginxPortKey maps im and the intunifyauth backserver to their own port keys and
            // every other project to E10_FRONT_PORT.
            String port = "";
            // 判断是否有nginx
            if (hasNginx) {
                // Front traffic uses the nginx row's own port; other keys read their port from the
                // nginx yml.
                Map<String, Object> map = nginxMaps.get(0);
                port = (String) map.get("port");
                if (!"E10_FRONT_PORT".equals(propKey)) {
                    port = PropUtil.getProperties(nginxConfigPath, propKey);
                }
            } else {
                // Without nginx the front project uses its own server row when getFrontHost finds
                // one; other projects, or a front without a row, use the main server port.
                if ("e10-front".equals(projectName)) {
                    // 特殊处理
                    String frontHost = getFrontHost(taskId);
                    // getFrontHost serves only as an existence check here; the IP and port are
                    // re-read from the same row.
                    if (StrUtil.isNotEmpty(frontHost)) {
                        Map<String, Object> frontMap = MicroServerManager.getInstance().queryByTaskIdAndServerName(taskId, "e10-front").get(0);
                        activatedIP = (String) frontMap.get("ip");
                        port = (String) frontMap.get("server_port");
                    }
                }
                if (StrUtil.isEmpty(port)) {
                    port = getE10Port(taskId);
                }
            }
            // On Windows the port is taken from the first nginx row, and the im key uses the
            // weaver-im server row's port and machine IP instead.
            if (SystemUtil.getOsInfo().isWindows()) {
                Map<String, Object> map = nginxMaps.get(0);
                port = (String) map.get("port");
                if ("IM_SERVER_PORT".equals(propKey)) {
                    // 查询对应服务的port和对应server_ip
                    List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName(taskId, "E10_MICRO", "weaver-im");
                    if (ObjectUtils.isNotEmpty(mapList)) {
                        port = (String) mapList.get(0).get("server_port");
                        String machineId = (String) mapList.get(0).get("machine_id");
                        // 获取ip
                        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                        activatedIP = machineInfoById.getIp();
                    }
                }
            }
            if (StrUtil.isEmpty(port)) {
                continue;
            }
            // Both straight and curly single quotes are stripped, so "'8080'" becomes "8080".
            port = port.replace("‘", "").replace("'", "");
            // A loopback address is swapped for the first local IPv4 address unless the task is
            // set to use localhost; if listing fails or finds nothing, loopback stays.
            if (activatedIP.equals("127.0.0.1") && !ServiceUtil.useLocalhost(taskId)) {
                List<String> localIPv4List = null;
                try {
                    localIPv4List = NacosService.getLocalIPv4List();
                } catch (SocketException e) {
                    LogUtil.writeErrorLog("获取本机ip异常，原因：", e);
                }
                if (ObjectUtils.isNotEmpty(localIPv4List)) {
                    activatedIP = localIPv4List.get(0);
                }
            }
            String serverHost;
            if ("80".equals(port)) {
                serverHost = activatedIP;
            } else {
                serverHost = activatedIP + ":" + port;
            }
            SERVER_CONFIG_MAP.put(host, serverHost);
        }
    }

    /**
     * 预先存储可能需要的redis配置
     *
     * @param configPath
     */
    private void initRedisConfig(String configPath) {
        // Only weaver-cache.properties gets the four redis keys from the middleware map; for any
        // other file an empty map is passed.
        File file = new File(configPath);
        // 存储formatMap
        Map<String, String> redisMap = new HashMap<>();
        String key = "";
        // Keys missing from the middleware map are passed with null values.
        if (file.getName().equals("weaver-cache.properties")) {
            key = "weaver.cache.layering-cache.redis.password";
            redisMap.put(key, AROUND_CONFIG_MAP.get(key));
            key = "weaver.cache.redis.sentinel.nodes";
            redisMap.put(key, AROUND_CONFIG_MAP.get(key));
            key = "weaver.cache.redis.sentinel.master";
            redisMap.put(key, AROUND_CONFIG_MAP.get(key));
            key = "weaver.cache.layering-cache.redis.deploy";
            redisMap.put(key, AROUND_CONFIG_MAP.get(key));

        }
        PropUtil.putSafeProperties(configPath, redisMap);
    }

    /**
     * 预先存储可能需要的db配置
     *
     * @param configPath
     */
    private void initDBConfig(String configPath) {
        // 开启weaver.shardingspare.enabled时按分片处理
        String value = PropUtil.getProperties(configPath, "weaver.shardingspare.enabled");
        // Builds DB_CONFIG_MAP for one file: with sharding enabled shardingSpare handles it;
        // otherwise each datasource url key is resolved to a recorded database and gets url,
        // driver-class-name, username, password and a shared spring.datasource.dbType. Keys whose
        // database or connection cannot be found are skipped.
        if ("true".equals(value)) {
            shardingSpare(configPath);
            return;
        }

        // 获取该文件需要处理的key
        Map<String, Object> dbUrlMap = PropUtil.getPropertiesByRegex(configPath, ".*\\.datasource.*\\.url");
        Set<String> keySet = dbUrlMap.keySet();
        for (String key : keySet) {
            String dbUrl = (String) dbUrlMap.get(key);
            if (StrUtil.isEmpty(dbUrl)) {
                continue;
            }

            //如果该文件数据库链接为mysql，进行时区修改操作
            if (dbUrl.startsWith("jdbc:mysql://")) {
                // For MySQL URLs the stored serverTimezone replaces the literal "Asia/Shanghai"
                // setting; a blank stored value is filled from the JVM's user.timezone and saved,
                // so later files and runs reuse it. A failure here is only logged.
                try {
                    // 获取关联DB分库配置信息
                    String SERVER_TIMEZONE = PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, "serverTimezone");
                    if (StrUtil.isBlank(SERVER_TIMEZONE)) {
                        //获取运维平台服务器时区并作为mysql连接串时区写入
                        SERVER_TIMEZONE = System.getProperty("user.timezone");
                        LoggerUtil.writeInfoLog("db.value's serverTimezone 时区字段为空，将获取运维平台服务器时区作为MYSQL的JDBC连接时区："+SERVER_TIMEZONE);
                        PropUtil.putSafeProperties(InstallConstant.DB_CONFIG_PATH, "serverTimezone", SERVER_TIMEZONE);
                    }
                    //格式化jdbc连接串并返回服务器时区对应的连接串
                    dbUrl = dbUrl.replace("serverTimezone=Asia/Shanghai","serverTimezone="+SERVER_TIMEZONE);
                    LoggerUtil.writeInfoLog(configPath+"文件的时区替换为："+SERVER_TIMEZONE);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, configPath+"获取时区异常");
                }
            }



            // The matching username key swaps "url" for "username", e.g. "spring.datasource.url"
            // to "spring.datasource.username".
            String userNameKey = key.replace("url", "username");
            String pureUsername = PropUtil.getProperties(configPath, userNameKey);
            // 当前文件对应的dbType
            String pureDBType = PropUtil.getProperties(configPath, "spring.datasource.dbType");
            if (StrUtil.isBlank(pureDBType)) {
                // A missing dbType is read as MySQL.
                pureDBType = DBTypeEnum.MYSQL.orgindbType();
            }
            // 不同的key需要使用不同的连接库
            String pureDBName = DBUtil.getDBNameByUrl(pureDBType, pureUsername, dbUrl);
            // The name parsed from the URL is mapped to the database recorded for this task.
            String actualDBName = DBUtil.getFinalDB(taskId, pureDBName);
            // 如果是单库，则不需要根据url取库名，而是需要直接取ecology或eteams
            if (NacosService.isStandAlone(taskId)) {
                // In a single-node layout every key maps to the mapped "ecology" database, except
                // non-primary keys naming "eteams", which keep the mapped "eteams" database; the
                // argument is null when the task only adds the secondev service.
                String ecology = DBUtil.getFinalDB(taskId, (nacosService.isAdd(taskId) && NacosService.onlySecondev(taskId)) ? null : "ecology");
                if ("eteams".equals(pureDBName) && !"spring.datasource.url".equals(key)) {
                    actualDBName = DBUtil.getFinalDB(taskId, "eteams");
                } else {
                    // ecology_tom ---> ecology
                    actualDBName = ecology;
                }
            }

            // 根据数据库名称获取dbId
            String dbId;
            if (NacosService.isStandAlone(taskId)) {
                // The connection record comes from the same single-node database for every key, so
                // one connection serves the whole file.
                dbId = DBUtil.getDBIdByDBName(DBUtil.getFinalDB(taskId, (nacosService.isAdd(taskId) && NacosService.onlySecondev(taskId)) ? null : "ecology"));
            } else {
                dbId = DBUtil.getDBIdByDBName(actualDBName);
            }
            // Unknown databases leave their keys untouched.
            if (StringUtils.isEmpty(dbId)) {
                continue;
            }
            // ip，port，driver，dbType，dbInstance
            Map<String, Object> connInfoById = ConnectionDbManager.getInstance().getConnInfoById(dbId);
            if (CollectionUtils.isEmpty(connInfoById)) {
                LoggerUtil.writeInfoLog("没有获取到连接信息，PATH {} DBID {}", configPath, dbId);
                // A database id without a connection record is logged and its keys skipped.
                continue;
            }
            String ip = (String) connInfoById.get("ip");
            Integer port = (Integer) connInfoById.get("port");
            String driver = (String) connInfoById.get("driver");
            String dbType = (String) connInfoById.get("db_type");
            String dbInstance = (String) connInfoById.get("db_instance");

            File file = new File(configPath);
            // weaver.properties使用eteams映射库
            if ("weaver.properties".equals(file.getName())) {
                // weaver.properties points its URLs at the mapped "eteams" database; data-sync
                // master keys below do the same.
                actualDBName = DBUtil.getMappingDB("eteams", taskId);
            }
            // 数据同步eteams库的问题
            if ("weaver-data-sync.properties".equals(file.getName()) && key.startsWith("weaver.datasource.syncMasterDatasource.dsm")) {
                actualDBName = DBUtil.getMappingDB("eteams", taskId);
            }
            if ("weaver-data-sync-app.properties".equals(file.getName()) && key.startsWith("weaver.datasource.syncDatasource.ds")) {
                // Sync-app data source keys are left as they are.
                continue;
            }
            // value 为数据库连接串 要根据url进行拼接
            Map<String, String> urlAndDriver = DBTypeEnum.getUrlAndDriver(dbType, ip, String.valueOf(port), actualDBName, dbInstance);
            // dbType is one key for the whole file, so the last processed URL decides it.
            DB_CONFIG_MAP.put("spring.datasource.dbType", urlAndDriver.get("dbtype"));
            DB_CONFIG_MAP.put(key, urlAndDriver.get("url"));
            DB_CONFIG_MAP.put(key.replace("url", "driver-class-name"), urlAndDriver.get("driver"));
            // Credentials come from nacosService for the resolved database name.
            DB_CONFIG_MAP.put(key.replace("url", "username"), nacosService.getUserName(actualDBName, taskId, dbType));
            DB_CONFIG_MAP.put(key.replace("url", "password"), nacosService.getPassWordByDB(actualDBName, taskId));
        }

    }


    /**
     * 分片数据源的db配置处理
     *
     * @param configPath
     */
    private void shardingSpare(String configPath) {
        // 获取该文件需要处理的key
        Map<String, Object> urlMap = PropUtil.getPropertiesByRegex(configPath, ".*\\.datasource.*\\.url");
        // Sharding variant: requires weaver.datasource.names; url keys containing a shard name
        // take spring.datasource.url as their base, and each URL has its parsed database name
        // replaced by the mapped one. Only url, username and password are set here.
        String shardingNames = PropUtil.getProperties(configPath, "weaver.datasource.names");
        if (StrUtil.isBlank(shardingNames)) {
            // Without shard names nothing is added, so the file's datasource keys go through the
            // merge like ordinary keys.
            return;
        }
        List<String> shardingList = StrUtil.split(shardingNames, ",");
        Set<String> keySet = urlMap.keySet();
        for (String key : keySet) {
            String dbUrl = (String) urlMap.get(key);
            if (StrUtil.isEmpty(dbUrl)) {
                continue;
            }
            String userNameKey = key.replace("url", "username");
            String pureUsername = PropUtil.getProperties(configPath, userNameKey);
            // 当前文件对应的dbType
            String pureDBType = PropUtil.getProperties(configPath, "spring.datasource.dbType");
            if (StrUtil.isBlank(pureDBType)) {
                pureDBType = DBTypeEnum.MYSQL.orgindbType();
            }
            // Matching is by substring, so with names "ds0,ds1" the key
            // "weaver.datasource.ds0.url" uses the primary URL.
            boolean isMatch = shardingList.stream().anyMatch(key::contains);
            if (isMatch) {
                dbUrl = PropUtil.getProperties(configPath, "spring.datasource.url");
            }
            // 不同的key需要使用不同的连接库
            String pureDBName = DBUtil.getDBNameByUrl(pureDBType, pureUsername, dbUrl);
            String actualDBName = DBUtil.getFinalDB(taskId, pureDBName);
            // e.g. parsed name "db1" mapped to "db1_t" turns ".../db1?x" into ".../db1_t?x".
            String url = dbUrl.replace(pureDBName, actualDBName);
            DB_CONFIG_MAP.put(key, url);
            DB_CONFIG_MAP.put(key.replace("url", "username"), nacosService.getUserName(actualDBName, taskId, pureDBType));
            DB_CONFIG_MAP.put(key.replace("url", "password"), nacosService.getPassWordByDB(actualDBName, taskId));
        }
    }

    private String getFrontHost(String taskId) {
        // Returns the front server's "ip" or "ip:port", dropping port 80, or null when the task
        // has no such row.
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTaskIdAndServerName(taskId, "e10-front");
        if (CollectionUtils.isEmpty(maps)) {
            return null;
        }
        Map<String, Object> stringObjectMap = maps.get(0);
        String ip = (String) stringObjectMap.get("ip");
        String port = (String) stringObjectMap.get("server_port");
        if ("80".equals(port)) {
            return ip;
        }
        return ip + ":" + port;
    }

    private String getE10IP(String taskId) {
        // IP of the first main-server row for the task, or null; initServiceConfig uses it when no
        // nginx is recorded.
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTaskIdAndServerName(taskId, "E10");
        if (CollectionUtils.isEmpty(maps)) {
            return null;
        }
        Map<String, Object> stringObjectMap = maps.get(0);
        String ip = (String) stringObjectMap.get("ip");
        return ip;
    }

    private static String getE10Port(String taskId) {
        // Port of the first main-server row for the task, or null.
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTaskIdAndServerName(taskId, "E10");
        if (CollectionUtils.isEmpty(maps)) {
            return null;
        }
        Map<String, Object> stringObjectMap = maps.get(0);
        String port = (String) stringObjectMap.get("server_port");
        return port;
    }

    private String getNginxPortKey(String projectName) {
        if ("weaver-im".equals(projectName)) {
            return "IM_SERVER_PORT";
        }
        if ("weaver-intunifyauth-backserver".equals(projectName)) {
            return "E10_WEAVER_INTUNIFYAUTH_BACKSERVER_PORT";
        }
        return "E10_FRONT_PORT";
    }

    public static String getClusterHost(String ip, String port) {
        List<String> strings = StrUtil.split(ip, ",");
        StringBuilder clusterHost = new StringBuilder();
        for (String string : strings) {
            clusterHost.append(string).append(":").append(port).append(",");
        }
        clusterHost.deleteCharAt(clusterHost.length() - 1);
        return clusterHost.toString();
    }

    private static List<String> getUpdateFileList(String configPath, String serverName) {
        // Reads a server's file list from a text file named after its package: "svc.war" becomes
        // "svc.txt" and "svc.zip" becomes "svc.txt". An unknown server or missing file gives an
        // empty list.
        Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(serverName);
        if (CollectionUtils.isEmpty(map)) {
            return new ArrayList<>();
        }
        String packageName = (String) map.get("package_name");
        String fileName = packageName.replace("war", "txt");
        // The war replacement runs first and is recomputed from the package name for zip packages.
        if (packageName.endsWith(".zip")) {
            fileName = packageName.replace("zip", "txt");
        }
        if (!FileUtil.exist(configPath + File.separator + fileName)) {
            return new ArrayList<>();
        }
        return FileUtil.readUtf8Lines(configPath + File.separator + fileName);


    }

    /**
     * 更新组合微服务等配置时需要特殊处理
     * 不管安装还是更新，只要跟文件中一样只要处理对应的webService地址
     *
     * @param configName
     * @param configPath
     */
    private void initSpecialConfig(String configName, String configPath) {
        // eteams-storage-service文件存储路径
        if (Objects.equals(configName, "eteams-storage-service.properties")) {
            // Fills SPECIAL_CONFIG_MAP with per-file overrides keyed on the file name; most rules
            // only add keys, some delegate to nacosService, and updateWorkflowDBSchema runs for
            // every file. For the storage file local.rootPath comes from the task's nfsPath, then
            // the install config's, then "/nfs/data".
            String nfsPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "nfsPath");
            if (StrUtil.isBlank(nfsPath)) {
                nfsPath = "/nfs/data";
            }
            if (SystemUtil.getOsInfo().isWindows()) {
                // 获取win安装目录
                String installPath = InstallConfigUtil.getConfig(taskId, "e10_install_path");
                String nfsPathWin = "";
                if (StrUtil.isNotBlank(installPath)) {
                    // On Windows the root is the install path plus "\nfs" with forward slashes,
                    // e.g. "C:\app" gives "C:/app/nfs"; a blank install path gives "".
                    nfsPathWin = installPath + "\\nfs";
                    nfsPathWin = nfsPathWin.replace("\\\\", "\\").replace("\\", "/");
                }
                SPECIAL_CONFIG_MAP.put("local.rootPath", nfsPathWin);
            } else {
                String nfsDataPath = InstallConfigUtil.getConfig(taskId, "nfsPath");
                if (StringUtils.isNotBlank(nfsDataPath)) {
                    SPECIAL_CONFIG_MAP.put("local.rootPath", nfsDataPath);
                } else {
                    SPECIAL_CONFIG_MAP.put("local.rootPath", nfsPath);
                }
            }
        }

        if (Objects.equals(configName, "weaver-common-baseserver-client.properties")) {
            // 租户标识
            String tenantKey = TenantKeyUtil.getTenantKey();
            SPECIAL_CONFIG_MAP.put("weaver.manager_tenantKey", tenantKey);
        }

        if (Objects.equals(configName, "weaver.properties")) {
            // 时区字段为空时使用运维平台服务器时区作为spring.jackson.time-zone
            String serverTimezone = PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, "serverTimezone");
            // Only when no timezone is stored: the JVM zone's raw offset in whole hours becomes
            // "GMT" text, e.g. 28800000 ms gives "GMT+8" and -18000000 gives "GMT-5"; integer
            // division drops half hours, so 19800000 gives "GMT+5".
            if (StrUtil.isBlank(serverTimezone)) {
                //获取运维平台服务器时区
                serverTimezone = System.getProperty("user.timezone");
                LoggerUtil.writeInfoLog("db.properties'configName serverTimezone 时区字段为空，将获取运维平台服务器时区作为spring.jackson.time-zone的时区："+serverTimezone);
                int offset = TimeZone.getTimeZone(serverTimezone).getRawOffset()/3600000;
                String gmtServerTimezone = "GMT" + (offset >= 0 ? "+" : "") + offset;
                SPECIAL_CONFIG_MAP.put("spring.jackson.time-zone", gmtServerTimezone);
            }

            // 非容器化部署使用硬件绑定
            if (!ServiceUtil.isContainer(taskId)) {
                // Non-container installs bind the license to hardware.
                SPECIAL_CONFIG_MAP.put("weaver.license.licenseWay", "hardware");
            }

            // 非beta环境设置为私有化部署
            if (!DBUtil.isBeta()) {
                // Any environment not reported as beta is marked private.
                SPECIAL_CONFIG_MAP.put("weaver.deploy", "private");
            }
            // 存在特殊应用（iot等)
            if (StringUtils.isNotBlank(ServiceUtil.getSpecialApp())) {
                SPECIAL_CONFIG_MAP.put("weaver.install.special.app", ServiceUtil.getSpecialApp());
            }

            // 处理eteams新库的占位符
            String newEteams = DBUtil.getMappingDB("eteams", taskId);
            if (StrUtil.isNotBlank(newEteams)) {
                // 获取数据库类型
                String dbType = DBUtil.getDBType(taskId);
                if (DBTypeEnum.SQLSERVER.orgindbType().equals(dbType)) {
                    // SQL Server names get ".dbo", giving "publicdb/<name>.dbo".
                    newEteams = newEteams + ".dbo";
                }
                SPECIAL_CONFIG_MAP.put("database.placeholder", "publicdb/" + newEteams);
            }
            Map<String, Object> serviceMapping = nacosService.getServiceMapping();
            if (!CollectionUtils.isEmpty(serviceMapping)) {
                serviceMapping.forEach((k, v) -> {
                    // Each service mapping entry becomes a "weaver.services[name]" key with the
                    // mapped value.
                    SPECIAL_CONFIG_MAP.put("weaver.services[" + k + "]", v);
                });
            }

            if (NacosService.isStandAlone(taskId)) {
                SPECIAL_CONFIG_MAP.put("weaver.allinone", "true");
                // Single-node layouts also get the main server's host and port.
                SPECIAL_CONFIG_MAP.put("weaver.deploy.server.host", nacosService.getE10Host(taskId));
                SPECIAL_CONFIG_MAP.put("weaver.deploy.server.port", nacosService.getE10Port(taskId));
            }
            nacosService.setDomainMap(configPath, SPECIAL_CONFIG_MAP, taskId, 0);
            // 动态获取查询db语句
            List<Map<String, Object>> dbInfo = MicroServerManager.getInstance().getDBInfo(taskId);
            if (CollectionUtils.isEmpty(dbInfo)) {
                // With no database rows the method returns here, so for weaver.properties the
                // validation query and every later rule, including updateWorkflowDBSchema, are
                // skipped.
                return;
            }

            Map<String, Object> stringObjectMap = dbInfo.get(0);
            String dbType = (String) stringObjectMap.get("db_type");
            // The validation query matches the database type of the first recorded database row.
            String validationQuery = DBTypeEnum.getValidationQuery(dbType);
            SPECIAL_CONFIG_MAP.put("spring.datasource.druid.validationQuery", validationQuery);


        }

        if (Objects.equals(configName, "weaver-gateway.properties")) {
            // Gateway rewriting: a task that adds services uses the add variant, otherwise the URI
            // rewrite runs only when the task is not split.
            if (nacosService.isAdd(taskId)) {
                // 配置路径
                nacosService.updateAddGateway(taskId, configPath, SPECIAL_CONFIG_MAP);
            } else {
                if (!nacosService.isSplit(taskId)) {
                    nacosService.updateGatewayUri(taskId, configPath, SPECIAL_CONFIG_MAP);
                }
            }
        }

        if (Objects.equals(configName, "weaver-open-gateway.properties")) {
            Map<String, Object> serviceMapping = nacosService.getServiceMapping();
            // The openapi-server mapping sets the auth host when present; routing then follows the
            // same add-or-split rule as the gateway above.
            String openapi = (String) serviceMapping.get("openapi-server");
            if (StrUtil.isNotEmpty(openapi)) {
                SPECIAL_CONFIG_MAP.put("gateway_auth_host", openapi);
            }
            if (nacosService.isAdd(taskId)) {
                nacosService.updateAddOpenGateway(taskId, configPath, SPECIAL_CONFIG_MAP);
            } else {
                if (!nacosService.isSplit(taskId)) {
                    nacosService.updateGatewayUri(taskId, configPath, SPECIAL_CONFIG_MAP);
                }
            }

        }
        // 处理weaver.jdbc.mapping.schemaKey
        nacosService.updateWorkflowDBSchema(taskId, configPath, SPECIAL_CONFIG_MAP);
        // bigdata配置
        if (Objects.equals(configName, "weaver-bigdata-platform.properties")) {
            nacosService.updateBigData(taskId, configPath, SPECIAL_CONFIG_MAP);
        }
        if (Objects.equals(configName, "weaver-data-model-service.properties")) {
            nacosService.updateDataModel(taskId, configPath, SPECIAL_CONFIG_MAP);
        }

        if (Objects.equals(configName, "weaver-eb-msgaudit-file-service.properties")) {
            SPECIAL_CONFIG_MAP.put("weaver.eb.msgaudit.sync.file.enabled", "false");
        }

        if (Objects.equals(configName, "weaver-em-msg-service.properties")) {
            String imhost = SERVER_CONFIG_MAP.get("[im]");
            if (SystemUtil.getOsInfo().isWindows()) {
                List<Map<String, Object>> serverMap = MicroServerManager.getInstance().queryHostByProductName("weaver-im", taskId);
                if (!CollectionUtils.isEmpty(serverMap)) {
                    Map<String, Object> map = serverMap.get(0);
                    imhost = (String) map.get("host");
                }
            }
            SPECIAL_CONFIG_MAP.put("em.im.imApi", "http://" + imhost + "/sapi/im");
        }

        if (Objects.equals(configName, "weaver-esearch-data-service.properties")) {
            // 搜索引擎用到nginx需要改成ip:port
            String nginxHostByKey = nacosService.getNginxHostByKey(taskId, "E10_SAPI_PORT");
            // The search data service reaches the sapi port through nginx as host:port.
            SPECIAL_CONFIG_MAP.put("weaver.eteams.internal.url", nginxHostByKey);
        }

        // 文件服务名替换为最终服务名
        if (Objects.equals(configName, "weaver-tenant-service.properties")) {
            String finalServiceName = MicroServerManager.getInstance().getFinalServiceName("weaver-file-service", taskId);
            String fileServer = PropUtil.getProperties(configPath, "service.fileServer");
            if (StrUtil.isNotEmpty(fileServer)) {
                // Only the service name inside the existing value is replaced by the final service
                // name; a missing value adds nothing.
                SPECIAL_CONFIG_MAP.put("service.fileServer", fileServer.replace("weaver-file-service", finalServiceName));
            }
        }
        // 随机生产token
        if (Objects.equals(configName, "weaver-common-security-inner-token.properties")) {
            // Each call generates a fresh UUID, which install writes into the file, so
            // regenerating the file changes the token.
            String token = UUID.randomUUID().toString();
            SPECIAL_CONFIG_MAP.put("weaver.security.rpc.token", token);
        }
        if (Objects.equals(configName, "weaver-framework-configcenter-proxy-service.properties")) {
            String token = UUID.randomUUID().toString();
            SPECIAL_CONFIG_MAP.put("weaver.framework.configcenter.proxy.token", token);
        }
        // 默认关闭 mongodb
        if (Objects.equals(configName, "weaver-inc-biz-service.properties") || Objects.equals(configName, "weaver-inc-adapter-service.properties")) {
            // Both inc services get MongoDB switched off.
            SPECIAL_CONFIG_MAP.put("weaver.inc.mongo.enabled", "false");
        }
        // 同步服务配置
        if (StrUtil.equalsAny(configName, "weaver-data-sync-app.properties", "weaver-data-sync.properties")) {
            nacosService.updateSync(taskId, SPECIAL_CONFIG_MAP, configName, configPath);
        }

        if (StrUtil.equalsAny(configName, "weaver-architecture-service.properties", "weaver-front-monitor-service.properties")) {
            nacosService.updateFrontMonitor(taskId, configPath, SPECIAL_CONFIG_MAP);
        }

        // 获取elog和工作流的es对应
        if (StrUtil.equalsAny(configName, "weaver-elog-service.properties", "weaver-workflow-core-service.properties")) {
            // elog and workflow use the middleware Elasticsearch host list, with credentials only
            // when both are set.
            SPECIAL_CONFIG_MAP.put("spring.elasticsearch.rest.uris", AROUND_CONFIG_MAP.get("weaver.common.esearch.client.elasticsearch.hosts"));
            String account = AROUND_CONFIG_MAP.get("weaver.common.esearch.client.elasticsearch.account");
            String password = AROUND_CONFIG_MAP.get("weaver.common.esearch.client.elasticsearch.password");
            if (StringUtils.isNotBlank(account) && StringUtils.isNotBlank(password)) {
                SPECIAL_CONFIG_MAP.put("spring.elasticsearch.rest.username", account);
                SPECIAL_CONFIG_MAP.put("spring.elasticsearch.rest.password", password);
            }
        }
        if (configName.equals("weaver-ecode-service.properties")) {
            if (ServiceUtil.isContainer(taskId)) {
                // Container installs point the serverless scheduler at a fixed host and port.
                SPECIAL_CONFIG_MAP.put("weaver.ecode.serverless.scheduler-base-url", "whisk-scheduler:8084");
            }
        }

        // 非单体部署
        if (configName.equals("weaver-open-api.properties")) {
            // The new-URL switch is set only outside the single-node layout.
            if (!NacosService.isStandAlone(taskId)) {
                SPECIAL_CONFIG_MAP.put("weaver.openapi.domain.useNewUrl", "true");
            }
        }
        if (configName.equals("weaver-loom-hookreg.properties")) {
            SPECIAL_CONFIG_MAP.put("loom.remote.enable-hook-api", "true");
        }

        // 转换代理对应路径
        if (configName.equals("weaver-prints-service.properties")) {
            if (nacosService.isWindows()) {
                String config = InstallConfigUtil.getConfig(taskId, "e10_install_path");
                if (StrUtil.isNotBlank(config)) {
                    String libreofficePath = config + File.separator + "libreoffice";
                    // Backslashes are collapsed and then doubled because properties files treat a
                    // backslash as an escape; "C:\app" gives "C:\\app\\libreoffice".
                    libreofficePath = libreofficePath.replace("\\\\", "\\").replace("\\", "\\\\");
                    SPECIAL_CONFIG_MAP.put("eteams.libreOfficePath", libreofficePath);
                }
            } else {
                // Other systems use the fixed binary path.
                SPECIAL_CONFIG_MAP.put("eteams.libreOfficePath", "/usr/bin/libreoffice5.4");
            }
        }
        if (configName.equals("weaver-convert-topdf-service.properties")) {
            if (SystemUtil.getOsInfo().isWindows()) {
                String config = InstallConfigUtil.getConfig(taskId, "e10_install_path");
                if (StrUtil.isNotBlank(config)) {

                    String wkhtmltopdfPath = config + File.separator + "wkhtmltopdf" + File.separator + "wkhtmltopdf";
                    // Same escaping for the wkhtmltopdf path, on Windows only; other systems add
                    // nothing.
                    wkhtmltopdfPath = wkhtmltopdfPath.replace("\\\\", "\\").replace("\\", "\\\\");
                    SPECIAL_CONFIG_MAP.put("weaver.convert.topdf.wkpath", wkhtmltopdfPath);
                }
            }
        }
        if (configName.equals("weaver-common-cas-core.properties")) {
            String webUrl = nacosService.getWebUrl(taskId);
            String localWebUrl = nacosService.getLocalWebUrl(taskId);
            // A local web URL, when present, wins over the general one.
            if (StringUtils.isNotBlank(localWebUrl)) {
                webUrl = localWebUrl;
            }
            if (StrUtil.isNotEmpty(webUrl)) {
                SPECIAL_CONFIG_MAP.put("weaver.cas.private.single.custom.domains", webUrl);
            }
        }

        if ("weaver-esearch-analysis-service.properties".equals(configName)
                || "weaver-esearch-data-service.properties".equals(configName)
                || "weaver-esearch-search-service.properties".equals(configName)) {
            // The three search services copy the middleware Elasticsearch credentials when both
            // exist.
            String account = AROUND_CONFIG_MAP.get("weaver.common.esearch.client.elasticsearch.account");
            String password = AROUND_CONFIG_MAP.get("weaver.common.esearch.client.elasticsearch.password");
            if (StringUtils.isNotBlank(account) && StringUtils.isNotBlank(password)) {
                SPECIAL_CONFIG_MAP.put("weaver.common.esearch.client.elasticsearch.account", account);
                SPECIAL_CONFIG_MAP.put("weaver.common.esearch.client.elasticsearch.password", password);
            }
        }
    }


    /**
     * 获取安装过程未知配置处理
     */

    public static List<UnKownConfigInfo> getUnknownConfig() {
        // Returns the live list itself; the next install or upgrade run clears it.
        return UNKOWN_CONFIG_LIST;
    }

    /**
     * 针对组合服务获取db相关配置信息
     */
    private Map<String, String> updateDBConfig(Props sourceConfigProp, Props basisConfigProp, String configName) {
        // 如果是新增服务关联数据库时, 需要获取对该微服务配置文件的属性
        Props prop = sourceConfigProp.isEmpty() ? basisConfigProp : sourceConfigProp;
        //判断数据库连接key是否配置，未配置则跳过当前文件处理
        String dbUrl = prop.getProperty("spring.datasource.url");
        if (StrUtil.isBlank(dbUrl) || !dbUrl.contains("127.0.0.1:3306")) {
            return null;
        }
        // 如果是添加的组合微服务，则需要添加配置文件里该产品对应的具体的连接信息
        Map<String, Object> microServerMap = MicroServerManager.getInstance().queryMicroServerByDataId(configName);
        // The service is matched by its data id, which is the config file name.
        if (CollectionUtils.isEmpty(microServerMap)) {
            LoggerUtil.writeInfoLog("升级新增服务数据库配置处理 没有查到{}配置对应的服务，无需处理", configName);
            return null;
        }
        // 判断其是否是组合服务
        String serverName = (String) microServerMap.get("server_name");
        String finaleServiceName = NacosUtil.getSingleConfigByDataId("weaver.properties", "weaver.services[" + serverName + "]");
        // A blank mapping, or one naming the service itself, means it is not merged, so nothing is
        // copied.
        if (StrUtil.isBlank(finaleServiceName) || Objects.equals(finaleServiceName, serverName)) {
            LoggerUtil.writeInfoLog("升级新增服务数据库配置处理 {}不是组合服务，无需处理", configName);
            return null;
        }
        // 获取组合服务dataId
        Map<String, Object> mergeService = MicroServerManager.getInstance().queryMicroByServerName(finaleServiceName);
        if (ObjectUtils.isEmpty(mergeService)) {
            LoggerUtil.writeInfoLog("升级新增服务数据库配置处理 {}在micro_server中未查到，跳过处理", finaleServiceName);
            return null;
        }
        // The merged service's data id names the Nacos file its datasource settings are read from.
        String dataId = (String) mergeService.get("data_id");

        if (StrUtil.isBlank(dataId)) {
            LoggerUtil.writeInfoLog("升级新增服务数据库配置处理 {}没有dataId", finaleServiceName);
            return null;
        }
        Map<String, String> propMap = new HashMap<>();
        // 获取配置中其对应的db相关配置
        String url = NacosUtil.getSingleConfigByDataId(dataId, "spring.datasource.url");
        if (StrUtil.isBlank(url)) {
            LoggerUtil.writeInfoLog("升级新增服务数据库配置处理 组合服务{}数据库配置为空", finaleServiceName);
            return null;
        }
        // Once a url is found, username, password, driver and dbType are copied as read, even when
        // blank.
        String username = NacosUtil.getSingleConfigByDataId(dataId, "spring.datasource.username");
        String password = NacosUtil.getSingleConfigByDataId(dataId, "spring.datasource.password");
        String driverClassName = NacosUtil.getSingleConfigByDataId(dataId, "spring.datasource.driver-class-name");
        String dbType = NacosUtil.getSingleConfigByDataId(dataId, "spring.datasource.dbType");
        propMap.put("spring.datasource.url", url);
        propMap.put("spring.datasource.username", username);
        propMap.put("spring.datasource.password", password);
        propMap.put("spring.datasource.driver-class-name", driverClassName);
        propMap.put("spring.datasource.dbType", dbType);
        LoggerUtil.writeInfoLog("升级新增服务数据库配置处理 配置{}处理完毕，根据组合服务{} 对应配置{} 获取url:{} username:{} driver-class-name:{} dbType:{}", configName, finaleServiceName, dataId, url, username, driverClassName, dbType);
        return propMap;
    }

    public static boolean isServerHadInstall(String serverName) {
        String hadInstall = PropUtil.getProperties(InstallConstant.AROUND_CONFIG_PATH, serverName);
        // True only for the stored value "1"; a missing or other value means not installed.
        return hadInstall != null && "1".equals(hadInstall);
    }

}
