/*
 * Supplies database-specific SQL check statements keyed by database type. Each type's statements
 * are read from a UTF-8 properties file and cached in a shared static map. If the file cannot be
 * read, a built-in default set is used instead. Values fetched through getConfigValue also have a
 * connection-count placeholder replaced. The replacement number is worked out from the current
 * server list and each server's main datasources. The clear methods drop cached entries so the
 * next getConfig call reads the file again.
 */
package weaver.monitor.rule.common.commondetect.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * 数据库查询配置加载器
 * <p>
 * 用于加载不同数据库类型的查询语句配置，支持配置外部化
 * 各数据库特有的查询语句存储在独立的properties配置文件中
 */
public class DatabaseQueryConfigLoader {

    /**
     * 配置文件路径基础目录
     */
    private static final String CONFIG_BASE_PATH = ConfigPath.CONFIG_PATH + "databaseQuery" + File.separator;

    /**
     * 配置文件后缀
     */
    private static final String CONFIG_FILE_SUFFIX = ".properties";

    /**
     * Cached Properties keep this placeholder as raw text. Substitution happens on each
     * getConfigValue call, so getConfig callers see the unreplaced text.
     */
    private static final String REQUIRED_TOTAL_CONNECTIONS_PLACEHOLDER = "${required.total.connections}";

    /**
     * Compared case-sensitively with equals, so only an exact match marks a server as a candidate.
     */
    private static final String E10_MICRO_SERVER_TYPE = "E10_MICRO";

    /**
     * 每台 E10 节点和每个主数据源的连接数倍率。
     */
    private static final int CONNECTION_COUNT_PER_SERVER = 100;

    /**
     * Applied per distinct datasource name across all counted servers, not per server.
     */
    private static final int CONNECTION_COUNT_PER_DATASOURCE = 50;

    /**
     * Used only when the weighted sum is zero, meaning no qualifying server and no datasource were
     * found.
     */
    private static final int DEFAULT_REQUIRED_TOTAL_CONNECTIONS = 3000;

    /**
     * Matched as substrings, so any server name containing one of these, such as a name containing
     * "gateway", is excluded.
     */
    private static final Set<String> NON_DATABASE_SERVER_NAME_KEYWORDS = new HashSet<String>(Arrays.asList(
            "weaver-im",
            "ecode-ide",
            "weaver-serverless",
            "gateway"
    ));

    /**
     * Matched by exact name only, unlike the keyword set.
     */
    private static final Set<String> NON_DATABASE_SERVER_NAMES = new HashSet<String>(Arrays.asList(
            "weaver-intunifyauth-backserver"
    ));

    /**
     * 配置缓存，key为数据库类型
     */
    private static final ConcurrentHashMap<String, Properties> configCache = new ConcurrentHashMap<>();

    /**
     * Blocks instantiation, including through reflection, because every member is static.
     */
    private DatabaseQueryConfigLoader() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 获取指定数据库类型的配置
     *
     * @param databaseType 数据库类型：mysql、oracle、sqlserver、postgresql、dameng、shentong
     * @return 配置Properties对象，如果加载失败则返回默认配置
     */
    public static Properties getConfig(String databaseType) {
        // Blank covers null, empty and whitespace-only input.
        if (StringUtils.isBlank(databaseType)) {
            throw new IllegalArgumentException("数据库类型不能为空");
        }

        // Lowercasing makes "MySQL" and "mysql" share one cache entry and one file name.
        String configKey = databaseType.toLowerCase();
        // Lock-free fast path; the same lookup is repeated inside the lock so that two threads
        // never both read the file for one key.
        Properties config = configCache.get(configKey);
        if (config != null) {
            return config;
        }

        synchronized (DatabaseQueryConfigLoader.class) {
            config = configCache.get(configKey);
            if (config != null) {
                return config;
            }

            // A null result means the file could not be read; in that case nothing is cached
            // inside the lock.
            config = loadConfigFromFile(configKey);
            if (config != null) {
                configCache.put(configKey, config);
            }
        }

        // The fallback is built outside the lock, so concurrent callers may each build an
        // identical default and the last put wins. Once cached, the file is not retried until the
        // cache is cleared.
        if (config == null) {
            LoggerUtil.writeInfoLog("无法加载{}数据库配置，将使用默认配置", databaseType);
            config = getDefaultConfig(configKey);
            configCache.put(configKey, config);
        }

        return config;
    }

