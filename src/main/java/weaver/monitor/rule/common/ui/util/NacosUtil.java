/*
 * Reads and writes service configuration in one of three ways: through a Nacos config center,
 * through the config-center files inside each service's install directory when
 * NacosService.useLocalConfig() holds, or through plain files under the monitor's nacos folder
 * when the disableNacos setting is 1. Lookups map a server name or id to a dataId, which may be a
 * comma list tried in order. The dataId becomes a local file via getProp or getProperties, and
 * ${env.x} values are resolved against weaver-env.properties. Those two share a cache keyed by
 * dataId and path, with an LRU index under one lock and per-key load tasks. Push, upgrade and
 * batch-edit methods write files back.
 */
package weaver.monitor.rule.common.ui.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.zalmevel.framework.configcenter.sdk.client.enums.ConfigCenterSecretModeEnum;
import com.zalmevel.framework.configcenter.sdk.client.models.BaseConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.BatchUpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.GetConfigRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.SecretContentRequest;
import com.zalmevel.framework.configcenter.sdk.client.models.UpdateConfigRequest;
import com.zalmevel.framework.configcenter.sdk.inner.util.EncryptUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.ehcache.impl.internal.concurrent.ConcurrentHashMap;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.MicroServerDetail;
import weaver.monitor.rule.common.exception.EmptyContentException;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallConfigManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.MicroServerDetailService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.services.impl.MicroServerDetailServiceImpl;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.CheckNacosPropertiesUtils;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.NacosLocalPasswordCodec;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

/**
 * nacos工具类
 *
 */
public class NacosUtil {

    /**
     * Shared logger for the cache, refresh and SDK lookup paths; the file-copy and push paths
     * write through LogUtil instead.
     */
    static Logger logger = Logger.getLogger(LoggerType.NACOS_CONFIG_LOGGER);
    /**
     * nacos文件获取路径
     */
    private static final String nacosPath = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "nacos" + File.separator;
    /**
     * 是否禁用nacos，1：禁用，直接操作本地文件，默认0
     */
    private static final String DISABLE_NACOS = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "disableNacos"), "");

    // ========== 缓存管理 ==========

    // 缓存配置：最大条目数
    private static final int MAX_CACHE_SIZE = 2000;

    // 缓存配置：过期时间（分钟）
    private static final long CACHE_EXPIRE_MINUTES = 30;

    // 缓存存储：网络层面并发读多写少，使用 ConcurrentHashMap
    private static final ConcurrentHashMap<String, CachedConfig> cache = new ConcurrentHashMap<>();

    // LRU 访问顺序维护：按访问顺序排列的 LinkedHashMap
    private static final LinkedHashMap<String, Object> lruCache = new LinkedHashMap<>(MAX_CACHE_SIZE * 4 / 3, 0.75f, true);

    // 同步锁，保护 LRU 淘汰时的 cache 操作
    private static final Object lruLock = new Object();

    // LRU 中的占位值
    private static final Object DUMMY_VALUE = new Object();

    // 任务并发控制：同一缓存键同时只有一个加载任务
    private static final ConcurrentHashMap<String, FutureTask<CachedConfig>> loadingTasks = new ConcurrentHashMap<>();

    // 缓存刷新间隔（秒）
    private static final long REFRESH_INTERVAL_SECONDS = 10;

    // 定时清理调度器
    private static final ScheduledExecutorService cacheCleanupExecutor =
            Executors.newSingleThreadScheduledExecutor(r -> {
                // Named thread for the scheduler that runs both the five-minute expiry sweep and
                // every asyncRefresh job, so the two kinds of work run one at a time on this
                // single thread.
                Thread t = new Thread(r, "NacosCache-Cleanup");
                // Daemon, so a pending sweep or refresh does not keep the JVM alive at shutdown.
                t.setDaemon(true);
                return t;
            });

    static {
        // 启动定时清理任务，每5分钟执行一次
        cacheCleanupExecutor.scheduleAtFixedRate(() -> {
            // The catch matters because a task given to scheduleAtFixedRate is not rescheduled
            // once a run throws; the first sweep runs five minutes after class load and then every
            // five minutes.
            try {
                cleanupExpiredCache();
            } catch (Exception e) {
                logger.error("清理过期缓存失败", e);
            }
        }, 5, 5, TimeUnit.MINUTES);
    }

    /**
     * Reads the entry from the concurrent map without the lock, then touches the key in the
     * access-ordered LRU map under lruLock so it moves to the youngest end; a miss leaves the LRU
     * order unchanged. Staleness is not checked here, callers compare lastRefreshTime themselves.
     */
    private static CachedConfig cacheGet(String cacheKey) {
        CachedConfig cached = cache.get(cacheKey);
        if (cached == null) {
            return null;
        }

        synchronized (lruLock) {
            lruCache.get(cacheKey); // 访问顺序更新 LRU
        }
        return cached;
    }

    /**
     * Inserts into both maps under lruLock so the LRU index and the data map stay in step. A put
     * for an existing key replaces the value and marks the key youngest without growing the map.
     * When a put makes the index exceed MAX_CACHE_SIZE, exactly one eldest key is dropped from
     * both maps: the 2001st distinct key evicts whichever key was least recently read or written.
     */
    private static void cachePut(String cacheKey, CachedConfig config) {
        synchronized (lruLock) {
            lruCache.put(cacheKey, DUMMY_VALUE); // 只占位以维护访问顺序
            cache.put(cacheKey, config);         // 存临时缓存数据

            if (lruCache.size() > MAX_CACHE_SIZE) {
                // In an access-ordered LinkedHashMap the first key of the iteration is the least
                // recently accessed one, which is why it is the eviction victim.
                Iterator<String> it = lruCache.keySet().iterator();
                if (it.hasNext()) {
                    String eldestKey = it.next();
                    it.remove();
                    cache.remove(eldestKey);
                    logger.debug("LRU 淘汰缓存：{}", eldestKey);
                }
            }
        }
    }

    /**
     * Removes from both maps under the lock and returns the removed entry, or null if the key was
     * absent.
     */
    private static CachedConfig cacheRemove(String cacheKey) {
        synchronized (lruLock) {
            lruCache.remove(cacheKey);
            return cache.remove(cacheKey);
        }
    }

    /**
     * Drops entries whose lastRefreshTime is older than CACHE_EXPIRE_MINUTES. expireMillis = 30 *
     * 60 * 1000 = 1,800,000 ms, so an entry last loaded 31 minutes ago is removed while one loaded
     * 29 minutes ago stays. The scan holds lruLock so no cachePut can interleave with the
     * removals; the number removed is logged and returned.
     */
    private static int cleanupExpiredCacheInternal() {
        long now = System.currentTimeMillis();
        long expireMillis = CACHE_EXPIRE_MINUTES * 60 * 1000;
        int cleanedCount = 0;

        synchronized (lruLock) {
            Iterator<Map.Entry<String, CachedConfig>> iterator = cache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CachedConfig> entry = iterator.next();
                if (now - entry.getValue().lastRefreshTime > expireMillis) {
                    String key = entry.getKey();
                    // Removing through the entry iterator of the concurrent map is allowed during
                    // iteration; the same key is then removed from the LRU index to keep both maps
                    // in step.
                    iterator.remove();
                    lruCache.remove(key);
                    cleanedCount++;
                    logger.debug("清理过期缓存：{}", key);
                }
            }
        }

        logger.info("缓存清理完成，当前缓存大小：{}, 清理数量：{}", cache.size(), cleanedCount);
        return cleanedCount;
    }

    /**
     * 查询周边服务的访问地址（ip:port），使用本地配置时返回空串
     *
     * @return {@link String}
     */
    public static String queryConfigCenter(String type) {
        // In local-config mode there is no config center to address, so an empty string is
        // returned; getBaseRequest passes it through as the server address.
        if (NacosService.useLocalConfig()) {
            return "";
        }
        List<Map<String, Object>> list = AroundServerManager.getInstance().queryByType(type);
        // Only the first around-server row for this type is used; with no rows the call fails with
        // a RuntimeException rather than returning an empty address.
        if(CollectionUtils.isEmpty(list)){
            throw new RuntimeException(type+"周边服务基础数据为空");
        }
        Map<String, Object> dataMap = list.get(0);
        // 初始化nacos的根路径
        return dataMap.get("ip")+":"+dataMap.get("port");
    }

    /**
     * 根据服务名查询configCenter中key对应的值
     *
     * @param serverName
     * @param key
     * @return
     */
    public static String getSingleConfigByServerName(String serverName, String key, String serverId) {
        // Chooses the source of the value: local mode reads the service's install-directory files;
        // otherwise a non-blank serverId with a MicroServerDetail row reads by that row's dataId,
        // and anything else falls back to the server-name lookup.
        String value = "";
        if (NacosService.useLocalConfig()) {
            value = getSingleLocalConfigByServerName(serverName, key);
        } else {
            if(StringUtils.isNotBlank(serverId)){
                MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
                MicroServerDetail detail = detailService.selectByServerId(serverId);
                if(detail!=null){
                    // getSingleConfigByDataId already resolves ${env.} references, so the
                    // getEnvValue pass on the next line, keyed by the dataId, only alters a value
                    // that still starts with ${env.; returning there skips the server-name lookup
                    // below.
                    value = getSingleConfigByDataId(detail.getDataId(), key);
                    return getEnvValue(detail.getDataId(), key, value);
                }
            }
            value = getSingleRemoteConfigByServerName(serverName, key);
        }
        // The source passed to getEnvValue here is the server name, so its weaver-env.properties
        // and weaver-im.properties special cases apply only if the server name itself matches
        // them.
        return getEnvValue(serverName, key, value);
    }

    /**
     * 通过服务id查询configCenter中key对应的值
     *
     * @param serverId
     * @param key
     * @return
     */
    public static String getSingleConfigByServerId(String serverId, String key) {
        // Returns null, not an empty string, when the id has no ServerInfo row under the UPGRADE
        // action type; otherwise the first row is used.
        List<ServerInfo> list = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByID(serverId);
        if (list == null || list.size() == 0) {
            return null;
        }
        ServerInfo serverInfo = list.get(0);
        String value = "";
        if (NacosService.useLocalConfig()) {
            value = getSingleLocalConfigByServerName(serverInfo.getServerName(), key);
        } else {
            MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
            // In remote mode a MicroServerDetail row for the id takes priority over the
            // ServerInfo-based lookup in getSingleRemoteConfigByServerId.
            MicroServerDetail detail = detailService.selectByServerId(serverId);
            if(detail!=null){
                value = getSingleConfigByDataId(detail.getDataId(), key);
            } else {
                value = getSingleRemoteConfigByServerId(serverId, key);
            }
        }
        return getEnvValue(serverId, key, value);
    }


    /**
     * 根据服务名查询configCenter中key对应的值
     *
     * @param serverName
     * @param key
     * @return
     */
    public static String getSingleConfigByServerName(String serverName, String key) {
        // Delegates with an empty serverId, which is blank, so the MicroServerDetail lookup is
        // skipped and the server-name path decides.
        return getSingleConfigByServerName(serverName, key, "");
    }

    /**
     * 根据dataId获取configCenter中key对应的值
     *
     * @param dataId
     * @param key
     * @return
     */
    public static String getSingleConfigByDataId(String dataId, String key) {
        // Exceptions from either source are swallowed and turned into null, so a missing file, a
        // failed SDK call and an absent key all look the same to the caller;
        // getSingleConfigByDataIdOrThrow keeps the cause. getEnvValue calls this method for its
        // ${env.} and weaver-im lookups.
        if (NacosService.useLocalConfig()) {
            try {
                return getSingleLocalConfigByDataId(dataId, key);
            } catch (Exception e) {
            }
        } else {
            try {
                // With an empty group the local folder is nacosPath itself, so the fetched file
                // lands at nacosPath + dataId.
                return getSingleRemoteConfigByDataId("", dataId, key);
            } catch (Exception e) {
            }
        }
        return null;
    }


    /**
     * Same source choice as getSingleConfigByDataId but lets failures propagate; the remote path
     * reports loader errors as RuntimeException.
     */
    public static String getSingleConfigByDataIdOrThrow(String dataId, String key) throws Exception {
        if (NacosService.useLocalConfig()) {
            return getSingleLocalConfigByDataId(dataId, key);
        } else {
            return  getSingleRemoteConfigByDataId("", dataId, key);
        }
    }


    public static String getSingleConfigByDataId(String dataId, String key, String taskId) throws Exception {
        String value = "";
        // When ServiceUtil.isAdd reports true for the given task id, the last successful install
        // task id is used instead, and that id decides between local and remote reading through
        // NacosService.useLocalConfig(taskId). The local read itself still finds install rows by
        // the last successful task.
        if (ServiceUtil.isAdd(taskId)) {
            taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        }
        if (NacosService.useLocalConfig(taskId)) {
            return getSingleLocalConfigByDataId(dataId, key);
        } else {
            return getSingleRemoteConfigByDataId("", dataId, key);
        }
    }

    /**
     * Materialises dataId as the file path/dataId: local mode copies it from the service's install
     * directory, remote mode fetches it into the directory path through the cache.
     */
    public static boolean getPropFile(String dataId, String path) throws Exception{
        if (NacosService.useLocalConfig()) {
            pullPropToLocalPath(dataId, path + File.separator + dataId);
        } else {
            // getProp with a directory path resolves the target to path/dataId, the same file
            // checked below.
            getProp("DEFAULT_GROUP", dataId, path);
        }
        if (!new File(path + File.separator + dataId).exists()) {
            return false;
        }

        // An existing but zero-byte file also counts as failure; remote fetches of a missing or
        // empty config write an empty file instead of failing, so this size check is what reports
        // them.
        if (Files.size(Paths.get(path + File.separator + dataId)) == 0) {
            return false;
        }
        return true;
    }

    /**
     * 根据serverId获取configCenter中key对应的值
     *
     * @param serverId
     * @param key
     * @return
     */
    private static String getSingleRemoteConfigByServerId(String serverId, String key) {

        // Returns null for a blank id or key, for an id with no ServerInfo row, and for a server
        // with neither a MicroServerDetail row nor micro-server base data.
        if (StringUtils.isAnyBlank(serverId, key)) {
            return null;
        }

        List<ServerInfo> list = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByID(serverId);
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }

        ServerInfo serverInfo = list.get(0);

        MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
        MicroServerDetail detail = detailService.selectByServerId(serverId);
        String dataId;
        if(detail!=null){
            dataId = detail.getDataId();
        }else {
            // Fallback: the data_id column of the micro-server base data found by server name.
            Map<String, Object> params = MicroServerManager.getInstance().queryMicroByName(serverInfo.getServerName());
            if (CollectionUtils.isEmpty(params)) {
                return null;
            }
            dataId = (String) params.get("data_id");
        }

        //禁用nacos 直接读配置文件
        if("1".equals(DISABLE_NACOS)){
            // DISABLE_NACOS is read once at class load, so changing the disableNacos setting needs
            // a restart; in that mode the file nacosPath + dataId is read directly, without the
            // cache or ${env.} resolution.
            return disableNacos(dataId,key);
        }

        String value = "";
        try {
            if (StringUtils.isBlank(dataId)) {
                return null;
            }

            // Comma-separated dataIds are tried left to right and the first non-blank value wins;
            // for "a.properties,b.properties" with the key blank in a, the value comes from b. If
            // every file lacks it, the last file's null or blank value is returned.
            if (dataId.contains(",")) {
                String[] ss = dataId.split(",");
                for (String str : ss) {
                    Properties props = getProperties("DEFAULT_GROUP", str);
                    value = props.getProperty(key);
                    if (Util.isBlank(value)) {
                        continue;
                    } else {
                        break;
                    }
                }
            } else {
                Properties props = getProperties("DEFAULT_GROUP", dataId);
                value = props.getProperty(key);
            }
        } catch (Exception e) {
            // Loader failures such as SDK errors, a missing file or a load timeout become
            // unchecked exceptions, so callers see a RuntimeException rather than a null.
            throw new RuntimeException(e);
        }

        logger.info("根据服务名 {}获取配置中心中{}的值为：{}", serverInfo.getServerName(), key, value);
        return value;
    }

    /**
     * 根据服务名查询configCenter中key对应的值
     * @param serverName
     * @param key
     * @return
     */
    private static String getSingleRemoteConfigByServerName(String serverName, String key) {

        // The dataId comes from the first UpServerInfo row for the name; any failure there,
        // including an empty list, is printed and yields null rather than an exception.
        if (StringUtils.isAnyBlank(serverName, key)) {
            return null;
        }

        String dataId = "";
        try {
            dataId = new UpServerInfoManager().getServerInfosByServerName(serverName).get(0).getDataId();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


        //禁用nacos 直接读配置文件
        if("1".equals(DISABLE_NACOS)){
            return disableNacos(dataId,key);
        }


        // An empty dataId from the row yields null before any fetch.
        if(dataId.equals("")){
            return null;
        }

        String value = null;
        try {
            // Same left-to-right search over a comma list as the lookup by server id, using
            // DEFAULT_GROUP for every file.
            if (dataId.contains(",")) {
                String[] ss = dataId.split(",");
                for (String str : ss) {
                    Properties props = getProperties("DEFAULT_GROUP", str);
                    value = props.getProperty(key);
                    if(Util.isBlank(value)){
                        continue;
                    }else{
                        break;
                    }
                }
            } else {
                Properties props = getProperties("DEFAULT_GROUP", dataId);
                value = props.getProperty(key);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return value;
    }

    private static String getSingleLocalConfigByServerName(String serverName, String key) {
        // finalServiceName, used to find the install row, is computed before the IM secret rename
        // below, so that rename only changes the name used to find the dataId in step 2.
        String finalServiceName = MicroServerManager.getInstance().getFinalServiceName(serverName);
        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        if (ImUtil.useSecret(taskId)) {
            if ("weaver-im".equals(serverName)) {
                serverName = "E10";
            }
        }


        // 1、查询服务器信息，安装路径，mahcineId , ip
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid(finalServiceName, taskId);
        // No install row under the last successful task gives an empty string, not null.
        if (ObjectUtils.isEmpty(maps)) {
            return "";
        }
        Map<String, Object> serverMap = maps.get(0);
        String installPath = (String) serverMap.get("installPath");
        String ip = (String) serverMap.get("ip");

        // 2、查询基础数据，数据dataId
        Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(serverName);
        // data_id may be a comma list; the split below trims each part.
        String dataId = (String) map.get("data_id");

        // 3、分割查找


        String activeDataId = null;
        String propValue = "";
        MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        // Whether the machine hosting this install is the master monitor decides between reading
        // the file from this host's disk and asking the agent at ip through RemoteFileUtil.
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineInfoByIp.getId());

        String[] dataIdArr = dataId.trim().split(",");
        // activeDataId starts as the first dataId and moves to the file that actually supplied a
        // non-blank value; it is the name handed to NacosSDK.getEncryptContent below.
        activeDataId = dataIdArr[0].trim();
        for (String currDataId : dataIdArr) {
            String configPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/" + currDataId.trim();
            // The path is built with forward slashes and then converted to the platform separator,
            // so on Windows every slash, including any inside installPath, becomes a backslash.
            String replace = configPath.replace("/", File.separator);

            if (masterMonitor) {
                propValue = PropUtil.getProperties(replace, key);
            } else {
                propValue = RemoteFileUtil.getPropValue(replace, key, ip);
            }
            if (StringUtils.isNotBlank(propValue)) {
                activeDataId = currDataId.trim();
                break;
            }
        }

        //尝试解密
        String enableConfigEncryption = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "enableConfigEncryption"), "");
        // Decryption applies only when enableConfigEncryption is 1 and EncryptUtil.needHandle
        // accepts the key. The value is wrapped as one properties line key=value, passed to
        // NacosSDK.getEncryptContent with the final flag false, and split at the first '=' only,
        // so '=' inside the value survives: k=a=b plus a newline gives a=b once the trailing CR/LF
        // run is stripped. A result without '=' gives an empty value.
        if ("1".equals(enableConfigEncryption) && EncryptUtil.needHandle(key)) {
            String content = key + "=" + propValue;
            String decryptedText = NacosSDK.getEncryptContent(activeDataId, content, ServerInstallConfigManager.getInstance().getConfigSecretkey(), false);
            String[] split = decryptedText.split("=", 2);
            propValue = split.length > 1 ? split[1] : "";
            propValue = propValue.replaceAll("[\\r\\n]+$", "");
        }
        return propValue;
    }

    /**
     * 根据dataId获取configCenter中key对应的值
     *
     * @param group
     * @param dataId
     */
    public static String getSingleRemoteConfigByDataId(String group, String dataId, String key) {

        // Public lookup that the other getters use in remote mode: a blank dataId or key gives
        // null, the disable-Nacos branch reads the plain file, and otherwise each comma-separated
        // dataId is loaded through the cache under the given group until a non-blank value is
        // found.
        if (StringUtils.isAnyBlank(dataId, key)) {
            return null;
        }


        //禁用nacos 直接读配置文件
        if("1".equals(DISABLE_NACOS)){
            return disableNacos(dataId,key);
        }


        String value = null;
        try {
            if (dataId.contains(",")) {
                String[] ss = dataId.split(",");
                for (String str : ss) {
                    Properties props = getProperties(group, str);
                    value = props.getProperty(key);

                    if (Util.isBlank(value)) {
                        continue;
                    } else {
                        break;
                    }
                }
            } else {
                Properties props = getProperties(group, dataId);
                value = props.getProperty(key);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // ${env.} resolution receives the whole dataId string as its source; getEnvValue matches
        // weaver-env.properties by equality and weaver-im.properties by substring, so inside a
        // comma list only the latter is recognised.
        return getEnvValue(dataId, key, value);
    }


    /**
     * 禁用nacos情况下 通过读本地配置文件
     * @param dataId
     * @param key
     * @return
     */
    private static String disableNacos(String dataId, String key) {

        // Disable-Nacos mode keeps each config as a file named after its dataId directly under
        // nacosPath; pushConfig in that mode copies files into the same folder, so reads here see
        // the last copy.
        String filePath = nacosPath + dataId;

        return PropUtil.getProperties(filePath, key);
    }


    private static Map<String, String> disableNacos(String dataId) {

        String filePath = nacosPath + dataId;

        // Copies every property into a String map with no ${env.} resolution.
        Properties properties = PropUtil.getProperties(new File(filePath));
        Map<String, String> map = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }
        return map;
    }

    /**
     * 根据dataId获取
     *
     * @param group
     * @param dataId
     * @return
     * @throws Exception
     */
    public static Map<String, String> getAllConfigByDataId(String group, String dataId) throws Exception {

        //禁用nacos 直接读配置文件
        if("1".equals(DISABLE_NACOS)){
            // In Nacos and local modes the file is fetched under DEFAULT_GROUP via getProp, which
            // reloads it when the cache entry is missing or older than ten seconds, then parsed
            // with PropUtil; values are returned raw, without ${env.} resolution.
            return disableNacos(dataId);
        }


        String filePath = getProp("DEFAULT_GROUP", dataId);

        Properties properties = PropUtil.getProperties(new File(filePath));
        Map<String, String> map = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }


        return map;
    }

    public static Map<String, Object> getAllConfigByDataIdForEnv(String dataId) throws Exception {

        //禁用nacos 直接读配置文件
        if("1".equals(DISABLE_NACOS)){
            Map<String, String> stringMap = disableNacos(dataId);
            // Maps.transformEntries with an identity function only widens the value type to
            // Object; it returns a live view over stringMap, not a copy.
            return Maps.transformEntries(stringMap, (k, v) -> v);
        }


        Map<String, Object> map = new HashMap<>();
        // Each comma-separated dataId is fetched and merged into one map in list order, so when
        // two files define the same key the later file wins: for "a,b" both setting k, k takes b's
        // value. Each value is resolved through getEnvValue with its own file name as the source.
        if (dataId.contains(",")) {
            String[] split = dataId.split(",");
            for (String str : split) {
                String filePath = getProp("DEFAULT_GROUP", str);
                Properties properties = PropUtil.getProperties(new File(filePath));
                for (String key : properties.stringPropertyNames()) {
                    String value = properties.getProperty(key);
                    value = getEnvValue(str, key, value);
                    if (null == value || value.length() < 1) {
                        value = getEnvValue(str, key, value);
                    }
                    map.put(key, value);
                }
            }
        } else {
            String filePath = getProp("DEFAULT_GROUP", dataId);
            Properties properties = PropUtil.getProperties(new File(filePath));
            for (String key : properties.stringPropertyNames()) {
                String value = properties.getProperty(key);
                value = getEnvValue(dataId, key, value);
                if (null == value || value.length() < 1) {
                    value = getEnvValue(dataId, key, value);
                }
                map.put(key, value);
            }
        }

        return map;
    }


    public static Map<String, Object> getAllConfigByDataId(String dataId) throws Exception {
        return getAllConfigByDataId(dataId, false);
    }

    public static Map<String, Object> getAllConfigByDataId(String dataId, boolean forUpgrade) throws Exception {
        //禁用nacos 直接读配置文件
        if ("1".equals(DISABLE_NACOS)) {
            Map<String, String> stringMap = disableNacos(dataId);
            return Maps.transformEntries(stringMap, (k, v) -> v);
        }

        String filePath;
        // forUpgrade routes through getProp4Upgrade, which fails when the remote config is missing
        // or blank instead of writing an empty file; the non-upgrade path accepts both.
        if (forUpgrade) {
            filePath = getProp4Upgrade("DEFAULT_GROUP", dataId);
        } else {
            filePath = getProp("DEFAULT_GROUP", dataId);
        }
        Properties properties = PropUtil.getProperties(new File(filePath));
        Map<String, Object> map = new HashMap<>();

        for (String key : properties.stringPropertyNames()) {
            // Unlike getAllConfigByDataIdForEnv the dataId here is not split on commas, so it is
            // used as one file name.
            map.put(key, getEnvValue(dataId, key, properties.getProperty(key)));
        }

        return map;
    }

    /**
     * 获取单体环境下，dataId对应的值
     *
     * @param dataId
     */
    private static String getSingleLocalConfigByDataId(String dataId, String key) throws Exception {

        // 1、查询服务器信息，安装路径，mahcineId , ip
        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();

        // Maps the dataId to a server name through getSingleServerNameByDataId and reads the first
        // install row recorded for it under the last successful task; no such row is an error
        // here, unlike the server-name variant which returns an empty string.
        String serverName = getSingleServerNameByDataId(dataId);
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid(serverName, taskId);
        if (ObjectUtils.isEmpty(maps)) {
            throw new Exception("无法获取服务" + serverName + "的基础数据");
        }

        Map<String, Object> serverMap = maps.get(0);

        String machineId = (String) serverMap.get("machineId");
        String ip = (String) serverMap.get("ip");
        String installPath = (String) serverMap.get("installPath");

        String rs = getSingleLocalConfigByDataId(dataId, key, serverName, machineId, ip, installPath);
        // A blank result is retried once against the server's row from ServerMachineManager, which
        // may name a different machine or install path; whatever that second read gives is
        // returned after ${env.} resolution.
        if (StringUtils.isBlank(rs)) {
            Map<String, Object> serverMapByName = ServerMachineManager.getInstance().getByServerName(serverName);
            String machineIdByName = (String) serverMapByName.get("machineId");
            String ipByName = (String) serverMapByName.get("ip");
            String installPathByName = (String) serverMapByName.get("installPath");
            rs = getSingleLocalConfigByDataId(dataId, key, serverName, machineIdByName, ipByName, installPathByName);
        }

        return getEnvValue(dataId, key, rs);

    }

    private static String getSingleLocalConfigByDataId(String dataId, String key, String serverName,
                                                      String machineId, String ip, String installPath) throws Exception {

        // 3、分割查找
        String propValue = "";
        // Searches the comma-separated dataIds in order and stops at the first non-blank value,
        // reading from local disk when machineId is the master monitor and through the agent at ip
        // otherwise. A missing file is an error in both cases.
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);

        String[] dataIdArr = dataId.split(",");
        for (int i = 0; i < dataIdArr.length; i++) {
            String currDataId = dataIdArr[i].trim();
            String configPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/" + currDataId;
            String replace = configPath.replace("/", File.separator);
            // Logged only for the first file, giving one line per lookup.
            if (i==0) {
                logger.info("###单体###" + "服务：" + serverName + "读取节点" + ip + "配置信息路径:" + replace + "----key:" + key + "----dataId:" + dataId);
            }

            if (masterMonitor) {
                if(!new File(replace).exists()){
                    throw new Exception("单体环境配置文件"+replace+"不存在");
                }
                propValue = PropUtil.getProperties(replace, key);
            } else {
                propValue = RemoteFileUtil.getPropValue(replace, key, ip);
                // On a remote node the existence check costs another round trip, so it is made
                // only when the value came back empty; a file that exists but lacks the key lets
                // the loop move on to the next dataId.
                if (Util.isEmpty(propValue) && !RemoteFileUtil.exists(replace, ip)) {
                    throw new Exception("单体环境配置文件"+replace+"不存在");
                }
            }
            if (!Util.isBlank(propValue)) {
                break;
            }
        }

        //尝试解密
        String enableConfigEncryption = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "enableConfigEncryption"), "");
        if ("1".equals(enableConfigEncryption) && EncryptUtil.needHandle(key)) {
            String content = key + "=" + propValue;
            // Same key=value decryption as the server-name variant, with the whole dataId argument
            // as the name and the value taken from the part after the first '='.
            String decryptedText = NacosSDK.getEncryptContent(dataId, content, ServerInstallConfigManager.getInstance().getConfigSecretkey(), false);
            String[] split = decryptedText.split("=", 2);
            propValue = split[1];
            propValue = propValue.replaceAll("[\\r\\n]+$", "");
        }
        return propValue;
    }


    public static String getPropPath(String serverName) throws Exception{
        try {
            List<UpServerInfo> list = new UpServerInfoManager().getServerInfosByServerName(serverName);
            UpServerInfo serverInfo = list.get(0);
            String dataId = serverInfo.getDataId();

            // Only the first dataId of a comma list is materialised, under the group recorded in
            // the UpServerInfo row; for "a,b" the returned path is that of a.
            dataId = dataId.contains(",") ? dataId.split(",")[0] : dataId;

            return getProp(serverInfo.getGroup(), dataId);
        } catch (Exception e) {
            // Any failure, including an empty row list, is replaced by one Exception naming the
            // server, so the original cause appears only in the printed stack trace.
            e.printStackTrace();
            throw new Exception("获取服务" + serverName + "的基础信息失败!");
        }
    }
    //获取服务name对应的dataId的所有配置 //带后缀文件的查询
    public static Map<String, Object> getNacosConfigByServerNameContainAlone(String serverName) throws Exception {
        Map<String, Object> map = null;

        // Uses the data_id of the micro-server base data, which may hold several comma-separated
        // files, and returns their merged, env-resolved contents.
        Map<String, Object> mapNaocs = MicroServerManager.getInstance().queryMicroByServerName(serverName);
        String dataId = (String) mapNaocs.get("data_id");
        map = NacosUtil.getAllConfigByDataIdForEnv(dataId);
        return map;
    }

    //获取服务name对应的property文件的所有配置
    public static Map<String, Object> getNacosConfigByServerName(String serverName) throws Exception {

        String propPath = NacosUtil.getPropPath(serverName);

        Properties prop = PropUtil.getProperties(new File(propPath));

        // The Properties object is copied through a raw Map cast, so values stay as loaded: no
        // ${env.} resolution, and only the first dataId's file is read.
        Map<String, Object> map = new HashMap<String, Object>((Map) prop);

        return map;
    }

    /**
     * 获取nacos配置文件本地路径，提供外部使用
     *
     * @param group
     * @param dataId
     * @return 返回文件路径
     * @throws Exception
     */
    public static String getProp(String group, String dataId) throws Exception {
        // The target folder is nacosPath + group, a name without a dot, so
        // pullAndGetConfigFromNacosOrLocal treats it as a directory and the file becomes
        // nacosPath/group/dataId.
        return getProp(group, dataId, nacosPath + group);
    }

    /**
     * 获取nacos配置文件本地路径，提供外部使用
     *
     * @param group
     * @param dataId
     * @return 返回文件路径
     * @throws Exception
     */
    public static String getProp4Upgrade(String group, String dataId) throws Exception {
        // Same folder as getProp but fails on a missing or blank remote config.
        return getProp4Upgrade(group, dataId, nacosPath + group);
    }

    /**
     * 从nacos拉取配置到本地
     *
     * @param group
     * @param dataId
     * @param path
     */
    public static void pullConfigFile(String group, String dataId, String path) {
        try {
            getProp(group, dataId, path);
        } catch (Exception e) {
            // EmptyContentException is the one failure ignored; any other exception is rethrown
            // wrapped in a RuntimeException.
            if (!(e instanceof EmptyContentException)) {
                throw new RuntimeException(e);
            }
            // 配置不存在或为空时忽略
        }
    }

    /**
     * 升级场景拉取远端配置，配置不存在或为空时抛出异常
     *
     * @param group
     * @param dataId
     * @param path
     * @return
     * @throws Exception
     */
    public static String getProp4Upgrade(String group, String dataId, String path) throws Exception {
        // Routes through the cached getProp with forUpgrade true, so upgrade callers share the
        // per-key loading and the ten-second freshness window.
        return getProp(group, dataId, path, true);
    }


    /**
     * 获取nacos配置文件本地路径，提供外部使用（非升级场景）
     *
     * @param group
     * @param dataId
     * @param path
     * @return 返回文件路径
     * @throws Exception
     */
    public static String getProp(String group, String dataId, String path) throws Exception {
        // Non-upgrade variant: missing or blank remote content is written as an empty file instead
        // of failing.
        return getProp(group, dataId, path, false);
    }


    private static Properties getProperties(String group, String dataId) throws Exception {
        // Parsed properties for a dataId from the folder nacosPath + group; the getSingleRemote
        // lookups go through here.
        return getProperties(group, dataId, nacosPath + group, false);
    }

    /**
     * 将新缓存放入缓存（含 LRU 淘汰逻辑）
     *
     * @param cacheKey 缓存键
     * @param config 新构建的缓存对象
     */
    private static void updateCache(String cacheKey, CachedConfig config) {
        // Loader results enter the cache through cachePut so the size bound is applied on each
        // insert.
        cachePut(cacheKey, config);
    }

    /**
     * 根据缓存键从现有缓存中获取配置（并更新 LRU 状态）
     *
     * @param cacheKey 缓存键
     * @return 对应的 CachedConfig 或 null
     */
    private static CachedConfig getFromCache(String cacheKey) {
        // Returns the entry regardless of age; freshness is decided by the caller.
        return cacheGet(cacheKey);
    }

    /**
     * 清理过期的缓存条目
     */
    private static void cleanupExpiredCache() {
        // Run by the scheduler every five minutes; the returned count is only logged.
        cleanupExpiredCacheInternal();
    }

    /**
     * 获取 Nacos 配置（带缓存）
     *
     * <p>根据传入的 dataId、group 和本地路径，从现有缓存中获取对应的配置项；
     * 缓存不存在时同步加载，缓存超过刷新间隔时异步刷新并返回当前缓存内容。</p>
     *
     * @param group     Nacos 配置的分组信息
     * @param dataId    Nacos 配置项的唯一标识符
     * @param path      本地存储配置文件的路径
     * @param forUpgrade 是否为升级场景
     * @return 缓存中的 Properties 克隆对象，包含完整的配置内容
     */
    private static Properties getProperties(String group, String dataId, String path, boolean forUpgrade) throws Exception {
        // The key combines dataId and path, so the same dataId fetched into two folders is cached
        // twice.
        String cacheKey = buildCacheKey(dataId, path);
        CachedConfig cached = getFromCache(cacheKey);

        long now = System.currentTimeMillis();
        if (cached == null) {
            // On a miss the caller blocks until the shared load finishes, or up to 60 seconds when
            // another thread owns it in loadIfNeeded.
            cached = loadIfNeeded(group, dataId, path, forUpgrade, now);
            // A clone is returned so callers can modify their Properties without touching the
            // cached copy shared with other threads.
            return (Properties) cached.properties.clone();
        }

        // REFRESH_INTERVAL_SECONDS * 1000 = 10,000 ms: an entry loaded 12 seconds ago triggers a
        // background refresh, but this call still returns the 12-second-old contents; the
        // refreshed copy only serves later calls.
        if (now - cached.lastRefreshTime > REFRESH_INTERVAL_SECONDS * 1000) {
            // 使用异步刷新以避免阻塞调用线程
            asyncRefresh(group, dataId, path, forUpgrade, now);
        }
        return (Properties) cached.properties.clone();
    }

    /**
     * 异步刷新配置缓存
     *
     * <p>该方法将配置拉取任务提交至异步执行器，避免主线程阻塞。
     * 若已有相同缓存键的任务在进行，则跳过重复提交。</p>
     *
     * @param group        配置分组
     * @param dataId       配置文件标识
     * @param path         本地存储路径
     * @param forUpgrade   是否用于升级场景
     * @param now          当前时间戳（用于缓存更新时间）
     */
    private static void asyncRefresh(String group, String dataId, String path, boolean forUpgrade, long now) {
        String cacheKey = buildCacheKey(dataId, path);
        FutureTask<CachedConfig> task = new FutureTask<>(() -> loadFromNacos(group, dataId, path, forUpgrade, now));

        // putIfAbsent keeps at most one load per key in flight: if one is already registered,
        // whether a synchronous loadIfNeeded or another refresh, this call submits nothing.
        FutureTask<CachedConfig> existing = loadingTasks.putIfAbsent(cacheKey, task);
        if (existing == null) {
            // The refresh runs on the single cleanup thread, so refreshes of different keys queue
            // behind each other and behind the expiry sweep.
            cacheCleanupExecutor.execute(() -> {
                try {
                    task.run();
                    // FutureTask.run stores any exception instead of throwing; get rethrows it
                    // wrapped in ExecutionException, which lands in the catch below and leaves the
                    // old cache entry in place.
                    CachedConfig newConfig = task.get();
                    updateCache(cacheKey, newConfig);
                } catch (Exception e) {
                    logger.error("异步刷新失败：" + cacheKey, e);
                } finally {
                    // The registration is dropped whether the refresh succeeds or not, so the next
                    // stale read can try again.
                    loadingTasks.remove(cacheKey);
                }
            });
        }
        // 无需等待，已提交异步任务
    }


    /**
     * 获取 Nacos 配置对应的本地文件路径
     *
     * @param group 配置分组信息
     * @param dataId Nacos 配置项的唯一标识符
     * @param path 本地存储路径
     * @param forUpgrade 是否为升级场景（配置不存在或为空时抛出异常）
     * @return 本地配置文件的完整路径
     */
    private static String getProp(String group, String dataId, String path, boolean forUpgrade) throws Exception {
        String cacheKey = buildCacheKey(dataId, path);
        CachedConfig cached = getFromCache(cacheKey);
        long now = System.currentTimeMillis();

        // Unlike getProperties, a stale entry is reloaded synchronously here, because the caller
        // is about to read the file at fullPath and the reload rewrites it; a fresh entry returns
        // its recorded path without contacting Nacos.
        if (cached == null || now - cached.lastRefreshTime > REFRESH_INTERVAL_SECONDS * 1000) {
            cached = loadIfNeeded(group, dataId, path, forUpgrade, now);
        }
        return cached.fullPath;
    }

    /**
     * 从 Nacos 或本地缓存中获取配置文件的完整路径
     *
     * <p>根据是否启用本地配置模式（{@link NacosService#useLocalConfig()}）以及是否禁用远程配置中心({@link #DISABLE_NACOS})
     * 来决定从哪里获取配置。如果启用了本地配置，则会从服务安装目录拉取配置到指定路径；否则会尝试通过 Nacos SDK 获取配置并保存到本地。</p>
     *
     * @param group 配置所属的分组（Group）
     * @param dataId Nacos 配置项的 Data ID
     * @param path 本地存储路径的上下文目录（保证它不为 null）
     * @param forUpgrade 是否为升级场景（远端配置不存在或为空时抛出异常）
     * @return 返回最终确定的配置文件的完整路径
     */
    private static String pullAndGetConfigFromNacosOrLocal(String group, String dataId, String path, boolean forUpgrade) throws Exception {
        String fullPath = path;
        // fullPath starts as the raw path so that, if the path resolution below fails, the fetch
        // still proceeds and writes to path itself.
        dataId = dataId.trim();
        try {//之前错误的数据删除
            // The user.home/nacos/config folder is deleted whenever it exists, on every load; a
            // failure anywhere in this block is only logged and leaves fullPath as the raw path.
            String homePath = System.getProperty("user.home");
            Path configHome = Paths.get(homePath, "nacos", "config");
            if (Files.exists(configHome)) {
                UpFileUtil.deleteFile(configHome.toString(), false);
            }

            // --- 核心逻辑：正确处理 path 与 dataId 的组合 ---
            Path pathObj = Paths.get(path);
            Path fullPathObj;

            boolean dataIdEmpty = dataId == null || dataId.trim().isEmpty();

            // Resolution by example with dataId a.properties: an existing file x.properties is
            // deleted and reused as the target; an existing file without a dot is deleted, freeing
            // the name, and treated as a directory, giving path/a.properties; an existing
            // directory d gives d/a.properties, deleting any old copy first; a path that does not
            // exist is the file itself when its last name has a dot, otherwise a folder to hold
            // a.properties.
            if (Files.exists(pathObj) && Files.isRegularFile(pathObj)) {
                // 情况1：path 是一个已存在的文件，先删除
                UpFileUtil.deleteFile(pathObj.toString(), false);
                String fileName = pathObj.getFileName().toString();
                if (fileName.contains(".")) {
                    // 看起来像文件（有后缀），直接采用
                    fullPathObj = pathObj;
                } else {
                    // 没有带后缀，但作为文件已存在，视为目录处理
                    if (dataIdEmpty) {
                        throw new IllegalArgumentException("目录 [" + path + "] 被误写成文件，但是dataId为空！");
                    }
                    fullPathObj = pathObj.resolve(dataId);
                }
            } else if (Files.exists(pathObj) && Files.isDirectory(pathObj)) {
                // 情况2：path 是一个已存在的目录
                if (dataIdEmpty) {
                    throw new IllegalArgumentException("dataId 不能为空：目录 [" + path + "] 不能用于全路径文件写入！");
                }
                fullPathObj = pathObj.resolve(dataId);
                UpFileUtil.deleteFile(fullPathObj.toString(), false);

            } else {
                // 情况3：path 不存在
                String fileName = pathObj.getFileName().toString();
                if (fileName.contains(".")) {
                    // 看起来像文件，直接采用
                    fullPathObj = pathObj;
                } else {
                    // 看起来像目录，但作为目录尚未创建
                    if (dataIdEmpty) {
                        throw new IllegalArgumentException("目录 [" + path + "] 被误写成文件，但是dataId为空！");
                    }
                    fullPathObj = pathObj.resolve(dataId);
                }
            }

            fullPath = fullPathObj.toString();
        } catch (Exception e) {
            // Resolution errors, including the IllegalArgumentException cases for an empty dataId,
            // are logged here and not rethrown; the fetch below then writes to the unresolved
            // path.
            e.printStackTrace();
            LogUtil.writeErrorLog("nacos_error", "pullAndGetConfigFromNacosOrLocal 异常：dataId=" + dataId + ",group=" + group + ",path=" + path + ",forUpgrade=" + forUpgrade + "获取配置异常，原因：", e);
        }

        try {
            // Three sources: local mode copies the service's install file to fullPath;
            // disable-Nacos mode returns nacosPath + dataId without writing anything, since that
            // file is kept up to date directly; otherwise the config is fetched through the SDK
            // and written to fullPath as UTF-8.
            if (NacosService.useLocalConfig()) {
                pullPropToLocalPath(dataId, fullPath);
                return fullPath;
            } else if ("1".equals(DISABLE_NACOS)) {
                return nacosPath + dataId;
            } else {
                GetConfigRequest getConfigRequest = new GetConfigRequest();
                // getBaseRequest fills namespace, credentials, secret mode, server address and
                // secret key from the monitor's parameter settings.
                getBaseRequest(getConfigRequest);
                getConfigRequest.setDataId(dataId);
                String content;
                try {
                    content = (String) NacosSDK.getConfigByServerAddress(getConfigRequest);
                    // In upgrade mode a null result means the config does not exist and a
                    // whitespace-only result means it is empty; both raise EmptyContentException,
                    // and the catch below rewraps them, as it does SDK errors, into a plain
                    // Exception naming the server address and the original message.
                    if (forUpgrade && Util.isBlank(content)) {
                        if (content == null)
                            throw new EmptyContentException("通过sdk获取nacos配置（" + getConfigRequest.getServerAddress() + "），dataId=" + dataId + "不存在!");
                        if (content.trim().length() == 0)
                            throw new EmptyContentException("通过sdk获取nacos配置（" + getConfigRequest.getServerAddress() + "），dataId=" + dataId + "内容为空!");
                    }
                    // 远端配置为空，此处填空配置，为了后面异常兼容
                    content = StrUtil.emptyToDefault(content, "");
                } catch (Exception e) {
                    throw new Exception("请访问nacos检查是否正常（" + Util.null2String(getConfigRequest.getServerAddress()) + "/nacos），当前获取配置返回的异常信息为“" + e.getMessage() + "”");
                }
                // An empty or absent config outside upgrade mode still writes a zero-byte file, so
                // the existence check in loadFromNacos passes and the cached Properties are empty.
                FileUtil.writeString(content, new File(fullPath), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.writeErrorLog("nacos_error", "dataId=" + dataId + ",group=" + group + ",path=" + path + "获取配置异常，原因：", e);
            // Rethrown after logging, so loadIfNeeded and asyncRefresh see the failure.
            throw e;
        }
        return fullPath;
    }


    /**
     * 从 Nacos 加载配置并写入缓存，同一缓存键的并发请求共用一个加载任务
     *
     * @param group      配置分组信息
     * @param dataId     Nacos 配置项的唯一标识符
     * @param path       本地存储路径
     * @param forUpgrade 是否为升级场景
     * @param now        当前时间戳（毫秒）
     * @return 最新加载的 CachedConfig 对象
     */
    private static CachedConfig loadIfNeeded(String group, String dataId, String path, boolean forUpgrade, long now) throws Exception {
        String cacheKey = buildCacheKey(dataId, path);
        // 构造任务
        FutureTask<CachedConfig> newTask = new FutureTask<>(() ->
                loadFromNacos(group, dataId, path, forUpgrade, now));

        // 普通 concurrentHashMap，存入 existing 如果已存在则用旧的
        FutureTask<CachedConfig> existingTask = loadingTasks.putIfAbsent(cacheKey, newTask);
        // putIfAbsent decides who loads: the first caller for a key registers its task and runs it
        // in its own thread; later callers get the registered task and only wait on it.
        FutureTask<CachedConfig> taskToRun = (existingTask == null) ? newTask : existingTask;

        // 如果我们是执行者，则运行任务；否则等待他人完成
        if (existingTask == null) {
            // run() executes loadFromNacos synchronously; if it throws, the exception is stored in
            // the task and surfaces through get below as an ExecutionException.
            taskToRun.run();
        }

        try {
            // 增加超时
            CachedConfig config = taskToRun.get(60, TimeUnit.SECONDS);
            // Each caller that obtains the result writes it to the cache, so with several waiters
            // the same config is put more than once; cachePut simply overwrites.
            updateCache(cacheKey, config);
            return config;
        } catch (TimeoutException e) {
            throw new RuntimeException("Nacos 拉取超时：" + dataId, e);
        } catch (Exception e) {
            logger.error("loadIfNeeded 执行异常：" + cacheKey, e);
            throw e instanceof Exception ? (Exception) e : new RuntimeException(e);
        } finally {
            // The registration is removed in every outcome so a failed load does not block later
            // attempts for the key.
            loadingTasks.remove(cacheKey);
        }
    }


    /**
     * 从 Nacos 配置中心或本地获取配置项，并将其构建为 CachedConfig 对象
     *
     * @param group      配置项所属分组
     * @param dataId     Nacos 中的 Data ID 标识符
     * @param path       上下文路径，用于构造本地缓存路径
     * @param forUpgrade 是否为升级场景
     * @param refreshTime 刷新配置的时间戳（毫秒）
     * @return 包含实际配置内容和元信息的 CachedConfig 实例
     * @throws Exception 若配置拉取失败或解析失败则抛出异常
     */
    private static CachedConfig loadFromNacos(String group, String dataId, String path, boolean forUpgrade,
                                              long refreshTime) throws Exception {
        // Produces the file through pullAndGetConfigFromNacosOrLocal, checks it exists, then
        // parses it. Reading through a UTF-8 Reader means non-ASCII characters are decoded as
        // UTF-8, whereas Properties.load(InputStream) would assume ISO-8859-1.
        String fullPath = pullAndGetConfigFromNacosOrLocal(group, dataId, path, forUpgrade);
        File file = new File(fullPath);
        if (!file.exists()) {
            throw new FileNotFoundException("配置文件不存在：" + fullPath);
        }

        Properties props = new Properties();
        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            props.load(reader);
        }
        // refreshTime is when the request started, not when the load finished, so a slow fetch
        // counts toward the ten-second window from its start.
        return new CachedConfig(props, group, path, fullPath, refreshTime);
    }



    /**
     * 将dataId拉取到本地路径
     *
     * @param dataId 配置文件的 DataId
     * @param path   本地路径
     */
    public static void pullPropToLocalPath(String dataId, String path) throws Exception {
        // Resolves the owning server through getSingleServerNameByDataId before delegating; the
        // three-argument form performs that lookup again.
        String serverName = getSingleServerNameByDataId(dataId);
        pullPropToLocalPath(dataId, path, serverName);
    }

    /**
     * 将dataId拉取到本地路径
     *
     * @param dataId 配置文件的 DataId
     * @param path   目标本地路径
     */
    public static void pullPropToLocalPath(String dataId, String path, String serverName) throws Exception {
        // Cached entries for this dataId are dropped first because this method overwrites the
        // local copy those entries were parsed from; no preload is started.
        invalidate(dataId, false);
        serverName = getSingleServerNameByDataId(dataId);

        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid(serverName, taskId);
        // With no install row under the last successful task nothing is copied and no error is
        // raised, so callers find no file at path.
        if (ObjectUtils.isEmpty(maps)) {
            return;
        }

        Map<String, Object> serverMap = maps.get(0);
        String installPath = (String) serverMap.get("installPath");
        String ip = (String) serverMap.get("ip");
        String machineId = (String) serverMap.get("machineId");

        // installPath goes through SharedUtility.formatLinuxPath before the config-center suffix
        // is appended, and the result is then converted to the platform separator.
        String configPath = SharedUtility.formatLinuxPath(installPath) + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/" + dataId;
        String replace = configPath.replace("/", File.separator);

        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        // The master monitor copies the file from its own disk; any other machine is reached
        // through its agent at ip.
        if (masterMonitor) {
            // 全路径是否存在
            File copyFile = new File(replace);
            if(!copyFile.exists()) {
                LogUtil.writeLog("nacos", "", replace + "不存在");
                throw new Exception("文件" + replace + "不存在");
            }

            PropUtil.copy(replace ,path);
        } else {
            // 全路径远程是否存在
            if (!RemoteFileUtil.exists(replace, ip)) {
                String msg = "远程文件" + replace + "不存在，ip:" + ip;
                LogUtil.writeLog("nacos", "", msg);
                throw new Exception(msg);
            }
            // Download through HttpClient.postDownLoadSecurity with 30 * 60 * 1000 = 1,800,000 ms
            // (30 minutes) for both timeouts; a false status is an error.
            boolean status = HttpClient.postDownLoadSecurity(ip, replace, path, 30 * 60 * 1000, 30 * 60 * 1000);

            if (!status) {
                String msg = "从代理节点" + ip + "获取文件失败，源文件目录： " + replace + ",目标目录：" + path;
                LogUtil.writeLog("nacos", "", msg);
                throw new Exception(msg);
            }
        }

        File copyFile = new File(path);
        // A missing target is only logged; the method then returns normally.
        if (!copyFile.exists()) {
            LogUtil.writeLog("nacos", "", configPath + "复制失败，目标目录：" + path);
        }
        if (copyFile.exists()) {
            //尝试解密
            String enableConfigEncryption = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "enableConfigEncryption"), "");
            // With enableConfigEncryption set to 1 the whole copied file is passed through
            // NacosSDK.getEncryptContent with its file name and the final flag false, then
            // rewritten in place as UTF-8, so later readers of path see the processed text.
            if ("1".equals(enableConfigEncryption)) {
                String content = FileUtil.readUtf8String(copyFile);
                String name = copyFile.getName();
                String decryptContent = NacosSDK.getEncryptContent(name, content, ServerInstallConfigManager.getInstance().getConfigSecretkey(), false);

                FileUtil.writeUtf8String(decryptContent, copyFile);
            }
        }
    }

    /**
     * 推送配置
     *
     * @param serverName
     * @param filePath
     * @return
     */
    public static boolean pushConfig(String serverName, String filePath){
        try {
            List<UpServerInfo> list = new UpServerInfoManager().getServerInfosByServerName(serverName);
            UpServerInfo serverInfo = list.get(0);
            // Group and dataId both come from the first UpServerInfo row; an empty list or any
            // push error, including a push that exhausted its retries, is logged and gives false.
            return pushConfig(serverInfo.getGroup(), serverInfo.getDataId(), filePath);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("pushConfig方法执行失败，获取服务" + serverName + "的基础信息失败!");
        }
        return false;
    }


    /**
     * 推送配置
     *
     * @param serverInfo
     * @param filePath
     * @return
     */
    public static boolean pushConfig(ServerInfo serverInfo, String filePath){
        if (NacosService.useLocalConfig()) {
            // In local mode the file name serves as the dataId and the file is copied to each
            // install directory of the matching server.
            return pushNew(new File(filePath).getName(), filePath);
        }
        Map<String, Object> nacosMap = MicroServerManager.getInstance().queryMicroByName(serverInfo.getServerName());
        // In remote mode only the group comes from the micro-server base data; the dataId is the
        // file name, so the file must be named exactly like the Nacos config.
        return pushConfig((String)nacosMap.get("group"), new File(filePath).getName(), filePath);
    }

    /**
     * 推送
     *
     * @param group
     * @param configPath
     */
    public static void batchPushConfig(String group, String configPath) {
        //禁用nacos
        if ("1".equals(DISABLE_NACOS)) {
            // Nothing is sent in disable-Nacos mode. FileUtil.loopFiles walks configPath
            // recursively, files with no properties are left out, and each remaining file becomes
            // one entry keyed by its name, so of two same-named files in different subfolders only
            // the one visited later is kept.
            return;
        }

        List<File> fileList = FileUtil.loopFiles(configPath);
        if (CollectionUtils.isEmpty(fileList)) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        BatchUpdateConfigRequest batchUpdateConfigRequest = new BatchUpdateConfigRequest();
        getBaseRequest(batchUpdateConfigRequest);
        for (File file : fileList) {
            Properties properties = PropUtil.getProperties(file);
            if (properties.isEmpty()) {
                continue;
            }
            // 使用utf-8读取
            String utf8String = FileUtil.readUtf8String(file);
            map.put(file.getName(), utf8String);
        }
        batchUpdateConfigRequest.setDataIdConfigStrMap(map);
        try {
            // All files go in one SDK call; a failure is logged and raised as a RuntimeException
            // without retry.
            NacosSDK.batchUpdateConfig(batchUpdateConfigRequest);
        } catch (Exception e) {
            LogUtil.writeErrorLog("nacos_push", "远程配置中心推送失败，原因：", e);
            throw new RuntimeException("nacos failed SDK 调用异常");
        }
    }

    /**
     * Returns false only when the file is missing. In disable-Nacos mode the file is copied into
     * nacosPath, overwriting any earlier copy. A file with no properties counts as success without
     * any push, so an existing remote config is not cleared by an empty file.
     */
    public static boolean pushConfig(String group, String dataId, String filePath) {
        Path path = Paths.get(filePath);
        if (!Files.exists(path)){
            return false;
        }

        //禁用nacos 直接写文件
        if ("1".equals(DISABLE_NACOS)){
            FileUtil.copy(filePath, nacosPath, true);
            return true;
        }


        Properties properties = PropUtil.getProperties(path.toFile());
        // 配置内容为空，跳过推送
        if (properties.isEmpty()) {
            return true;
        }
        // 使用utf-8读取
        String utf8String = FileUtil.readUtf8String(path.toString());
        UpdateConfigRequest updateConfigRequest = new UpdateConfigRequest();
        getBaseRequest(updateConfigRequest);
        updateConfigRequest.setDataId(dataId);
        updateConfigRequest.setConfigInfoStr(utf8String);
        try {
            // 休眠，为了服务能感知到
            Thread.sleep(200);
            NacosSDK.updateConfig(updateConfigRequest);
        } catch (Exception e) {
            LogUtil.writeErrorLog("nacos_push", "远程配置中心推送失败，原因：", e);
            LogUtil.writeLog("nacos_push", "", "远程配置中心推送失败，开始进行重试...");
            // 重试
            int i =1;
            // Up to four retries after the first attempt, sleeping i seconds before retry i: 1, 2,
            // 3 and 4 s, about 10 s in total; the first success returns true.
            for (;i < 5; i++){
                LogUtil.writeLog("nacos_push", "", "第" + i + "次重试...");
                try {
                    // 根据次数休眠
                    Thread.sleep(i*1000);
                    NacosSDK.updateConfig(updateConfigRequest);
                    return true;
                } catch (Exception ex){
                    LogUtil.writeErrorLog("nacos_push", "第" + i + "次重试结果异常，原因：", ex);
                }
            }


            LogUtil.writeLog("nacos_push", "", dataId + ": 推送失败");
            // After five failed attempts the push raises a RuntimeException naming the server
            // address instead of returning false.
            throw new RuntimeException(updateConfigRequest.getServerAddress() + " nacos failed SDK 调用异常");
        }
        return true;
    }

    /**
     * 推送配置文件到指定机器的目标目录
     * @param machineId
     * @param filePath
     * @param targetPath
     * @return
     */
    public static boolean pushLocalConfig(String machineId, String filePath, String targetPath) {
        // Delegated to NacosSDK.pushLocalConfig with the machine id, the file and the target
        // directory.
        return NacosSDK.pushLocalConfig(machineId, filePath, targetPath);
    }

    /**
     * memo-server 升级
     * @param configPath
     * @return
     */
    public static boolean addMemoUpgrade(String configPath) {
        // Runs a full upgrade with empty file and server filters. When upgradeCloseStatus is 1 the
        // follow-up CheckNacosPropertiesUtils.nacosSynUpgrade step is skipped and success is
        // reported; otherwise that step decides the result. A failed upgrade prints a message and
        // gives false.
        boolean upgrade = upgrade(configPath, "", "");
        if (upgrade) {
            String upgradeCloseStatus = SystemSetting.getProperty("upgradeCloseStatus");
            if ("1".equals(upgradeCloseStatus)) {
                return true;
            } else {
                return CheckNacosPropertiesUtils.nacosSynUpgrade(configPath, true, true);
            }
        }
        System.out.println("upgrad同步失败");
        return false;
    }



    public static JSONObject upgradeE10Config(String configPath, boolean autoPush) {
        // Status 1 means the upgrade succeeded; the synchronisation that follows only prints its
        // result, so the returned JSON reflects the upgrade alone.
        JSONObject upgradeConfigRes = upgrade(configPath, "", "", autoPush);
        if (upgradeConfigRes.getIntValue("status") == 1) {
            String upgradeCloseStatus = SystemSetting.getProperty("upgradeCloseStatus");
            if (!"1".equals(upgradeCloseStatus)) {
                boolean res = CheckNacosPropertiesUtils.nacosSynUpgrade(configPath, true, true);
                System.out.println("upgrad同步:" + res);
            } else {
                System.out.println("upgrad同步失败");
            }
        }
        return upgradeConfigRes;
    }

    public static JSONObject upgrade(String configPath, String fileName, String serverName, boolean autoPush) {
        JSONObject resJson = new JSONObject();
        // Wraps the boolean outcome as {"status": 1} or {"status": 0} for JSON callers.
        boolean res = upgrade(configPath, fileName, serverName);
        if (res) {
            resJson.put("status", 1);
        } else {
            resJson.put("status", 0);
        }
        return resJson;
    }

    /**
     * 更新
     *
     * @param configPath
     * @param fileName
     * @return
     */
    public static boolean upgrade(String configPath, String fileName, String serverName) {
        NacosService nacosService = new NacosService();

        // 记录配置推送的历史，无论成功失败
        try {
            // History is recorded before the upgrade runs, and a failure to record it is logged
            // without stopping the upgrade.
            nacosService.saveInstallConfigHistory();
            nacosService.saveUpgradeConfigHistory();
        } catch (Exception e) {
            LogUtil.writeErrorLog("configPushHistory", "保存历史推送记录异常，原因：", e);
        }


        try {
            // Local mode rewrites the install-directory properties and then calls
            // updateBackServerApplication; remote mode goes through upgradeNacosProp. An exception
            // in either returns false.
            if (NacosService.useLocalConfig()) {
                nacosService.upgradeLocalProp(configPath, fileName, serverName);
                nacosService.updateBackServerApplication();
            } else {
                nacosService.upgradeNacosProp(configPath, fileName);
            }
        } catch (Exception e) {
            LogUtil.writeErrorLog("升级配置发生异常，configPath=" + configPath + ",原因：", e);
            return false;
        }

        if (!NacosService.useLocalConfig()) {
            // upgradeRemoteProp runs only after a successful remote upgrade and its failure is
            // only logged, so the method still returns true.
            try {
                nacosService.upgradeRemoteProp(configPath, fileName);
            } catch (Exception e) {
                logger.error("新型配置规范处理失败，原因："+e);
            }
        }

        return true;
    }

    /**
     * 回滚
     *
     * @param configPath
     * @param fileName
     * @return
     */
    public static boolean revert(String configPath, String fileName) {
        NacosService nacosService = new NacosService();

        try {
            // Only the Nacos-side revert is attempted; an exception is logged and reported as
            // false.
            nacosService.revertNacosProp(configPath, fileName);
        } catch (Exception e) {
            LogUtil.writeErrorLog("nacos", e);
            return false;
        }

        return true;
    }


    /**
     * 校验指定configPath ， 上传nacos
     *
     * @param dataId
     * @param target
     * @return 是否上传成功
     */
    public static boolean push(String dataId, String target) {
        // Local mode copies target into the config-center folder of every install row recorded for
        // the server under the last successful task, stopping at the first machine that fails;
        // with no rows the loop does nothing and true is returned.
        if (NacosService.useLocalConfig()) {
            String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            String serverName = getSingleServerNameByDataId(dataId);
            List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid(serverName, taskId);
            for (Map<String, Object> map : maps) {
                String machineId = (String) map.get("machineId");
                String installPath = (String) map.get("installPath");
                String propPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
                String replace = propPath.replace("/", File.separator);
                boolean b = NacosUtil.pushLocalConfig(machineId, target, replace);
                if (!b) {
                    return false;
                }
            }
        } else {
            //若nacos.push=0 不推送配置文件(默认推送)
            String push = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "nacos.push");
            // Setting nacos.push to 0 in the install config turns remote pushing into a logged
            // no-op that reports success; any other value, or none, pushes to DEFAULT_GROUP.
            if(StringUtils.isNotBlank(push) && "0".equals(push)){
                LogUtil.writeLog("nacos_push", "", "nacos.push=0,不需要推送文件");
                return true;
            }
            boolean result = NacosUtil.pushConfig("DEFAULT_GROUP", dataId, target);
            if (!result) {
                return false;
            }
        }
        return true;
    }

    /**
     * 校验指定configPath ， 上传nacos
     *
     * @param dataId
     * @param target
     * @return 是否上传成功
     */
    public static boolean pushNew(String dataId, String target) {

        // Same two branches as push: local mode copies to each install row's config-center folder,
        // remote mode pushes to DEFAULT_GROUP unless nacos.push is 0.
        if (NacosService.useLocalConfig()) {
            String serverName = getSingleServerNameByDataId(dataId);
            String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid(serverName, taskId);
            for (Map<String, Object> serverMap : maps) {
                String machineId = (String) serverMap.get("machineId");
                String installPath = (String) serverMap.get("installPath");
                String propPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
                String replace = propPath.replace("/", File.separator);
                boolean b = pushLocalConfig(machineId, target, replace);
                if (!b) {
                    return false;
                }
            }
        } else {
            //若nacos.push=0 不推送配置文件(默认推送)
            String push = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "nacos.push");
            if(StringUtils.isNotBlank(push) && "0".equals(push)){
                LogUtil.writeLog("nacos_push", "", "nacos.push=0,不需要推送文件");
                return true;
            }

            boolean result = pushConfig("DEFAULT_GROUP", dataId, target);
            if (!result) {
                return false;
            }
        }
        return true;
    }

    /**
     * 校验指定configPath ， 上传nacos
     *
     * @param dataId
     * @param target
     * @return 是否上传成功
     */
    public static boolean pushNewBytid(String dataId, String target, String taskId) {
        // Variant of pushNew that uses the given taskId, rather than the last successful one, both
        // to choose local or remote mode and to resolve the server and its install rows.
        if (NacosService.useLocalConfig(taskId)) {
            String serverName = getSingleServerNameByDataIdAndTid(dataId, taskId);
            List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid(serverName, taskId);
            for (Map<String, Object> serverMap : maps) {
                String machineId = (String) serverMap.get("machineId");
                String installPath = (String) serverMap.get("installPath");
                String propPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
                String replace = propPath.replace("/", File.separator);
                boolean b = pushLocalConfig(machineId, target, replace);
                if (!b) {
                    return false;
                }
            }
        } else {
            //若nacos.push=0 不推送配置文件(默认推送)
            String push = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "nacos.push");
            if (StringUtils.isNotBlank(push) && "0".equals(push)) {
                LogUtil.writeLog("nacos_push", "", "nacos.push=0,不需要推送文件");
                return true;
            }

            boolean result = pushConfig("DEFAULT_GROUP", dataId, target);
            if (!result) {
                return false;
            }
        }
        return true;
    }


    public static boolean isAuthEnabled() {
        // Authentication counts as enabled whenever a non-blank username is configured; the
        // password is not checked.
        String username = getNacosUsernameFromParam();
        return !StrUtil.isBlank(username);
    }

    public static Map<String, String> getAuthParams() {
        // Returns the configured username and the decoded password, each an empty string when
        // unset.
        String username = getNacosUsernameFromParam();
        String password = getNacosPasswordFromParam();
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        return params;
    }


    private static void getBaseRequest(BaseConfigRequest baseConfigRequest) {
        // Fills an SDK request from the monitor's parameter file. The address comes from
        // queryConfigCenter, which is empty in local mode and throws when no nacos around-server
        // row exists.
        String nameSpace = getNacosNamespaceFromParam();
        String username = getNacosUsernameFromParam(); // 获取用户名
        String password = getNacosPasswordFromParam(); // 获取密码
        String address = NacosUtil.queryConfigCenter("nacos");
        String secretkey = ServerInstallConfigManager.getInstance().getConfigSecretkey();



        // 获取秘钥模式
        String mode = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "mode"), "");
        // Only modes 1 and 2 are mapped here; any other value, and an empty one, leaves the
        // request's secret mode as it was. getSecretContentRequest also maps mode 3.
        if (StrUtil.isNotEmpty(mode)) {
            if (mode.equals("1")) {
                baseConfigRequest.setSecretMode(ConfigCenterSecretModeEnum.MODE1);
            } else if (mode.equals("2")) {
                baseConfigRequest.setSecretMode(ConfigCenterSecretModeEnum.MODE2);
            }
        }

        // 按或不按都需要设置nameSpace
        baseConfigRequest.setNamespace(nameSpace);

        // 设置用户名和密码
        baseConfigRequest.setUsername(username);
        baseConfigRequest.setPassword(password);

        baseConfigRequest.setServerAddress(address);
        baseConfigRequest.setSecretKey(secretkey);
    }


    /**
     * 获取nacos配置的命名空间
     *
     * @return
     */
    private static String getNacosNamespaceFromParam() {
        // An unset nameSpace yields the empty string, which is then sent as the namespace and as
        // the tenant query value.
        return StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "nameSpace"), "");
    }

    /**
     * 获取nacos配置的用户名
     *
     * @return
     */
    private static String getNacosUsernameFromParam() {
        return StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "username"), "");
    }

    /**
     * 获取nacos配置的密码
     *
     * @return
     */
    private static String getNacosPasswordFromParam() {
        String rawPassword = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "password"), "");
        // The stored password goes through NacosLocalPasswordCodec.decodeForRead before use.
        return NacosLocalPasswordCodec.decodeForRead(rawPassword);
    }


    public static void getSecretContentRequest(SecretContentRequest baseConfigRequest) {
        // 获取秘钥模式
        String mode = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "mode"), "");
        // Sets the secret key on every call and the mode only for 1, 2 or 3; unlike getBaseRequest
        // it does not set address, namespace or credentials.
        String secretkey = ServerInstallConfigManager.getInstance().getConfigSecretkey();

        baseConfigRequest.setSecretKey(secretkey); // 设置秘钥
        if (StrUtil.isNotEmpty(mode)) {
            if (mode.equals("1")) {
                baseConfigRequest.setSecretMode(ConfigCenterSecretModeEnum.MODE1);
            } else if (mode.equals("2")) {
                baseConfigRequest.setSecretMode(ConfigCenterSecretModeEnum.MODE2);
            } else if (mode.equals("3")) {
                baseConfigRequest.setSecretMode(ConfigCenterSecretModeEnum.MODE3);
            }
        }
    }

    /**
     * 获取配置中心的地址
     *
     * @return
     */
    public static String getNacosAddr() {
        List<Map<String, Object>> maps = AroundServerManager.getInstance().queryByType("nacos");
        if (ObjectUtils.isEmpty(maps)) {
            LogUtil.writeLog("没有查到nacos的访问地址");
            return "";
        }
        String ip = (String) maps.get(0).get("ip");
        String port = (String) maps.get(0).get("port");
        if (ip.startsWith("http")) {
            return ip + ":" + port;
        }
        return "http://" + ip + ":" + port;
    }

    /**
     * 替换文件中包含的某个value值
     *
     * @param sourceFilePath 原始文件路径
     * @param sourceValue    需要替换的值
     * @param targetValue    替换后的值
     * @param targetFilePath 生成的目标文件路径
     * @return
     */
    public static boolean updataConfigByValue(String sourceFilePath, String sourceValue, String targetValue, String targetFilePath) {
        // A blank sourceValue or a missing source file gives false. Only properties whose value
        // contains sourceValue are collected, with every occurrence replaced: sourceValue old and
        // targetValue new turn x-old-old into x-new-new.
        if (StringUtils.isBlank(sourceValue)) {
            return false;
        }
        try {
            File file = new File(sourceFilePath);
            if (!file.exists()) {
                LogUtil.writeLog("nacos", "", "【updataConfigByValue】 sourceFile=" + sourceFilePath + "不存在");
                return false;
            }
            Properties properties = PropUtil.getProperties(file);
            Map<String, Object> propMap = new HashMap<>();
            properties.forEach((k, v) -> {
                String propKey = (String) k;
                String value = (String) v;
                if (value.contains(sourceValue)) {
                    String newValue = value.replace(sourceValue, targetValue);
                    propMap.put(propKey, newValue);
                }
            });
            //映射为空，配置未更新，不需要生成目标文件
            if (ObjectUtils.isEmpty(propMap)) {
                return true;
            }
            // The source is copied first so unchanged keys and layout carry over, then only the
            // changed keys are written into the copy through PropUtil.putSafeObjectProperties.
            FileUtil.copy(sourceFilePath, targetFilePath, true); //复制 原始文件到目标地址
            boolean b = PropUtil.putSafeObjectProperties(targetFilePath, propMap);
            return b;
        } catch (Exception e) {
            // Errors are logged and reported as false.
            LogUtil.writeErrorLog("nacos", "【updataConfigByValue】 修改配置发生异常，原有：", e);
        }
        return false;
    }

    /**
     * 批量修改配置，对于配置文件中的value为sourceValue修改为targetValue
     *
     * @param sourceValue
     * @param targetValue
     * @return
     */
    public static boolean updateConfigBatch(String sourceValue, String targetValue) {


        // 1、初始化配置，目录
        String taskId = UUID.randomUUID().toString();
        // A fresh UUID names the working folder, so each batch keeps its own source (originals)
        // and target (edited) copies under NACOS_FILE_PATH; pushConfigByTid and revertConfigByTid
        // later reuse them by that id, which appears in this log line.
        LogUtil.writeLog("nacos", "","【updateConfigBatch】开始批量修改配置，sourceValue=" + sourceValue + ",targetValue=" + targetValue + ",taskId="+taskId);

        // 2、清理源文件目录
        String source = InstallConstant.NACOS_FILE_PATH + taskId + File.separator  + "source";
        File sourceDir = new File(source);
        if (sourceDir.exists()) {
            LogUtil.writeLog("nacos", "", "【updateConfigBatch】清理之前的source");
            FileUtil.del(sourceDir);
            LogUtil.writeLog("nacos", "", "【updateConfigBatch】source清理完成");
        }

        // 2、获取源文件
        LogUtil.writeLog("nacos", "", "【updateConfigBatch】获取所有的配置文件，path=" + source);
        // getAllConfig fills source with one file per known dataId; a false result ends the batch
        // before anything is edited.
        boolean allConfig = NacosUtil.getAllConfig(source);
        LogUtil.writeLog("nacos", "", "【updateConfigBatch】获取所有的配置文件，结果：" + allConfig);
        if (!allConfig) {
            return false;
        }

        // 3、修改目录，清理
        String target = InstallConstant.NACOS_FILE_PATH + taskId + File.separator +"target";
        File targetDir = new File(target);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        } else {
            FileUtil.del(target);
            targetDir.mkdirs();
        }

        // 4、修改文件
        File file = new File(source);
        if (!file.exists()) {
            LogUtil.writeLog("nacos", "", "【updateConfigBatch】 source=" + source + "目录不存在");
            return false;
        }
        File[] files = file.listFiles();
        if (ObjectUtils.isEmpty(files)) {
            LogUtil.writeLog("nacos", "", "【updateConfigBatch】 source=" + source + "下边没有文件");
            return false;
        }
        for (File sourceFile : files) {
            // Each file is compared and rewritten into target under its own name; the first
            // failing file stops the batch before any push.
            boolean b = updataConfigByValue(sourceFile.getAbsolutePath(), sourceValue, targetValue, target + File.separator + sourceFile.getName());
            if (!b) {
                return false;
            }
        }

        // 5、推送文件
        LogUtil.writeLog("nacos", "", "【updateConfigBatch】 source=" + source + ",target=" + target + ",开始推送配置...");
        // Only files in target, the configs that changed, are pushed; source keeps the originals
        // for revertConfigByTid.
        boolean b = pushConfigs(source, target);
        LogUtil.writeLog("nacos", "", "【updateConfigBatch】 推送结果：" + b);
        LogUtil.writeLog("nacos", "", "【updateConfigBatch】批量修改配置完成,taskId="+taskId);
        return b;
    }

    public static boolean pushConfigByTid(String taskId) {
        // Re-pushes the edited files of an earlier batch identified by its task-id folder.
        String source = InstallConstant.NACOS_FILE_PATH + taskId + File.separator  + "source";
        String target = InstallConstant.NACOS_FILE_PATH + taskId + File.separator  + "target";
        return pushConfigs(source, target);
    }

    private static boolean pushConfigs(String sourcePath, String targetPath) {
        // The first argument only goes into the push records; the second names the folder whose
        // files are pushed.
        if (NacosService.useLocalConfig()) {
            return pushConfigsByLocal(sourcePath, targetPath);
        } else {
            return pushConfigsByNacos(sourcePath, targetPath);
        }
    }

    private static boolean pushConfigsByNacos(String sourcePath, String targetPath) {

        // A missing or empty folder counts as success. Each file is pushed to DEFAULT_GROUP under
        // its own name; a false result marks the batch failed while later files are still pushed,
        // whereas a push that exhausts its retries throws and ends the loop.
        File file = new File(targetPath);
        if (!file.exists()) {
            LogUtil.writeLog("nacos_push","", "【pushConfigs】 targetPath="+targetPath + "不存在,无需处理");
            return true;
        }
        File[] targetFiles = file.listFiles();
        if (ObjectUtils.isEmpty(targetFiles)) {
            LogUtil.writeLog("nacos_push","", "【pushConfigs】 targetPath="+targetPath + "下边没有文件，无需处理");
            return true;
        }

        NacosService nacosService = new NacosService();
        boolean finalResult = true;
        for (File targetFile : targetFiles) {
            LogUtil.writeLog("nacos_push","", "【pushConfigs】 开始推送文件 " + targetFile.getName());
            boolean b = pushConfig("DEFAULT_GROUP", targetFile.getName(), targetFile.getAbsolutePath());
            if (!b) {
                LogUtil.writeLog("nacos_push","", "【pushConfigs】 文件 "+ targetFile.getName() + "推送失败");
                finalResult = false;
            }
            // A push record of type 2 is saved for every attempted file, successful or not.
            nacosService.saveConfigPush(sourcePath, targetFile.getAbsolutePath(), 2);
            LogUtil.writeLog("nacos_push","", "【pushConfigs】 文件 "+ targetFile.getName() + "推送完成，结果：" + b);
        }
        return finalResult;
    }


    /**
     * 获取本地所有配置
     *
     * @param path
     */
    public static boolean getAllConfig(String path) {
        // Materialises every dataId known to the current mode into path. A file missing afterwards
        // stops the walk with false; an exception for one dataId is logged and the walk continues,
        // and a zero-byte file is accepted because only existence is checked here.
        List<String> dataIds = getAllDataIds();
        if (ObjectUtils.isEmpty(dataIds)) {
            LogUtil.writeLog("nacos", "", "【getAllConfig】 获取所有dataId失败，获取的为空");
            return false;
        }
        for (String dataId : dataIds) {
            try{
                getPropFile(dataId, path);
                File file = new File(path + File.separator + dataId);
                if (!file.exists()) {
                    LogUtil.writeLog("nacos", "", "【getAllConfig】 获取文件失败，dataId="+dataId);
                    return false;
                }
            } catch (Exception e) {
                LogUtil.writeErrorLog("nacos", "【getAllConfig】 获取文件异常，dataId="+dataId+",原因：", e);
            }
        }
        return true;
    }


    /**
     * Copies edited files into the config-center folder of each install row from
     * ServerMachineManager.getAllSuccess. A missing or empty folder is success, but having no such
     * rows is failure.
     */
    public static boolean pushConfigsByLocal(String sourcePath, String targetPath) {
        File targetFile = new File(targetPath);
        if (!targetFile.exists()) {
            LogUtil.writeLog("nacos", "", targetPath + "不存在，无需处理");
            return true;
        }
        String[] targetList = targetFile.list();
        if (ObjectUtils.isEmpty(targetList)) {
            LogUtil.writeLog("nacos", "", targetPath + "下没有文件，无需处理");
            return true;
        }
        List<Map<String, Object>> allSuccess = ServerMachineManager.getInstance().getAllSuccess();
        if (ObjectUtils.isEmpty(allSuccess)) {
            return false;
        }

        // 文件加密
        String enableConfigEncryption = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "enableConfigEncryption"), "");
        // With enableConfigEncryption set to 1, each file in targetPath is rewritten in place
        // through NacosSDK.getEncryptContent with the final flag true, the opposite flag from the
        // pull path, before any copy is made.
        if ("1".equals(enableConfigEncryption)) {
            for (File listFile : targetFile.listFiles()) {
                String content = FileUtil.readUtf8String(listFile);
                String name = listFile.getName();
                String decryptContent = NacosSDK.getEncryptContent(name, content, ServerInstallConfigManager.getInstance().getConfigSecretkey(), true);

                FileUtil.writeUtf8String(decryptContent, listFile);
            }
        }
        // 是否推送成功
        boolean finalSuccess = true;
        NacosService nacosService = new NacosService();

        Set<String> dataSet = new HashSet<>();
        for (Map<String, Object> success : allSuccess) {
            String serverName = (String) success.get("server_name");
            String installPath = (String) success.get("install_path");
            String machineId = (String) success.get("machine_id");

            String configCenter = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center";

            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if(masterMonitor) {
                File file = new File(configCenter);
                if (!file.exists()) {
                    LogUtil.writeLog("nacos", "", configCenter + "路径不存在,无需处理配置");
                    continue;
                }
                String[] list = file.list();
                if (ObjectUtils.isEmpty(list)) {
                    LogUtil.writeLog("nacos", "", configCenter + "下边没有文件");
                    continue;
                }
                // Only files already present in a server's folder are replaced, so a config is
                // never added to a server that did not have it; a file shared by several servers
                // is copied once per server.
                for (String s : list) {
                    String source = targetPath + File.separator + s;
                    File sourceFile = new File(source);
                    if (sourceFile.exists()) {
                        String target = configCenter + File.separator + s; // 直接覆盖
                        LogUtil.writeLog("nacos_push", "", "【pushConfigs】 开始推送文件 " + s + ",machine_id=" + machineId + ",serverName=" + serverName + ",target=" + target);
                        boolean b = weaver.monitor.rule.common.util.FileUtil.copyFileUsingFileChannels(source, target);
                        if (!b) {
                            finalSuccess = false;
                        }

                        nacosService.saveConfigPush(sourcePath, source, 2);
                        LogUtil.writeLog("nacos_push", "", "【pushConfigs】 文件 " + s + "推送完成，结果：" + b);
                    }
                }
            } else {
                // 远程推送文件
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                if(ObjectUtils.isEmpty(machineInfoById)) {
                    LogUtil.writeLog("nacos", "", machineId + "服务器信息未查到");
                    continue;
                }
                boolean exists = RemoteFileUtil.exists(configCenter, machineInfoById.getIp());
                if (!exists) {
                    LogUtil.writeLog("nacos", "", configCenter + "路径不存在,无需处理配置");
                    continue;
                }
                List<String> strings = RemoteFileUtil.fileList(configCenter, machineId);
                if (ObjectUtils.isEmpty(strings)) {
                    LogUtil.writeLog("nacos", "", configCenter + "下边没有文件");
                    continue;
                }
                for (String s: strings) {
                    String source = targetPath + File.separator + s;
                    File sourceFile = new File(source);
                    if (!sourceFile.exists()) {
                        continue;
                    }
                    String target = configCenter + File.separator + s; // 直接覆盖
                    LogUtil.writeLog("nacos_push", "", "【pushConfigs】 开始推送文件 " + s + ",machine_id=" + machineId + ",serverName=" + serverName + ",target=" + target);

                    List<String> sendFiles = new ArrayList<>();
                    sendFiles.add(source);
                    // The upload result string is only logged, so among the copies only a failed
                    // local copy sets finalSuccess to false.
                    String result = HttpClient.postUpdateSecurity(machineInfoById.getIp(), false, configCenter, sendFiles);
                    nacosService.saveConfigPush(sourcePath, source, 2);
                    LogUtil.writeLog("nacos_push", "", "【pushConfigs】 文件 " + s + "推送完成，结果：" + result);
                }
            }
        }

        return finalSuccess;
    }

    private static List<String> getAllDataIds() {

        // Local mode lists file names in install folders; remote mode queries the Nacos database,
        // embedded Derby or external.
        if (NacosService.useLocalConfig()) {
            return getDataIdsByLocal();
        } else {
            return getDataIdsByNacos();
        }
    }

    private static List<String> getDataIdsByLocal() {
        // Collects the union of file names in every install row's config-center folder,
        // deduplicated through a HashSet, so the order is unspecified. null, not an empty list, is
        // returned when getAllSuccess yields no rows.
        List<Map<String, Object>> allSuccess = ServerMachineManager.getInstance().getAllSuccess();
        if (ObjectUtils.isEmpty(allSuccess)) {
            return null;
        }

        Set<String> dataSet = new HashSet<>();
        for (Map<String, Object> success : allSuccess) {
            String serverName = (String) success.get("server_name");
            String installPath = (String) success.get("install_path");
            String machineId = (String) success.get("machine_id");

            String configCenter = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center";

            // Folders on the master monitor are listed directly; on other machines the folder is
            // checked at the machine's ip and listed through RemoteFileUtil.
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if (masterMonitor) {
                File file = new File(configCenter);
                if (!file.exists()) {
                    LogUtil.writeLog("nacos", "", configCenter + "路径不存在,无需处理配置");
                    continue;
                }
                String[] list = file.list();
                if (ObjectUtils.isEmpty(list)) {
                    LogUtil.writeLog("nacos", "", configCenter + "下边没有文件");
                    continue;
                }
                dataSet.addAll(Arrays.asList(list));
            } else {
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                if(ObjectUtils.isEmpty(machineInfoById)) {
                    LogUtil.writeLog("nacos", "", machineId + "服务器信息未查到");
                    continue;
                }
                boolean exists = RemoteFileUtil.exists(configCenter, machineInfoById.getIp());
                if (!exists) {
                    LogUtil.writeLog("nacos", "", configCenter + "路径不存在,无需处理配置");
                    continue;
                }
                List<String> strings = RemoteFileUtil.fileList(configCenter, machineId);
                if (ObjectUtils.isEmpty(strings)) {
                    LogUtil.writeLog("nacos", "", configCenter + "下边没有文件");
                    continue;
                }
                dataSet.addAll(strings);
            }
        }
        return new ArrayList<>(dataSet);
    }

    private static List<String> getDataIdsByNacos() {
        // isDerby reads the nacos install's application.properties; an empty datasource platform
        // means the embedded database.
        if (isDerby()) {
            return getDataIdsByInnerDb();
        } else {
            return getDataIdsByOutDb();
        }
    }

    private static List<String> getDataIdsByInnerDb() {
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByServerNameAndTid("nacos", successTaskId);

        if (ObjectUtils.isEmpty(mapList)) {
            LogUtil.writeLog("nacos", "", "【getAllConfig】 没有查询到nacos的安装信息");
            return null;
        }

        String machineId = (String) mapList.get(0).get("machineId");
        String installPath = (String) mapList.get(0).get("installPath");
        // The embedded Derby database sits in data/derby-data under the nacos install path;
        // create=true makes Derby create an empty database there when none exists, which then
        // yields no rows.
        String dbUrl = "jdbc:derby:" + installPath + "/data/derby-data;create=true";

        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        String sql = "select distinct  data_id from config_info";
        List<String> dataIds = new ArrayList<>();
        // On the master monitor the query runs locally; connection or query failures are logged
        // and give whatever ids were read so far, possibly none.
        if (masterMonitor) {
            try (Connection connection = JdbcUtil.getConnectionByUrl(0, dbUrl)) {
                if (connection == null) {
                    return dataIds;
                }
                ResultSet resultSet = JdbcUtil.excuteQuery(connection, sql);
                if (resultSet == null) {
                    LogUtil.writeLog("nacos","", "查询到的nacos的dataId数据为null" );
                    return dataIds;
                }

                while (resultSet.next()) {
                    dataIds.add(resultSet.getString("data_id"));
                }
            } catch (Exception e) {
                LogUtil.writeErrorLog("执行查询dataIds的sql异常，原因：", e);
            }
            return dataIds;
        } else {
            // Elsewhere the URL and SQL go to the robot service on the nacos machine with 2 * 60 *
            // 1000 = 120,000 ms timeouts, and the ids are taken from the data list of its JSON
            // reply; a blank reply, a null object or a data field that is not a list gives an
            // empty list.
            int overTime = 2*60*1000;
            // 封装参数
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("dbUrl", dbUrl);
            paramMap.put("sql", sql);
            paramMap.put("overTime", overTime);

            MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String response = HttpClient.doPostSecurityByIp("getDataIdsByInnerDb", "e-monitor-robot-server" , targetMachine.getIp(), paramMap,overTime, overTime);
            LogUtil.writeLog("执行结果：" + response);
            if (StringUtils.isBlank(response)) {
                return dataIds;
            }

            JSONObject jsonObject = JSON.parseObject(response);
            if (jsonObject == null) {
                return dataIds;
            }
            Object data = jsonObject.get("data");
            if (data instanceof List) {
                 return (List<String>) data;
            }
            return dataIds;

        }
    }

    private static List<String> getDataIdsByOutDb() {

        List<String> dataIds = new ArrayList<>();
        // try-with-resources closes the connection from getNacosConn; a null connection, a null
        // result set or an exception gives an empty or partial list rather than null.
        try (Connection connection = getNacosConn()){
            if (connection == null) {
                LogUtil.writeLog("nacos","", "获取到的nacos数据库连接为null");
                return dataIds;
            }
            String sql = "select distinct  data_id from config_info";

            ResultSet resultSet = JdbcUtil.excuteQuery(connection, sql);
            if (resultSet == null) {
                LogUtil.writeLog("nacos","", "查询到的nacos的dataId数据为null" );
                return dataIds;
            }

            while (resultSet.next()) {
                dataIds.add(resultSet.getString("data_id"));
            }
        } catch (Exception e) {
            LogUtil.writeErrorLog("nacos","查询nacos的dataId发生异常，原因：", e);
        }
        return dataIds;
    }

    /**
     * Reads the datasource settings from conf/application.properties of the nacos install recorded
     * under the last successful task, locally on the master monitor or through RemoteFileUtil
     * elsewhere, and opens a JDBC connection the caller must close. Returns null when the install
     * row, the file or any of the four settings is missing.
     */
    public static Connection getNacosConn() {
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByServerNameAndTid("nacos", successTaskId);

        if (ObjectUtils.isEmpty(mapList)) {
            LogUtil.writeLog("nacos", "", "【getAllConfig】 没有查询到nacos的安装信息");
            return null;
        }

        String machineId = (String) mapList.get(0).get("machineId");
        String ip = (String) mapList.get(0).get("ip");
        String installPath = (String) mapList.get(0).get("installPath");
        String nacosConfig =  installPath + File.separator + "conf" + File.separator + "application.properties";


        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);

        String dbType = "";
        String dbUrl = "";
        String dbUser = "";
        String dbPassword = "";
        if (masterMonitor) {
            File nacosFile = new File(nacosConfig);
            if (!nacosFile.exists()) {
                return null;
            }
            Properties properties = PropUtil.getProperties(nacosFile);
            dbType = properties.getProperty("spring.datasource.platform");
            dbUrl = properties.getProperty("db.url.0");
            // User and password fall back from db.user and db.password to the indexed db.user.0
            // and db.password.0 forms; the URL is read from db.url.0 alone.
            dbUser = properties.getProperty("db.user");
            if (StringUtils.isEmpty(dbUser)) {
                dbUser = properties.getProperty("db.user.0");
            }
            dbPassword = properties.getProperty("db.password");
            if (StringUtils.isEmpty(dbPassword)) {
                dbPassword = properties.getProperty("db.password.0");
            }
        } else {
            boolean exists = RemoteFileUtil.exists(nacosConfig, ip);
            if (!exists) {
                return null;
            }
            JSONObject propAll = RemoteFileUtil.getPropAll(nacosConfig, ip);
            dbType = (String) propAll.get("spring.datasource.platform");
            dbUrl = (String) propAll.get("db.url.0");
            dbUser = (String) propAll.get("db.user");
            if (StringUtils.isEmpty(dbUser)) {
                dbUser = (String) propAll.get("db.user.0");
            }
            dbPassword = (String) propAll.get("db.password");
            if (StringUtils.isEmpty(dbPassword)) {
                dbPassword = (String) propAll.get("db.password.0");
            }
        }
        // The password is masked in the log line; the other three settings are logged as read.
        LogUtil.writeLog("nacos", "", "获取到的nacos数据库信息为dbType=" + dbType + ",dburl=" + dbUrl + ",dbUser=" + dbUser + ",dbPasswod=" + (StringUtils.isEmpty(dbPassword) ? "" : "******"));
        if (StringUtils.isAnyBlank(dbType, dbUrl, dbUser, dbPassword)) {
            LogUtil.writeLog("nacos", "", "获取到的nacos数据库信息有误");
            return null;
        }

        // The driver class is chosen by DBTypeEnum from the lower-cased platform name.
        String dbDriver = DBTypeEnum.getDriver(dbType.toLowerCase());
        Connection connection = JdbcUtil.getConnection(dbDriver, dbUser, dbPassword, dbUrl);
        return connection;
    }

    public static boolean revertConfigByTid(String taskId) {
        // Swaps the roles of the batch folders: source, the originals, is pushed while target is
        // passed as the record source, restoring the configs as they were before that batch.
        String source = InstallConstant.NACOS_FILE_PATH + taskId + File.separator  + "source";
        String target = InstallConstant.NACOS_FILE_PATH + taskId + File.separator  + "target";
        LogUtil.writeLog("nacos_push", "", "恢复到taskId=" + taskId + "推送前的配置");
        return pushConfigs(target, source);
    }

    public static boolean isDerby() {
        // Returns true only when the nacos application.properties can be read and its
        // spring.datasource.platform is empty; a missing install row or file gives false, so
        // getDataIdsByNacos then tries the external database. A platform of mysql likewise gives
        // false.
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByServerNameAndTid("nacos", successTaskId);

        if (ObjectUtils.isEmpty(mapList)) {
            LogUtil.writeLog("nacos", "", "【getAllConfig】 没有查询到nacos的安装信息");
            return false;
        }

        String machineId = (String) mapList.get(0).get("machineId");
        String ip = (String) mapList.get(0).get("ip");
        String installPath = (String) mapList.get(0).get("installPath");
        String nacosConfig =  installPath + File.separator + "conf" + File.separator + "application.properties";


        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);

        String dbType = "";
        if (masterMonitor) {
            File nacosFile = new File(nacosConfig);
            if (!nacosFile.exists()) {
                return false;
            }
            Properties properties = PropUtil.getProperties(nacosFile);
            dbType = properties.getProperty("spring.datasource.platform");
        } else {
            boolean exists = RemoteFileUtil.exists(nacosConfig, ip);
            if (!exists) {
                return false;
            }
            JSONObject propAll = RemoteFileUtil.getPropAll(nacosConfig, ip);
            dbType = (String) propAll.get("spring.datasource.platform");
        }
        LogUtil.writeLog("nacos", "", "获取到的nacos的dbtype为" + dbType);
        if (ObjectUtils.isEmpty(dbType)) {
            return true;
        }
        return false;
    }

    public static void fetchAllConfigs(String path) {
        // Local mode delegates to getAllConfig. Remote mode calls the Nacos open API listing
        // endpoint once with pageNo=1 and pageSize=1000, so at most 1000 configs are written, each
        // saved as path/dataId in UTF-8.
        if (NacosService.useLocalConfig()) {
            getAllConfig(path);
        } else {
            //  通过调用nacos的API来获取所有的配置文件
            // 1. 获取nacos地址
            String host = queryConfigCenter("nacos");
            // 2. 拼接请求路径
            String url = "http://" + host + "/nacos/v1/cs/configs?dataId=&group=&appName=&config_tags=&pageNo=1&pageSize=1000&search=accurate";
            String nameSpace = getNacosNamespaceFromParam();
            String username = getNacosUsernameFromParam(); // 获取用户名
            String password = getNacosPasswordFromParam(); // 获取密码
            // tenant is always sent, empty when no namespace is configured; username and password
            // are appended as query parameters only when set.
            if (StrUtil.isNotEmpty(nameSpace)) {
                url += "&tenant=" + nameSpace;
            } else {
                url += "&tenant=";
            }
            if (StrUtil.isNotEmpty(username)) {
                url += "&username=" + username;
            }
            if (StrUtil.isNotEmpty(password)) {
                url += "&password=" + password;
            }
            HttpRequest httpRequest = HttpUtil.createGet(url);
            HttpResponse httpResponse = httpRequest.header("Accept", "application/json, text/plain, */*")
                    .execute();
            String body = httpResponse.body();
            // A reply without pageItems writes nothing.
            Map<String, Object> responseMap = JSONUtil.toBean(body, Map.class);
            List<Map<String, Object>> allConfigs = new ArrayList<>();
            List<Map<String, Object>> pageData = (List<Map<String, Object>>) responseMap.get("pageItems");
            if (pageData != null) {
                allConfigs.addAll(pageData);
            }

            for (Map<String, Object> config : allConfigs) {
                //获取文件名
                String dataId = (String) config.get("dataId");
                //获取文件内容
                String content = (String) config.get("content");
                //内容写入本地文件
                FileUtil.writeUtf8String(content, path + File.separator + dataId);
            }
        }
    }
    /**
     * 解析 ${env.xxx} 形式的配置值，从 weaver-env.properties 中获取实际值
     *
     * @param source
     * @param key
     * @param value
     * @return
     */
    public static String getEnvValue(String source, String key, String value) {
        // weaver-env.properties itself is returned as is, which ends the recursion: resolving
        // ${env.x} reads weaver-env.properties through getSingleConfigByDataId, whose lookup calls
        // getEnvValue again with that file as the source.
        if(source.equals("weaver-env.properties")){
            return value;
        }

        // For weaver-im.properties, an empty spring.datasource.* value falls back to the same key
        // prefixed with weaver-im., so spring.datasource.url is retried as
        // weaver-im.spring.datasource.url in the same file.
        if (source.contains("weaver-im.properties") && key.startsWith("spring.datasource") && StringUtils.isEmpty(value)) {
            value = NacosUtil.getSingleConfigByDataId("weaver-im.properties", "weaver-im." + key);
        }
        if (StringUtils.isBlank(value)) {
            return value;
        }
        if(!value.trim().startsWith("${env.")){
            return value;
        }
        // Only the part before the first colon is used as the key, so a default such as ${env.X:d}
        // is not applied; when weaver-env.properties has no env.X the result is null rather than
        // d.
        String newKey = getEnvKey(value);
        String newValue = NacosUtil.getSingleConfigByDataId("weaver-env.properties", newKey);
        return newValue;
    }

    public static boolean openEnvConfig(){
        // Reads openEnvConfig from the install config; only the exact string 1 enables it.
        String openEnvConfig =PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH,"openEnvConfig");
        return "1".equals(openEnvConfig);
    }

    /**
     * 判断配置值是否是 ${env.xxx} 形式，如果是，就需要从环境配置中获取实际值
     *
     * @param value
     * @return
     */
    public static boolean isEnvValue(String value) {
        // Leading whitespace is ignored: "  ${env.A}" counts as an env value while "x${env.A}"
        // does not.
        if (StringUtils.isBlank(value)) {
            return false;
        }
        if (value.trim().startsWith("${env.")) {
            return true;
        }
        return false;
    }

    /**
     * 从${env.EBRIDGE_EDM_HOST:127.0.0.1}获取 env.EBRIDGE_EDM_HOST
     *
     * @param value
     * @return
     */
    public static String getEnvKey(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        if(!value.trim().startsWith("${env.")){
            return value;
        }

        String content = value.substring(2,value.length()-1);
        String key = content.split(":")[0];
        return key;

    }


    public static void invalidate(String dataId, boolean preLoad) {
        // Clears every cache entry and pending load whose key starts with dataId_, which covers
        // the same dataId fetched into any folder. Removing through cacheRemove while iterating
        // the concurrent map is allowed because its iterators do not fail on concurrent changes.
        String prefix = dataId + "_";

        // 临时存储需要预加载的 path + group
        Map<String, String> pathsAndGroupsToReload = new HashMap<>();

        // 遍历 cache，删除所有以 dataId_ 开头的 key
        Iterator<Map.Entry<String, CachedConfig>> iterator = cache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CachedConfig> entry = iterator.next();
            if (entry.getKey().startsWith(prefix)) {
                // Folders are collected in a map keyed by path, so with preLoad each folder is
                // reloaded once, with the group it was cached under.
                pathsAndGroupsToReload.put(entry.getValue().path, entry.getValue().group);
                cacheRemove(entry.getKey());
            }
        }

        // 清理 loadingTasks 中匹配项
        loadingTasks.keySet().removeIf(key -> key.startsWith(prefix));

        if (!preLoad) {
            return;
        }

        // 遍历收集到的 path ，从 Nacos 拉取并写入缓存
        for (Map.Entry<String, String> entry : pathsAndGroupsToReload.entrySet()) {
            String path = entry.getKey();
            String group = entry.getValue();
            String cacheKey = buildCacheKey(dataId, path);

            // 异步预加载配置并缓存
            ExecutorService preloadExecutor = Executors.newSingleThreadExecutor();
            preloadExecutor.submit(() -> {
                try {
                    long now = System.currentTimeMillis();
                    CachedConfig config = loadFromNacos(group, dataId, path, false, now);
                    cachePut(cacheKey, config);
                } catch (Exception e) {
                    LogUtil.writeErrorLog("[NacosUtil] 预加载失败：" + dataId + "@" + path + "，原因：", e);
                }
            });
            preloadExecutor.shutdown(); // 仅提交任务，无需长期持有
        }
    }

    /**
     * One cached load: the parsed properties, the group and the folder it was requested with (kept
     * so invalidate can reload it), the file actually written, and the start time of the load that
     * produced it.
     */
    private static class CachedConfig {
        Properties properties;
        String group;               // 所属组名（如 DEFAULT_GROUP）
        String fullPath;
        long lastRefreshTime;       // 最后一次刷新缓存的时间戳（毫秒）

        public final String path;

        CachedConfig(Properties properties, String group, String path, String fullPath, long lastRefreshTime) {
            this.properties = properties;
            this.group = group;
            this.path = path;
            this.fullPath = fullPath;
            this.lastRefreshTime = lastRefreshTime;
        }
    }

    /**
     * dataId, an underscore, then path: a.properties with folder /n/DEFAULT_GROUP gives
     * a.properties_/n/DEFAULT_GROUP. invalidate depends on this layout when it matches keys by the
     * dataId_ prefix.
     */
    private static String buildCacheKey(String dataId, String path) {
        return dataId + "_" + path;
    }


    /**
     * Maps a config file to the server whose install folder holds it; without base data for the
     * dataId the name is E10. Overrides run in order: weaver-im-fix.properties maps to weaver-im,
     * both gateways map to E10, and when ImUtil.useSecret holds for the last successful task
     * weaver-im also maps to E10, so with that setting weaver-im-fix.properties ends at E10 too.
     */
    public static String getSingleServerNameByDataId(String dataId) {
        Map<String, Object> map = MicroServerManager.getInstance().queryMicroByDataId(dataId);
        String serverName = "E10";
        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        if (ObjectUtils.isNotEmpty(map)) {
            serverName = (String) map.get("server_name");
            serverName = MicroServerManager.getInstance().getFinalServiceName(serverName, taskId);
        }
        if ("weaver-im-fix.properties".equals(dataId)) {
            serverName = "weaver-im";
        }
        if ("weaver-gateway".equals(serverName) || "weaver-open-gateway".equals(serverName)) {
            serverName = "E10";
        }
        if (ImUtil.useSecret(taskId)) {
            if ("weaver-im".equals(serverName)) {
                serverName = "E10";
            }
        }
        return serverName;
    }

    public static String getSingleServerNameByDataIdAndTid(String dataId, String taskId) {
        // Same mapping as getSingleServerNameByDataId, but the given taskId replaces the last
        // successful task for both getFinalServiceName and the IM secret check.
        Map<String, Object> map = MicroServerManager.getInstance().queryMicroByDataId(dataId);
        String serverName = "E10";
        if (ObjectUtils.isNotEmpty(map)) {
            serverName = (String) map.get("server_name");
            serverName = MicroServerManager.getInstance().getFinalServiceName(serverName, taskId);
        }
        if ("weaver-im-fix.properties".equals(dataId)) {
            serverName = "weaver-im";
        }
        if ("weaver-gateway".equals(serverName) || "weaver-open-gateway".equals(serverName)) {
            serverName = "E10";
        }
        if (ImUtil.useSecret(taskId)) {
            if ("weaver-im".equals(serverName)) {
                serverName = "E10";
            }
        }
        return serverName;
    }

}