    /**
     * 从服务器路径加载数据库配置文件
     *
     * @param databaseType 数据库类型
     * @return 配置Properties对象，如果读取失败则返回null
     */
    private static Properties loadConfigFromFile(String databaseType) {
        Properties properties = new Properties();
        // For example, type "oracle" resolves to the databaseQuery directory under CONFIG_PATH
        // plus "oracle.properties".
        String serverConfigPath = CONFIG_BASE_PATH + databaseType + CONFIG_FILE_SUFFIX;

        try {
            // A UTF-8 reader is used because Properties.load on a raw InputStream decodes as
            // ISO-8859-1, which would garble the Chinese text inside the SQL.
            try (InputStream inputStream = Files.newInputStream(Paths.get(serverConfigPath));
                 InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                properties.load(reader);
                LoggerUtil.writeInfoLog("成功从服务器路径加载{}数据库配置文件: {}", databaseType, serverConfigPath);
                return properties;
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "无法从服务器路径读取{}数据库配置文件", databaseType);
            return null;
        }
    }

    /**
     * 获取指定数据库类型的配置值
     *
     * @param databaseType 数据库类型
     * @param key          配置键
     * @return 配置值，如果key不存在则返回null
     */
    public static String getConfigValue(String databaseType, String key) {
        Properties config = getConfig(databaseType);
        // A missing key yields null, and resolveDynamicConfigValue passes null through unchanged.
        return resolveDynamicConfigValue(config.getProperty(key));
    }

    /**
     * 获取指定数据库类型的配置值（带默认值）
     *
     * @param databaseType 数据库类型
     * @param key          配置键
     * @param defaultValue 默认值
     * @return 配置值，如果key不存在则返回默认值
     */
    public static String getConfigValue(String databaseType, String key, String defaultValue) {
        Properties config = getConfig(databaseType);
        // The supplied default value also goes through placeholder substitution.
        return resolveDynamicConfigValue(config.getProperty(key, defaultValue));
    }

    /**
     * 解析配置值中的动态占位符。
     */
    private static String resolveDynamicConfigValue(String configValue) {
        // StringUtils.contains returns false for null, so null values return here.
        if (!StringUtils.contains(configValue, REQUIRED_TOTAL_CONNECTIONS_PLACEHOLDER)) {
            return configValue;
        }

        // Recomputed on every lookup that contains the placeholder, which queries the server
        // managers each time; the result is not cached.
        ConnectionCountConfig connectionCountConfig = calculateConnectionCountConfig();
        String requiredTotalConnections = String.valueOf(connectionCountConfig.getRequiredTotalConnections());
        LoggerUtil.writeInfoLog(
                "数据库连接数检测阈值计算完成，服务个数: {}, 数据源个数: {}, 要求连接数: {}",
                connectionCountConfig.getServerCount(),
                connectionCountConfig.getDatasourceCount(),
                requiredTotalConnections
        );
        // Every occurrence of the placeholder in the value is replaced.
        return StringUtils.replace(configValue, REQUIRED_TOTAL_CONNECTIONS_PLACEHOLDER, requiredTotalConnections);
    }

    /**
     * 统一通过 ServerInfoManager 和 MicroServerManager 获取服务个数与数据源个数。
     */
    private static ConnectionCountConfig calculateConnectionCountConfig() {
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        MicroServerManager microServerManager = MicroServerManager.getInstance();
        Set<String> datasourceNames = new HashSet<String>();
        int serverCount = 0;

        for (ServerInfo serverInfo : serverInfos) {
            if (!isDatabaseServer(serverInfo)) {
                continue;
            }

            // Servers with no micro-service record are skipped and do not count toward
            // serverCount.
            Map<String, Object> microServer = microServerManager.queryMicroByServerName(serverInfo.getServerName());
            if (microServer == null || microServer.isEmpty()) {
                continue;
            }

            String mainDb = (String) microServer.get("main_db");
            if (StringUtils.isBlank(mainDb)) {
                continue;
            }

            // A server counts once main_db is non-blank, even before splitting. A value like ","
            // therefore counts the server but adds no datasource.
            serverCount++;
            String[] mainDbs = StringUtils.split(mainDb, ',');
            if (mainDbs == null) {
                continue;
            }

            // Names are trimmed into a set so a datasource shared by several servers counts once;
            // for example, "ds1" and " ds1" merge.
            for (String datasourceName : mainDbs) {
                if (StringUtils.isNotBlank(datasourceName)) {
                    datasourceNames.add(StringUtils.trim(datasourceName));
                }
            }
        }

        int datasourceCount = datasourceNames.size();
        // The multiplication is done in long so that large counts cannot overflow int.
        long baseConnectionCount = (long) serverCount * CONNECTION_COUNT_PER_SERVER
                + (long) datasourceCount * CONNECTION_COUNT_PER_DATASOURCE;

        // Counts are never negative, so this branch is taken only when both counts are zero.
        if (baseConnectionCount <= 0L) {
            return new ConnectionCountConfig(serverCount, datasourceCount, DEFAULT_REQUIRED_TOTAL_CONNECTIONS);
        }

        // Adds 20% using integer division. For example, 3 servers and 2 datasources give 300 + 100
        // = 400, and 400 + 80 = 480. With 1 server and 1 datasource, 150 + 30 = 180.
        return new ConnectionCountConfig(serverCount, datasourceCount, baseConnectionCount + baseConnectionCount / 5L);
    }

    /**
     * 服务节点带有 E10_MICRO 标记、名称非空且不在排除名单中时视为数据库服务节点。
     */
    private static boolean isDatabaseServer(ServerInfo serverInfo) {
        if (serverInfo == null) {
            return false;
        }

        String serverName = serverInfo.getServerName();
        // The constant is on the left, so a null server type simply fails the check.
        if (!E10_MICRO_SERVER_TYPE.equals(serverInfo.getServertype()) || StringUtils.isBlank(serverName)) {
            return false;
        }

        return !isExcludedDatabaseServerName(serverName);
    }

    /**
     * 服务名称命中排除名单或关键字时，即使标记为 E10_MICRO 也不计入数据库服务节点。
     */
    private static boolean isExcludedDatabaseServerName(String serverName) {
        // The exact-name check runs first, then each keyword is tried as a substring.
        if (NON_DATABASE_SERVER_NAMES.contains(serverName)) {
            return true;
        }

        for (String keyword : NON_DATABASE_SERVER_NAME_KEYWORDS) {
            if (StringUtils.contains(serverName, keyword)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 清除指定数据库类型的缓存配置
     *
     * @param databaseType 数据库类型
     */
    public static void clearCache(String databaseType) {
        // Blank input is ignored silently. The key is lowercased the same way as in getConfig so
        // that it removes the matching entry.
        if (StringUtils.isNotBlank(databaseType)) {
            configCache.remove(databaseType.toLowerCase());
            LoggerUtil.writeInfoLog("已清除{}数据库配置缓存", databaseType);
        }
    }

    /**
     * 清除所有缓存配置
     */
    public static void clearAllCache() {
        // After this call, every type is reloaded from its file on its next getConfig call.
        configCache.clear();
        LoggerUtil.writeInfoLog("已清除所有数据库配置缓存");
    }

    /**
     * 获取默认配置（兜底方案）
     *
     * @param databaseType 数据库类型
     * @return 默认配置
     */
    private static Properties getDefaultConfig(String databaseType) {
        Properties defaultConfig = new Properties();

        // The switch runs on the lowercased key. An unknown type returns an empty Properties that
        // still gets cached, so lookups then return null or the caller's default.
        switch (databaseType) {
            case "mysql":
                defaultConfig.setProperty("default.character",
                        "SELECT default_character_set_name, default_collation_name FROM information_schema.schemata WHERE schema_name = DATABASE()");
                defaultConfig.setProperty("lower.case.table.names", "SELECT @@lower_case_table_names");
                defaultConfig.setProperty("transaction.isolation", "SELECT @@transaction_isolation FROM DUAL");
                defaultConfig.setProperty("transaction.isolation2", "SELECT @@tx_isolation FROM DUAL");
                defaultConfig.setProperty("sql.mode", "SELECT @@sql_mode");
                defaultConfig.setProperty("group.concat.max.len", "SELECT @@group_concat_max_len");
                break;

            case "oracle":
                defaultConfig.setProperty("oracle.character.check",
                        "SELECT VALUE from nls_database_parameters where PARAMETER = 'NLS_CHARACTERSET'");
                // This default carries the connection placeholder, which is filled in only when
                // read through getConfigValue.
                defaultConfig.setProperty("oracle.processes.check",
                        "select case when value >= ${required.total.connections} then '检查通过' else '检查不通过' end check_result, concat('PROCESSES 设置偏小,当前配置:::', value) check_value from (select sum(value) value from v$parameter a where lower(a.name) in ('processes'))");
                defaultConfig.setProperty("oracle.version.check",
                        "SELECT version FROM v$instance");
                break;

            case "sqlserver":
                defaultConfig.setProperty("sort.rule",
                        "select convert(varchar, collation_name) CHECK_RESULT from sys.databases where name = db_name()");
                defaultConfig.setProperty("collation.name",
                        "select case when collation_name = 'Chinese_PRC_CI_AS' then '检查通过' else '检查不通过' end CHECK_RESULT from sys.databases where name = db_name()");
                defaultConfig.setProperty("express.check",
                        "select case when versions not like '%express%' then '检查通过' else '检查不通过' end CHECK_RESULT from (SELECT 'version check' item, lower(convert(varchar, SERVERPROPERTY('Edition'))) AS versions) a");
                break;

            case "postgresql":
                defaultConfig.setProperty("max.connections", "show max_connections;");
                defaultConfig.setProperty("postgres.check.args",
                        "CREATE OR REPLACE FUNCTION POSTGRES_CHECK_ARGS() RETURNS TABLE (args_name varchar(50), args_status int, args_note varchar(500)) AS $$ ... $$");
                defaultConfig.setProperty("postgres.check.args.query", "select *from POSTGRES_CHECK_ARGS()");
                break;

            case "dameng":
                defaultConfig.setProperty("param.check",
                        "with tab1 as(select 'SF_GET_UNICODE_FLAG' as PARA_NAME,'1' as PARA_VALUE union all select 'SF_GET_PAGE_SIZE','16384/32768' ...) select a.PARA_NAME as 参数名,a.PARA_VALUE as 要求值,b.PARA_VALUE as 当前值,case when a.PARA_NAME = 'SF_GET_PAGE_SIZE' then case when instr(a.PARA_VALUE,b.PARA_VALUE)>0 then '符合要求' else '不符合要求，需要修正' end else case when NVL(a.PARA_VALUE,'NULL') = NVL(b.PARA_VALUE,'NULL') then '符合要求' else '不符合要求，需要修正' end end as message from tab1 a join tab2 b on a.PARA_NAME = b.PARA_NAME;");
                break;

            case "shentong":
                defaultConfig.setProperty("param.check",
                        "WITH tab1 AS (SELECT 'COMPATABLE_DBMS' AS PARA_NAME, '1' AS PARA_VALUE), tab2 AS (SELECT NAME AS PARA_NAME, VALUE AS PARA_VALUE FROM INFO_SCHEM.V$PARAMETER WHERE NAME IN ('COMPATABLE_DBMS')) SELECT a.PARA_NAME AS 参数名, a.PARA_VALUE AS 要求值, b.PARA_VALUE AS 当前值, CASE WHEN a.PARA_VALUE = b.PARA_VALUE THEN '符合要求' ELSE '不符合要求，需要修正' END AS MESSAGE FROM tab1 a JOIN tab2 b ON a.PARA_NAME = b.PARA_NAME");
                defaultConfig.setProperty("max.connections", "show max_connections;");
                break;

            default:
                LoggerUtil.writeInfoLog("未知的数据库类型: {}", databaseType);
                break;
        }

        return defaultConfig;
    }

    /**
     * 数据库连接数阈值的计算结果。
     */
    private static class ConnectionCountConfig {
        private final int serverCount;
        private final int datasourceCount;
        private final long requiredTotalConnections;

        private ConnectionCountConfig(int serverCount, int datasourceCount, long requiredTotalConnections) {
            this.serverCount = serverCount;
            this.datasourceCount = datasourceCount;
            this.requiredTotalConnections = requiredTotalConnections;
        }

        private int getServerCount() {
            return serverCount;
        }

        private int getDatasourceCount() {
            return datasourceCount;
        }

        private long getRequiredTotalConnections() {
            return requiredTotalConnections;
        }
    }
}
