/*
 * Builds database connection settings for a server from properties files picked by a config data
 * id, and checks them with detailed error messages. It then opens JDBC connections through
 * UpDBHelper, runs prepared statements with typed parameter binding, and keeps query results in
 * memory for cursor-style reads. MongoDB settings are read and checked the same way and can be
 * tested with a ping. Config lookups flow from getNacosDbConfig or getMongoDbParam through
 * getSingleConfigByServerId_Upgrade to getSingleConfigByDataId_Upgrade. Query methods fill the
 * instance fields array, columnName and columnType through parseResultSet, which resets the cursor
 * to -1, so callers run a query and then call next() or first() before any getter.
 */
package weaver.monitor.rule.common.upgrade.util;

import cn.hutool.core.util.StrUtil;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoSecurityException;
import com.mongodb.MongoTimeoutException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.SocketSettings;
import com.zalmevel.mongodb.tools.MongodbInit;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

import weaver.monitor.exception.ApiErrorCode;
import weaver.monitor.exception.ApiException;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

public class UpDBUtils {
    /**
     * Field delimiter used by parseArgument to split one argument string into args; it is public,
     * static and mutable, so a change affects every instance.
     */
    public static char separator = (char) 2;
    private static Logger logger = Logger.getLogger(UpDBUtils.class);
    private static Object lock = new Object();
    // 滚动结果集当前行号
    private int curpos;//游标到达的一条记录
    /**
     * Set to 1 by init on each parsed query; getFlag reports a stored 0 as 1.
     */
    private int flag;
    private String msg;
    // 结果集数据
    private Vector array = new Vector();
    /**
     * Filled by parseResultSet with 0-based positions, while every public getter takes a 1-based
     * column index and subtracts one.
     */
    private String[] columnName; // 列名数组
    private int[] columnType;   // 列类型数组
    /**
     * Output of parseArgument: one entry per separator-delimited piece.
     */
    private String[] args;
    private boolean bSuccess = true;
    private String databaseType;
    private boolean checksql = true;
    /**
     * Shared manager used by the static methods to look up server records by id;
     * getServerInfosByID(...).get(0) is taken as the server's record.
     */
    private static UpServerInfoManager usim = new UpServerInfoManager();
    /**
     * Wraps one key/value pair in a mutable map, used to hand a single serverId or assignDatabase
     * value to getNacosDbConfig.
     */
    public static  Map constMap(String key, String value) {
        Map map = new HashMap();
        map.put(key, value);
        return map;
    }
    /**
     * Resolves JDBC settings in one of two ways. With a serverId, it tries the spring.datasource.*
     * keys, then weaver.datasource.master.*, then weaver.datasource.ds0.*. With assignDatabase
     * equal to "commondb", it reads commondb.spring.datasource.* from weaver.properties. If
     * neither is given, all values stay null and checkDBParams throws. The returned map has
     * password, driver, url, username, dbtype and dataId, and every failure is rethrown with the
     * server name added.
     */
    public static Map<String, String> getNacosDbConfig(Map<String, String> params) throws Exception {
        if (params == null) {
            return new HashMap<>();
        }
        String serverId = Util.null2String(params.get("serverId"));
        String assignDatabase = Util.null2String(params.get("assignDatabase"));
        //数据库信息
        String serverName = "";
        String driver = null;
        String url = null;
        String user = null;
        String pwd = null;
        String dbtype = null;
        String dataId = "";
        try {
            if (Util.isNotBlank(serverId)) {
                // An unknown serverId gives an empty list, so get(0) throws; the catch below turns
                // that into the "获取服务...数据库配置信息失败" exception.
                UpServerInfo upServerInfo = (UpServerInfo) usim.getServerInfosByID(serverId).get(0);
                serverName = upServerInfo.getServerName();
                pwd = getSingleConfigByServerId_Upgrade(serverId, "spring.datasource.password");
                driver = getSingleConfigByServerId_Upgrade(serverId, "spring.datasource.driver-class-name");
                url = getSingleConfigByServerId_Upgrade(serverId, "spring.datasource.url");
                user = getSingleConfigByServerId_Upgrade(serverId, "spring.datasource.username");
                dataId = getSingleConfigByServerId_Upgrade(serverId, "dataId");
                // The fallback only happens when all four values are blank; a partial set, such as
                // url alone, is kept and checkDBParams then names the first missing value.
                if (StringUtils.isAllBlank(url, user, pwd, driver)) {
                    //方式2
                    pwd = getSingleConfigByServerId_Upgrade(serverId, "weaver.datasource.master.password");
                    driver = getSingleConfigByServerId_Upgrade(serverId, "weaver.datasource.master.driver-class-name");
                    url = getSingleConfigByServerId_Upgrade(serverId, "weaver.datasource.master.url");
                    user = getSingleConfigByServerId_Upgrade(serverId, "weaver.datasource.master.username");
                    dataId = getSingleConfigByServerId_Upgrade(serverId, "dataId");
                    if (StringUtils.isAllBlank(url, user, pwd, driver)) {
                        //方式3
                        pwd = getSingleConfigByServerId_Upgrade(serverId, "weaver.datasource.ds0.password");
                        driver = getSingleConfigByServerId_Upgrade(serverId, "weaver.datasource.ds0.driver-class-name");
                        url = getSingleConfigByServerId_Upgrade(serverId, "weaver.datasource.ds0.url");
                        user = getSingleConfigByServerId_Upgrade(serverId, "weaver.datasource.ds0.username");
                        dataId = getSingleConfigByServerId_Upgrade(serverId, "dataId");
                    }
                }
            } else if (Util.isNotBlank(assignDatabase) && "commondb".equals(assignDatabase)) {
                //公共库--方式1
                pwd = getSingleConfigByDataId_Upgrade("weaver.properties", "commondb.spring.datasource.password");
                driver = getSingleConfigByDataId_Upgrade("weaver.properties", "commondb.spring.datasource.driver-class-name");
                url = getSingleConfigByDataId_Upgrade("weaver.properties", "commondb.spring.datasource.url");
                user = getSingleConfigByDataId_Upgrade("weaver.properties", "commondb.spring.datasource.username");
                dataId = "weaver.properties";
            }
            // Must run before the p6spy lines, because driver.toLowerCase() and url.contains()
            // would throw NullPointerException on a null value.
            checkDBParams(serverName, assignDatabase, dataId, driver, url, user, pwd);
            //去掉p6spy代理
            driver = driver.toLowerCase().contains("p6spy") ? "com.mysql.cj.jdbc.Driver" : driver;
            url = url.contains("p6spy:") ? url.replaceAll("p6spy:", "") : url;
            //获取dbType类型
            dbtype = getDBType(serverId, driver);
            Map<String, String> map = new HashMap<>();
            map.put("password", pwd);
            map.put("driver", driver);
            map.put("url", url);
            map.put("username", user);
            map.put("dbtype", dbtype);
            map.put("dataId", dataId);
            return new HashMap<String, String>(map);
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("###ERROR###服务：" + serverName + assignDatabase + "获取Nacos配置异常---e.getMsg:" + e.getMessage());
            throw new Exception("获取服务" + serverName + "数据库配置信息失败！" + e.getMessage());
        }
    }

    /**
     * Returns a value only for the four ds0 keys; any other key, or any exception during lookup,
     * yields "", so a blank result does not tell a missing key from a failure.
     */
    public String getShardingConfig(String serverId, String key) throws Exception {
        try {
            List<String> keys = Arrays.asList(
                    "weaver.datasource.ds0.password",
                    "weaver.datasource.ds0.driver-class-name",
                    "weaver.datasource.ds0.url",
                    "weaver.datasource.ds0.username"
            );
            if (!keys.contains(key)) {
                return "";
            } else {
                return getSingleConfigByServerId_Upgrade(serverId, key);
            }
        } catch (Exception e) {
            logger.info("###ERROR###服务：" + serverId + "获取分库信息key:" + key +  "异常---e.getMsg:" + e.getMessage());
            return "";
        }
    }

    /**
     * Checks the values in the order url, user, pwd, driver and reports only the first blank one.
     * The message adds the dataId, a note when local config files are used (otherwise the Nacos
     * address), and a note for standalone mode. Errors while querying the Nacos address or mode
     * are only printed, so the validation message is still built.
     */
    private static void checkDBParams(String serverName, String assignDatabase, String dataId, String driver, String url, String user, String pwd) throws Exception {
        String nacosAddress = "";
        boolean isStandAlone = false;
        try {
            isStandAlone = NacosService.isStandAlone();
            nacosAddress = NacosUtil.queryConfigCenter("nacos");;
            //标准化处理，nacos地址后面统一拼接/nacos
            if (!Util.isBlank(nacosAddress) && !nacosAddress.endsWith("/nacos")) {
                nacosAddress += "/nacos";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String errorMsg = "";
        if (Util.isBlank(url)) {
            errorMsg = "url为空值";
        } else if (Util.isBlank(user)) {
            errorMsg = "user为空值";
        } else if (Util.isBlank(pwd)) {
            errorMsg = "pwd为空值";
            // Adds a hint that config encryption may be the cause when the enableConfigEncryption
            // setting equals "1".
            if ("1".equals(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "enableConfigEncryption"))) {
                errorMsg += "（开启数据库加密可能会导致该问题）";
            }
        } else if (Util.isBlank(driver)) {
            errorMsg = "driver为空值";
        }
        if (errorMsg.length() > 0) {
            String fullMsg = "获取数据库连接参数" + errorMsg + "。" + "dataId=" + dataId;
            // Local config wins over the Nacos address, so the message carries one or the other,
            // never both.
            if (NacosService.useLocalConfig()) {
                fullMsg += "，使用的是本地配置文件";
            } else if (!Util.isBlank(nacosAddress)) {
                fullMsg += "，nacos地址：" + nacosAddress + "，请检查配置是否正确";
            }
            if (isStandAlone) {
                fullMsg += "，环境类型：单体模式";
            }
            throw new Exception(fullMsg);
        }
    }

    /**
     * Validates the map, then delegates the real connection test to
     * MongodbInit.testMongoConnection. A false result becomes an exception, and every failure,
     * validation included, is rethrown as one message that carries the useOuter flag.
     */
    public static boolean testMongoConnection(Map<String,String> params) throws Exception {
        if (params == null) {
            throw new Exception("mongodb数据信息为空，无法测试连通性！");
        }
        // A missing useOuter counts as "0", so validation messages then use the unprefixed key
        // names.
        String useOuter = Util.null2String(params.get("useOuter"), "0");
        try {
            checkMongodbParams(params.get("serverName"),params.get("dataId"),params.get("database"),params.get("host"),params.get("port"),params.get("username"),params.get("password"),params.get("addrs"),"1".equals(useOuter));
            MongodbInit init = new MongodbInit();
            boolean isSuccess = init.testMongoConnection(params);
            if (isSuccess == false) {
                throw new Exception("使用jar包接口测试mongodb数据库连接返回false");
            }
            return isSuccess;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("mongodb数据库信息获取正常，但测试mongodb数据库连接失败（jar包接口testMongoConnection，useOuter=" + useOuter+ "）！异常信息：" + e.getMessage());
        }
    }
    //测试mongodb连接
    public static boolean testMongoConnectionInLocal(Map<String, String> params ) throws Exception {
        // Builds a MongoDB connection string from the map, pings the database once and returns
        // true, or throws an exception whose message is sorted by failure kind.
        String username = params.get("username");
        String password = params.get("password");
        String host = params.get("host");
        String port = params.get("port");
        String database = params.get("database");
        String addrs = params.get("addrs");
        String urlParam = params.get("urlParam");
        String dataId = Util.null2String(params.get("dataId"));
        String serverName = Util.null2String(params.get("serverName"));
        String useOuter = Util.null2String(params.get("useOuter"), "0");
        //统一转码
        password = URLEncoder.encode(password,"UTF-8");
        username = URLEncoder.encode(username,"UTF-8");
        database = URLEncoder.encode(database,"UTF-8");
        //参数检查
        checkMongodbParams(serverName, dataId, database, host, port, username, password, addrs,"1".equals(useOuter));
        ConnectionString connectionString;
        if (!Util.isBlank(addrs)) {
            //addrs可能有逗号，分隔了多个ip+port（副本集模式）
            if (!Util.isBlank(urlParam)) {
                connectionString = new ConnectionString(String.format("mongodb://%s:%s@%s/%s?%s", username, password, addrs,database,urlParam));
            } else {
                connectionString = new ConnectionString(String.format("mongodb://%s:%s@%s/%s", username, password, addrs,database));
            }
        } else {
            if (!Util.isBlank(urlParam)) {
                connectionString = new ConnectionString(String.format("mongodb://%s:%s@%s:%s/%s?%s", username, password, host, port,database,urlParam));
            } else {
                connectionString = new ConnectionString(String.format("mongodb://%s:%s@%s:%s/%s", username, password, host, port,database));
            }
        }
        // Both timeouts are 10 seconds, so an unreachable server ends as MongoTimeoutException
        // instead of waiting for the driver defaults.
        MongoClientSettings settings = MongoClientSettings.builder()
                .applyConnectionString(connectionString)
                .applyToSocketSettings(builder -> builder.connectTimeout(10, TimeUnit.SECONDS))
                .applyToClusterSettings(builder -> builder.serverSelectionTimeout(10, TimeUnit.SECONDS))
                .build();
        MongoClient mongoClient = null;
        // Message prefix that tells whether the outer.* settings or the primary settings were
        // used.
        String useOuterMsg = Util.null2String(params.get("useOuter")).equals("1") ? "尝试使用mongodb的outer信息补充信息连接，" : "mongodb连接信息获取正常，";
        try {
            // Creating the client does not contact the server; the ping command forces a real
            // round trip and authentication, which is what the test checks.
            mongoClient = MongoClients.create(settings);
            MongoDatabase mongoDatabase = mongoClient.getDatabase(database);
            Document ping = new Document("ping", 1);
            mongoDatabase.runCommand(ping);
            return true;
        } catch (IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
            throw new Exception(useOuterMsg + "连接字符串有误：" + e.getMessage());
        } catch (MongoSecurityException e) {
            e.printStackTrace();
            throw new Exception(useOuterMsg + "认证失败：" + e.getMessage());
        } catch (MongoCommandException e) {
            logger.error("MongoDB command failed: {}", e.getMessage(), e);
            throw new Exception(useOuterMsg + "MongoDB command failed: " + e.getMessage(), e);
        } catch (MongoTimeoutException e) {
            e.printStackTrace();
            throw new Exception(useOuterMsg + "连接超时：" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(useOuterMsg + "获取MongoDB数据库连接失败：" + e.getMessage());
        } finally {
            // The client is closed on every path, success or failure.
            if (mongoClient != null) {
                mongoClient.close();
                logger.info("MongoClient closed.");
            }
        }
    }
    //获取mongo连接参数，useOuter为true时使用outer数据库信息
    private Map<String,String> getMongoDbParam(String serverId, boolean useOuter) throws Exception {
        // Reads either the weaver.im.mongodb.* keys or the same keys prefixed with "outer.";
        // usesql is always read from the unprefixed key in both branches. useOuter is set to "0"
        // or "1" to record which set was used, and missing keys give null values.
        if (Util.isBlank(serverId)) {
            throw new Exception("serverId不能为空！");
        }
        Map<String, String> map = new HashMap<>();
        // This lookup sits outside the try, so an unknown serverId propagates without the
        // "获取mongodb连接参数失败" wrapping.
        UpServerInfo upServerInfo = (UpServerInfo) usim.getServerInfosByID(serverId).get(0);
        String serverName = upServerInfo.getServerName();
        try {
            String dataId = getSingleConfigByServerId_Upgrade(serverId, "dataId");
            map.put("dataId", dataId);
            map.put("serverName", serverName);
            if (!useOuter) {
                //地址
                map.put("host",getSingleConfigByServerId_Upgrade(serverId, "weaver.im.mongodb.ip"));
                //端口
                map.put("port",getSingleConfigByServerId_Upgrade(serverId, "weaver.im.mongodb.port"));
                //数据库
                map.put("database",getSingleConfigByServerId_Upgrade(serverId, "weaver.im.mongodb.name"));
                //用户名
                map.put("username",getSingleConfigByServerId_Upgrade(serverId, "weaver.im.mongodb.user"));
                //密码
                map.put("password",getSingleConfigByServerId_Upgrade(serverId, "weaver.im.mongodb.pwd"));
                //副本集地址
                map.put("addrs",getSingleConfigByServerId_Upgrade(serverId, "weaver.im.mongodb.addrs"));
                //连接参数
                map.put("urlParam",getSingleConfigByServerId_Upgrade(serverId, "weaver.im.mongodb.urlParam"));
                //是否采用数据库连接方式
                map.put("usesql",getSingleConfigByServerId_Upgrade(serverId, "weaver.im.mongodb.usesql"));
                //replicaset
                map.put("replicaset", getSingleConfigByServerId_Upgrade(serverId, "weaver.im.mongodb.replicaset"));
                //0：不使用outer信息补充，1:使用outer信息补充
                map.put("useOuter","0");
            } else {
                //地址
                map.put("host",getSingleConfigByServerId_Upgrade(serverId, "outer.weaver.im.mongodb.ip"));
                //端口
                map.put("port",getSingleConfigByServerId_Upgrade(serverId, "outer.weaver.im.mongodb.port"));
                //数据库
                map.put("database",getSingleConfigByServerId_Upgrade(serverId, "outer.weaver.im.mongodb.name"));
                //用户名
                map.put("username",getSingleConfigByServerId_Upgrade(serverId, "outer.weaver.im.mongodb.user"));
                //密码
                map.put("password",getSingleConfigByServerId_Upgrade(serverId, "outer.weaver.im.mongodb.pwd"));
                //副本集地址
                map.put("addrs",getSingleConfigByServerId_Upgrade(serverId, "outer.weaver.im.mongodb.addrs"));
                //连接参数
                map.put("urlParam",getSingleConfigByServerId_Upgrade(serverId, "outer.weaver.im.mongodb.urlParam"));
                //是否采用数据库连接方式
                map.put("usesql",getSingleConfigByServerId_Upgrade(serverId, "weaver.im.mongodb.usesql"));
                //replicaset
                map.put("replicaset", getSingleConfigByServerId_Upgrade(serverId, "outer.weaver.im.mongodb.replicaset"));
                map.put("dataId", dataId);
                //0：不使用outer信息补充，1:使用outer信息补充
                map.put("useOuter","1");
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("获取mongodb连接参数失败：" + e.getMessage());
        }
    }
    /**
     * Returns the primary settings when usesql is "1". Otherwise it returns the outer settings if
     * any of host, username, password, port or database is non-blank there, and falls back to the
     * primary settings if not. addrs alone does not count as an outer configuration.
     */
    public Map<String,String> getMongoDbConfig(String serverId) throws Exception {
        if (Util.isBlank(serverId)) {
            throw new Exception("serverId不能为空！");
        }
        UpServerInfo upServerInfo = (UpServerInfo) usim.getServerInfosByID(serverId).get(0);
        String serverName = upServerInfo.getServerName();
        try {
            Map<String, String> map = getMongoDbParam(serverId,false);
            if (Util.null2String(map.get("usesql")).equals("1")) {
                //使用数据库连接方式
                return map;
            } else {
                Map<String, String> outerMap = getMongoDbParam(serverId,true);
                if (!Util.isBlank(outerMap.get("host"))
                        || !Util.isBlank(outerMap.get("username")) || !Util.isBlank(outerMap.get("password"))
                        || !Util.isBlank(outerMap.get("port")) || !Util.isBlank(outerMap.get("database"))) {
                    return outerMap;
                } else {
                    //未配置outer信息，使用默认信息
                    logger.info("###未发现mongo的outer数据库信息，尝试使用默认的mongodb数据库信息[尝试使用mongo的outer数据库信息补充，但未发现配置]");
                    return map;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("###ERROR###服务：" + serverName + "获取Nacos配置异常---e.getMsg:" + e.getMessage());
            // Only the message is kept in the rethrown exception; the original stack trace is
            // printed above, not chained.
            throw new Exception(e.getMessage());
        }
    }
    private static void checkMongodbParams(String serverName, String dataId, String name, String ip, String port, String user, String pwd, String addrs,boolean useOuter) throws Exception {
        String nacosAddress = "";
        boolean isStandAlone = false;
        try {
            isStandAlone = NacosService.isStandAlone();
            nacosAddress = NacosUtil.queryConfigCenter("nacos");;
            //标准化处理，nacos地址后面统一拼接/nacos
            if (!Util.isBlank(nacosAddress) && !nacosAddress.endsWith("/nacos")) {
                nacosAddress += "/nacos";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String errorMsg = "";
        if ((Util.isBlank(addrs)) && (Util.isBlank(ip) || Util.isBlank(port))) {
            errorMsg = (useOuter ? "outer." : "") + "weaver.im.mongodb.ip/port存在空值，addrs不存在";
        } else if (Util.isBlank(user)) {
            errorMsg = (useOuter ? "outer." : "") + "weaver.im.mongodb.user为空值";
        } else if (Util.isBlank(pwd)) {
            errorMsg = (useOuter ? "outer." : "") + "weaver.im.mongodb.pwd为空值";
        } else if (Util.isBlank(name)) {
            errorMsg = (useOuter ? "outer." : "") + "weaver.im.mongodb.name为空值";
        }
        if (errorMsg.length() > 0) {
            String fullMsg = "获取mongodb数据库连接参数" + errorMsg + "。";
            // dataId is added only when present, unlike checkDBParams, which always appends it.
            if (Util.isNotBlank(dataId)) {
                fullMsg += "dataId=" + dataId;
            }
            if (!Util.isBlank(nacosAddress)) {
                fullMsg += "，nacos地址：" + nacosAddress + "，请检查配置是否正确。";
            }
            if (isStandAlone) {
                fullMsg += "，环境类型：单体模式";
            }
            // The log line masks ip, port and pwd but writes user and addrs as they are.
            logger.info("###ERROR###服务：" + serverName + "获取数据库连接失败！name:" + name +"----ip:*** ----port:*** ----user:" + user + "----pwd:*** ----addrs:" + addrs);
            throw new Exception(fullMsg);
        }
    }

    //以下获取方法都来自nacos上的配置，用的是升级包里面的方法
    public static String getSingleConfigByServerId_Upgrade(String serverId, String key) throws Exception {
        // Returns null for a blank serverId or key, or when the server lookup fails. It throws
        // when the server has no data id. The key "dataId", matched case-insensitively, returns
        // the data id itself without reading any file; every other key is read from the data id's
        // files.
        if (StringUtils.isAnyBlank(serverId, key)) {
            return null;
        }
        String dataId;
        try {
            // Uses a new UpServerInfoManager for each call rather than the shared usim field.
            dataId = ((UpServerInfo) new UpServerInfoManager().getServerInfosByID(serverId).get(0)).getDataId();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (Util.isBlank(dataId)) {
            throw new Exception("无法获取服务serverId:" + serverId + "的data_id信息！");
        }
        if (key.equalsIgnoreCase("dataId")) {
            return dataId;
        } else {
            return getSingleConfigByDataId_Upgrade(dataId, key);
        }
    }
    /**
     * dataId may be a comma-separated list. Each trimmed entry is turned into a file path under
     * group DEFAULT_GROUP and loaded, and the first file with a non-blank value wins. For example,
     * with "a.properties, b.properties" and the key only in b, b's value is used.
     * NacosUtil.getEnvValue gets the last word on the value.
     */
    public static String getSingleConfigByDataId_Upgrade(String dataId, String key) throws Exception {
        String value = null;
        Properties resolvedProperties = null;
        // A null dataId throws NullPointerException here.
        String[] dataIdArr = dataId.split(",");
        for (String singleDataId : dataIdArr) {
            String path = NacosUtil.getProp4Upgrade("DEFAULT_GROUP", singleDataId.trim());
            Properties properties = PropUtil.getProperties(new File(path));
            value = properties.getProperty(key);
            // If no file has a non-blank value, value keeps whatever the last file returned (null
            // or blank) and resolvedProperties stays null.
            if (!Util.isBlank(value)) {
                resolvedProperties = properties;
                break;
            }
        }
        if (StrUtil.isNotBlank(value)) {
            value = value.trim();
            //当前key是数据库判断相关，并且value是${}结构占位符，进行解析。value形似${baseconn.username}
            if (value.startsWith("${") && value.endsWith("}") && StrUtil.equalsAnyIgnoreCase(key, "spring.datasource.username", "spring.datasource.password", "spring.datasource.url", "spring.datasource.driver-class-name")) {
                // "${baseconn.username}" gives realKey "baseconn.username". It is resolved one
                // level deep, in the same file only, and only for the four spring.datasource
                // connection keys.
                String realKey = value.substring(2, value.length() - 1);
                // 在同一份属性文件中查找
                String resolved = resolvedProperties != null ? resolvedProperties.getProperty(realKey) : null;
                // A blank or self-referencing result leaves the placeholder text in value
                // unchanged.
                if (StrUtil.isNotBlank(resolved) && !resolved.equals(value)) {
                    value = resolved.trim();
                }
            }
        }
        // Called even when value is null, with the full, possibly comma-separated dataId string.
        value = NacosUtil.getEnvValue(dataId,key,value);
        return value;
    }

    //====获取方法结束====

    public boolean executeQuery(String serverId, String sqlText, Object... params) {
        // Each call opens and closes its own connection; rows land in this instance's fields,
        // replacing those of any earlier query.
        return executeSqlNew(serverId, sqlText, true, params);
    }

    public boolean executeUpdate(String serverId, String sqlText, Object... params) {
        return executeSqlNew(serverId, sqlText, false, params);
    }

    /**
     * Returns -1 on any parse failure, null included, so a real -1 cannot be told apart from a
     * failure; for example, "12.5" gives -1.
     */
    public int getIntValue(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Same -1-on-failure rule as getIntValue.
     */
    public float getFloatValue(String value) {
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Same -1-on-failure rule as getIntValue.
     */
    public double getDoubleValue(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Resolves the connection from the server's config and delegates. Config or connection errors
     * are logged and give false instead of an exception. The inner overload already closes the
     * connection; a second close is a no-op under JDBC.
     */
    public boolean executeSqlNew(String serverId, String sqlText, boolean isQuerySql, Object... params) {
        Connection conn = null;
        try {

            conn = getConnection(serverId);

            return executeSqlNew(conn, sqlText, isQuerySql, params);
        } catch (Exception e) {
            logger.error(e);
            e.printStackTrace();
            return false;

        } finally {
            try {
                if (conn != null) conn.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 取结果集记录数.
     *
     * @return 记录数
     */
    public int getCounts() {
        // Row count of the last parsed result set; an update does not clear it.
        return array.size();
    }

    /**
     * Derived from the first row's length, so a query with columns but no rows reports 0.
     */
    public int getColCounts() {
        if (array.isEmpty()) {
            return 0;
        }
        Object[] values = (Object[]) array.get(0);
        return values.length;
    }

    /**
     * Returns the internal array itself; changes by the caller affect later name lookups.
     */
    public String[] getColumnName() {
        return columnName;
    }

    public int[] getColumnType() {
        return columnType;
    }

    /**
     * 1-based: getColumnName(1) reads columnName[0].
     */
    public String getColumnName(int columnIndex) {
        return columnName[columnIndex - 1];
    }

    /**
     * Reads column columnIndex (1-based) of the current row and trims it. It returns "" when there
     * is no current row, when the index is out of range, or for SQL NULL, which parseResultSet
     * stores as "". For example, a cell " abc " gives "abc".
     */
    public String getString(int columnIndex) {
        columnIndex--;
        String s = "";
        if ((array.isEmpty()) || (curpos < 0) || (curpos >= array.size())) {
            return s;
        }
        Object[] obj = (Object[]) array.get(curpos);
        if ((columnIndex >= 0) && (columnIndex
                < obj.length)) {
            try {
                s = obj[
                        columnIndex].

                        toString();
                s = s.trim();

            } catch (Exception e) {
                s =
                        "";
            }

        }
        return s;
    }

    /**
     * The name lookup ignores case; an unknown name gives index -1, which is out of range, so the
     * result is "".
     */
    public String getString(String columnname) {
        return getString(getColumnIndex(columnname));
    }

    /**
     * The cell must hold a Boolean. Any other content, including the "" stored for SQL NULL, makes
     * it throw ClassCastException.
     */
    public boolean getBoolean(int columnIndex) {
        columnIndex--;
        boolean bool = false;
        if ((array.isEmpty()) || (curpos < 0) || (curpos > array.size())) {
            return bool;
        }
        Object[] obj = (Object[]) array.get(curpos);
        try {
            bool = ((Boolean) obj[columnIndex]);
            return bool;
        } catch (Exception e) {
            throw new ClassCastException();
        }
    }

    public boolean getBoolean(String columnName) {
        return getBoolean(getColumnIndex(columnName));
    }

    /**
     * Parses the cell's text. It returns -1 when there is no current row, the index is out of
     * range, or the text is not an integer; a BigDecimal of 12 gives 12, but 12.5 gives -1.
     */
    public int getInt(int columnIndex) {
        columnIndex--;
        int i = -1;
        if ((array.isEmpty()) || (curpos < 0) || (curpos >= array.size())) {
            return i;
        }
        Object[] obj = (Object[]) array.get(curpos);
        if ((columnIndex >= 0) && (columnIndex < obj.length)) {
            i = getIntValue(obj[columnIndex].toString());
        }
        return i;
    }

    public int getInt(String columnname) {
        return getInt(getColumnIndex(columnname));
    }

    /**
     * Gives a stream only for LONGVARBINARY columns, built from the cell's toString() bytes in the
     * platform charset. Other column types give null, and having no current row throws
     * ClassCastException.
     */
    public InputStream getInputStream(int columnIndex) {
        columnIndex--;
        BufferedInputStream bis = null;
        if ((array.isEmpty()) || (curpos < 0) || (curpos > array.size())) {
            throw new ClassCastException();
        } else {
            Object[] obj = (Object[]) array.get(curpos);
            if (columnType[columnIndex] == Types.LONGVARBINARY) {
                byte[] inputByte = new byte[obj[columnIndex].toString().length()];
                inputByte = obj[columnIndex].toString().getBytes();
                bis = new BufferedInputStream(new ByteArrayInputStream(inputByte));
            }
            return bis;
        }
    }

    public InputStream getInputStream(String columnName) {
        return getInputStream(getColumnIndex(columnName));
    }

    /**
     * Returns 0 when there is no current row, but -1 when the text does not parse, which includes
     * the "" stored for SQL NULL.
     */
    public float getFloat(int columnIndex) {
        columnIndex--;
        float f = 0;
        if ((array.isEmpty()) || (curpos < 0) || (curpos > array.size())) {
            return f;
        }
        Object[] obj = (Object[]) array.get(curpos);
        try {
            f = getFloatValue(obj[columnIndex].toString());
        } catch (ClassCastException cce) {
            throw new ClassCastException();
        }
        return f;
    }

    public float getFloat(String columnName) {
        return getFloat(getColumnIndex(columnName));
    }

    /**
     * Same defaults as getFloat: 0 with no current row, -1 for unparseable text or SQL NULL.
     */
    public double getDouble(int columnIndex) {
        columnIndex--;
        double d = 0;
        if ((array.isEmpty()) || (curpos < 0) || (curpos > array.size())) {
            return d;
        }
        Object[] obj = (Object[]) array.get(curpos);
        try {
            d = getDoubleValue(obj[columnIndex].toString());
        } catch (ClassCastException cce) {
            throw new ClassCastException();
        }
        return d;
    }

    public double getDouble(String columnName) {
        return getDouble(getColumnIndex(columnName));
    }

    /**
     * The cell must be a java.util.Date; java.sql.Date and Timestamp values qualify as subclasses.
     * The "" stored for SQL NULL throws ClassCastException, and having no current row returns
     * null.
     */
    public Date getDate(int columnIndex) {
        columnIndex--;
        Date date = null;
        if ((array.isEmpty()) || (curpos < 0) || (curpos > array.size())) {
            return date;
        }
        Object[] obj = (Object[]) array.get(curpos);
        try {
            date = (Date) obj[columnIndex];
        } catch (Exception cce) {
            throw new ClassCastException();
        }
        return date;
    }

    public Date getDate(String columnName) {
        return getDate(getColumnIndex(columnName));
    }

    /**
     * Returns null when there is no current row; a cast failure is logged before
     * ClassCastException is thrown.
     */
    public InputStream getBinaryStream(int columnIndex) {
        columnIndex--;
        InputStream is = null;
        if ((array.isEmpty()) || (curpos < 0) || (curpos > array.size())) {
            return is;
        }
        Object[] obj = (Object[]) array.get(curpos);
        try {
            // A Blob cell, or any cell for "oracle", is read as a Blob; otherwise it must hold an
            // InputStream. Any other content throws ClassCastException.
            if ("oracle".equals(databaseType) || obj[columnIndex] instanceof Blob) {
                is = ((Blob) obj[columnIndex]).getBinaryStream();
            } else {
                is = (InputStream) obj[columnIndex];
            }
        } catch (Exception cce) {
            logger.error(cce);
            throw new ClassCastException();
        }
        return is;
    }

    public InputStream getBinaryStream(String columnName) {
        return getBinaryStream(getColumnIndex(columnName));
    }

    /**
     * Maps a stored 0 to 1; init sets flag to 1 before each parse.
     */
    public int getFlag() {
        return flag == 0 ? 1 : flag;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Puts the cursor before row 0, so the next call to next() lands on the first row.
     */
    public void beforFirst() {
        curpos = -1;
    }

    public boolean first() {
        if (array.isEmpty()) {
            return false;
        }
        curpos = 0;
        return true;
    }

    /**
     * Moves to the last row, at size - 1; false and no move when empty.
     */
    public boolean last() {
        if (array.isEmpty()) {
            return false;
        }
        curpos = (array.size() - 1);
        return true;
    }

    /**
     * Moves past the end; getters then return their no-row defaults, and previous() steps back to
     * the last row.
     */
    public void afterLast() {
        curpos = array.size();
    }

    /**
     * Advances only while a further row exists. With 3 rows, starting at -1, three calls move
     * curpos to 0, 1 and 2 and the fourth returns false, staying on row 2; so while (next())
     * visits each row once.
     */
    public boolean next() {
        if (array.isEmpty()) {
            return false;
        }
        boolean flag = true;
        if (curpos < (array.size() - 1)) {
            curpos += 1;
            return true;
        }
        return false;
    }

    /**
     * Steps back only from positions 1 through size; from row 0 or before the first row it returns
     * false.
     */
    public boolean previous() {
        if (array.isEmpty()) {
            return false;
        }
        if ((curpos > 0) && (curpos <= array.size())) {
            curpos -= 1;
            return true;
        }
        return false;
    }

    /**
     * Row positions are 0-based here, unlike column indexes: absolute(0) selects the first row.
     * Out-of-range values leave the cursor where it was.
     */
    public boolean absolute(int i) {
        if (array.isEmpty()) {
            return false;
        }
        if ((i >= 0) && (i < array.size())) {
            curpos = i;
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive first match, returned 1-based, or -1 when none matches. columnName must
     * already be filled by a parsed query.
     */
    private int getColumnIndex(String columnname) {
        for (int i = 0; i < columnName.length; i++) {
            if (columnName[i].equalsIgnoreCase(columnname)) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Loads the whole result set into memory. SQL NULL becomes "", CLOB and NCLOB become Strings,
     * and every other value, BLOB included, is stored as the driver's object.
     */
    private void parseResultSet(ResultSet resultset) throws Exception {
        // Clears earlier rows and resets the cursor to -1, so callers must call next() or first()
        // before reading.
        init();
        ResultSetMetaData resultsetmetadata = resultset.getMetaData();
        // 返回此 ResultSet 对象中的列数
        final int columnCount = resultsetmetadata.getColumnCount();

        columnName = new String[columnCount];
        columnType = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            columnName[i] = resultsetmetadata.getColumnName(i + 1);
            columnType[i] = resultsetmetadata.getColumnType(i + 1);
        }
        int rowCount = 0;
        while (resultset.next()) {
            Object[] row = new Object[columnCount];
            for (int col = 1; col <= columnCount; col++) {
                final Object tempobj = resultset.getObject(col);
                // Storing "" for NULL means getString and the numeric getters never see null, but
                // the typed casts in getBoolean and getDate fail on such cells.
                if (tempobj == null) {
                    row[col - 1] = "";
                } else {
                    if ((columnType[col - 1] == Types.CLOB)
                            || (columnType[col - 1] == Types.NCLOB)) {
                        Clob clob = null;
                        try {
                            clob = (Clob) (tempobj);
                            if (clob != null) {
                                StringBuffer clobStrBuff = new StringBuffer("");
                                // The text is kept whole, line terminators included. A read
                                // failure stores "".
                                BufferedReader clobin = new BufferedReader(clob.getCharacterStream());
                                int ch;
                                while ((ch = clobin.read()) != -1) {
                                    clobStrBuff = clobStrBuff.append((char) ch);
                                }
                                clobin.close();
                                row[col - 1] = clobStrBuff.toString();
                            } else {
                                row[col - 1] = "";
                            }
                        } catch (Exception se) {
                            row[col - 1] = "";
                        }
                    } else if (columnType[col - 1] == Types.BLOB) {
                        row[col - 1] = tempobj;
                    } else {
                        row[col - 1] = tempobj;
                    }
                }
            }
            array.add(row);
            rowCount++;
        }
    }

    private void init() {
        curpos = (-1);
        flag = 1;
        msg = "";
        array.clear();
    }

    /**
     * Splits argStr at each separator into args; blank or whitespace-only input gives an empty
     * array. Pieces are kept as they are, so "a" + separator + "b" + separator gives ["a", "b",
     * ""]: two separators make three entries.
     */
    private void parseArgument(String argStr) {
        boolean needTransCode = false;
        int i = 0, j = 0;

        if (argStr.trim().equals("")) {
            args = new String[0];
            return;
        }

        for (j = 0; j < argStr.length(); j++) {
            if (argStr.charAt(j) == separator) {
                i++;
            }
        }
        // The array length is the separator count plus one, which matches the pieces the loop
        // below cuts out.
        args = new String[i + 1];

        j = 0;
        i = 0;
        while ((j = argStr.indexOf(separator)) != -1) {
            args[i++] = argStr.substring(0, j);
            argStr = argStr.substring(j + 1);
        }
        args[i] = argStr;
    }

    public boolean isChecksql() {
        return checksql;
    }

    public void setChecksql(boolean checksql) {
        this.checksql = checksql;
    }

    public boolean connectionSuccess(String serverId) {
        return false;
    }

    /**
     * The caller owns the returned connection and must close it; any config or connection error is
     * printed and rethrown unchanged.
     */
    public Connection getConnection(String serverId) throws Exception {
        try {
            Map<String, String> dbparamsMap = getNacosDbConfig(constMap("serverId", serverId));
            Connection c = UpDBHelper.getConnection(dbparamsMap);
            return c;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Uses caller-supplied settings; serverId serves only to name the server in the ApiException
     * thrown when UpDBHelper fails.
     */
    public Connection getConnection(final Map<String, String> dbparamsMap, String serverId) {
        final String serverName = new UpServerInfoManager().getServerNameByID(serverId);
        try {
            final Connection c = UpDBHelper.getConnection(dbparamsMap);
            return c;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, new Object[] {serverName + " 无法获取数据库连接"});
        }
    }

    //获取公共库连接
    public Connection getCommondbConnection() throws Exception {
        // Resolves the commondb settings, logs driver, user and dataId with the url masked, and
        // opens the connection. A null connection counts as a failure. Every Throwable is rethrown
        // as an Exception; when the settings were obtained, the message also carries the dataId,
        // the Nacos address and the standalone flag.
        Map<String, String> dbparamsMap = null;
        try {
            dbparamsMap = getNacosDbConfig(constMap("assignDatabase", "commondb"));
            LoggerUtil.writeInfoLog("获取公共库数据库信息 driver：" + dbparamsMap.get("driver")+" url：" + "* ，user：" + dbparamsMap.get("username")+ " dataId：" + dbparamsMap.get("dataId"));
            Connection c = UpDBHelper.getConnection(dbparamsMap);
            if (c == null) {
                dbparamsMap.remove("password");
                throw new Exception("获取公共库数据库连接失败！");
            }
            return c;
        } catch (Throwable e) {
            LoggerUtil.writeErrorLog(new Exception(e),"获取公共库数据库连接失败");
            e.printStackTrace();
            // dbparamsMap is null when getNacosDbConfig itself failed, so only the original
            // message and cause are reported.
            if (dbparamsMap != null && dbparamsMap.containsKey("dataId")) {
                String dataId = dbparamsMap.get("dataId");

                String nacosAddress = "";
                boolean isStandAlone = false;
                try {
                    isStandAlone = NacosService.isStandAlone();
                    nacosAddress = NacosUtil.queryConfigCenter("nacos");
                    //标准化处理，nacos地址后面统一拼接/nacos
                    if (!Util.isBlank(nacosAddress) && !nacosAddress.endsWith("/nacos")) {
                        nacosAddress += "/nacos";
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                String fullMsg = " 根据公共库数据库配置信息，无法获取数据库连接，dataId=" + dataId;
                if (!Util.isBlank(nacosAddress)) {
                    fullMsg += "，nacos内网地址：" + nacosAddress + "，请检查公共库数据库配置信息是否正确。";
                }
                if (isStandAlone) {
                    fullMsg += "，环境类型：单体模式";
                }
                // Appends the original message and its cause after the context text so both the
                // config hint and the root error appear.
                throw new Exception(fullMsg + e.getMessage() + ">>" + e.getCause());
            } else {
                throw new Exception(e.getMessage() + ">>" + e.getCause());
            }
        }
    }

    /**
     * Same pattern as the serverId overload, but on the commondb connection.
     */
    public boolean executeCommondbSql(String sqlText, boolean isQuerySql, Object... params) {
        Connection conn = null;
        try {
            conn = getCommondbConnection();
            return executeSqlNew(conn, sqlText, isQuerySql, params);
        } catch (Exception e) {
            logger.error(e);
            e.printStackTrace();
            return false;

        } finally {
            try {
                if (conn != null) conn.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the batch on a new commondb connection, which batchExecuteSqlNew commits and closes.
     */
    public boolean batchExecuteCommondbSql(String sqlText, List<Object[]> paramsArray) {
        Connection conn = null;
        try {
            conn = getCommondbConnection();
            return batchExecuteSqlNew(conn, sqlText, paramsArray);
        } catch (Exception e) {
            logger.error(e);
            e.printStackTrace();
            return false;

        } finally {
            try {
                if (conn != null) conn.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 执行数据库操作，执行后提交并关闭连接
     *
     * @param conn       数据库链接
     * @param sqlText    sql操作语句
     * @param isQuerySql 是否为查询语句
     * @param params     占位符参数
     * @return 成功返回true
     */
    public boolean executeSqlNew(Connection conn, String sqlText, boolean isQuerySql, Object... params) {
        if (null == conn) {
            return false;
        }
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sqlText);
            // Binds params in order from index 1. Integers and Floats go through string parsing.
            // null becomes setNull with type 0, which is Types.NULL. A String or Character whose
            // trimmed, lowercased text is "null" (e.g. " NULL ") is also bound as SQL NULL. A
            // Double becomes new BigDecimal(double), its exact binary value, so 0.1 binds as
            // 0.1000000000000000055511151231257827....
            int i = 1;
            if (null != params) {
                for (Object param : params) {
                    if (param instanceof Integer) {
                        ps.setInt(i, getIntValue("" + param));
                    } else if (param instanceof Long) {
                        ps.setLong(i, (Long) param);
                    } else if (param == null) {
                        // The null branch can follow the instanceof branches because instanceof is
                        // false for null.
                        ps.setNull(i, 0);
                    } else if (param instanceof Float) {
                        ps.setFloat(i, getFloatValue("" + param));
                    } else if (param instanceof BigDecimal || param instanceof Double) {
                        ps.setBigDecimal(i, param instanceof BigDecimal ? (BigDecimal) param : new BigDecimal(getDoubleValue("" + param)));
                    } else if (param instanceof java.sql.Date) {
                        ps.setDate(i, (java.sql.Date) param);
                    } else if (param instanceof String || param instanceof Character) {
                        if ("null".equals(("" + param).trim().toLowerCase())) {
                            ps.setNull(i, 0);
                        } else {
                            ps.setString(i, "" + param);
                        }
                    } else if (param instanceof Clob) {
                        ps.setClob(i, (Clob) param);
                    } else if (param instanceof Blob) {
                        ps.setBlob(i, (Blob) param);
                    } else {
                        ps.setObject(i, param);
                    }
                    i++;
                }
            }
            if (isQuerySql) {
                // A Java source creation statement returns no result set, and executeQuery would
                // reject it; the prefix match is case-sensitive and must start at the first
                // character.
                if (sqlText.startsWith("create or replace and compile java")) {
                    //创建java源对象的语句直接执行
                    ps.execute();
                } else {
                    ps.executeQuery();
                }
                ResultSet rs = null;
                try {
                    // When no result set is available, the fields keep the previous query's data
                    // and the method still returns true.
                    rs = ps.getResultSet();
                    if (rs != null) {
                        parseResultSet(rs);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } else {
                // The update count is ignored, so true means only that no exception occurred, even
                // when no row was changed.
                ps.executeUpdate();
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            // 打印数据库执行sql和参数，方便排查
            String sql = sqlText;
            if (!(params == null || params.length <= 0)) {
                for (Object param : params) {
                    sql += "," + param;
                }
            }
            logger.error(sql + "");
            logger.error(e);
            return false;
        } finally {
			// On every path, success or failure, the statement is closed, a commit is attempted
			// and the connection is closed, with errors ignored; a connection passed here cannot
			// be used again afterwards.
			try {
				ps.close();
			} catch (final Exception e) {
			}
            try {
                conn.commit();
            } catch (Exception e) {
            }
            try {
                conn.close();
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Same binding rules except that null is checked first and Integers are bound directly. The
     * statement is closed by try-with-resources, but the connection is neither committed nor
     * closed, so the caller controls the transaction. There is no special path for Java source
     * statements.
     */
    public boolean executeButDontCloseConn(Connection conn, String sqlText, boolean isQuerySql, Object... params) {
        if (null == conn) {
            return false;
        }

        try (PreparedStatement ps = conn.prepareStatement(sqlText))
        {
            int i = 1;
            if (null != params) {
                for (Object param : params) {
                    if (param == null) {
                        ps.setNull(i, 0);
                    } else if (param instanceof Integer) {
                        ps.setInt(i, (Integer) param);
                    } else if (param instanceof Long) {
                        ps.setLong(i, (Long)param);
                    } else if (param instanceof Float) {
                        ps.setFloat(i, getFloatValue("" + param));
                    } else if (param instanceof BigDecimal || param instanceof Double) {
                        ps.setBigDecimal(i, param instanceof BigDecimal ? (BigDecimal) param : new BigDecimal(getDoubleValue("" + param)));
                    } else if (param instanceof java.sql.Date) {
                        ps.setDate(i, (java.sql.Date) param);
                    } else if (param instanceof String || param instanceof Character) {
                        if ("null".equals(("" + param).trim().toLowerCase())) {
                            ps.setNull(i, 0);
                        } else {
                            ps.setString(i, "" + param);
                        }
                    } else if (param instanceof Clob) {
                        ps.setClob(i, (Clob) param);
                    } else if (param instanceof Blob) {
                        ps.setBlob(i, (Blob) param);
                    } else {
                        ps.setObject(i, param);
                    }
                    i++;
                }
            }
            if (isQuerySql) {
                ps.executeQuery();
                ResultSet rs = null;
                try {
                    rs = ps.getResultSet();
                    if (rs != null) {
                        parseResultSet(rs);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } else {
                ps.executeUpdate();
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            // 打印数据库执行sql和参数，方便排查
            String sql = sqlText;
            if (!(params == null || params.length <= 0)) {
                for (Object param : params) {
                    sql += "," + param;
                }
            }
            logger.error(sql + "");
            logger.error(e);
            return false;
        }
    }

    /**
     * Each Object[] fills one batch entry, and the whole batch runs in one executeBatch call
     * before commit and close. A null entry adds a batch row without binding anything, so JDBC
     * reuses the values left from the previous row. On failure only the SQL is logged, not the
     * parameters.
     */
    public boolean batchExecuteSqlNew(Connection conn, String sqlText, List<Object[]> paramsArray) {
        if (null == conn) {
            return false;
        }
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sqlText);
            for (Object[] params : paramsArray) {
                int i = 1;
                if (null != params) {
                    for (Object param : params) {
                        if (param instanceof Integer) {
                            ps.setInt(i, getIntValue("" + param));
                        } else if (param instanceof Long) {
                            ps.setLong(i, (Long) param);
                        } else if (param == null) {
                            ps.setNull(i, 0);
                        } else if (param instanceof Float) {
                            ps.setFloat(i, getFloatValue("" + param));
                        } else if (param instanceof BigDecimal || param instanceof Double) {
                            ps.setBigDecimal(i, param instanceof BigDecimal ? (BigDecimal) param : new BigDecimal(getDoubleValue("" + param)));
                        } else if (param instanceof java.sql.Date) {
                            ps.setDate(i, (java.sql.Date) param);
                        } else if (param instanceof String || param instanceof Character) {
                            if ("null".equals(("" + param).trim().toLowerCase())) {
                                ps.setNull(i, 0);
                            } else {
                                ps.setString(i, "" + param);
                            }
                        } else if (param instanceof Clob) {
                            ps.setClob(i, (Clob) param);
                        } else if (param instanceof Blob) {
                            ps.setBlob(i, (Blob) param);
                        } else {
                            ps.setObject(i, param);
                        }
                        i++;
                    }
                }
                ps.addBatch();
            }
            ps.executeBatch();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            // 打印数据库执行sql，方便排查
            String sql = sqlText;
            logger.error(sql + "");
            logger.error(e);
            return false;
        } finally {
            try {
                ps.close();
            } catch (final Exception e) {
            }
            try {
                conn.commit();
            } catch (Exception e) {
            }
            try {
                conn.close();
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Same batch binding as batchExecuteSqlNew, but after a null check on all three inputs; the
     * connection is not committed or closed.
     */
    public boolean batchExecuteButDontCloseConn(Connection conn,String sql, List<Object[]> paramsArray) {
        if (conn == null || sql == null || paramsArray == null) {
            return false;
        }
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (Object[] params : paramsArray) {
                int i = 1;
                if (null != params) {
                    for (Object param : params) {
                        if (param == null) {
                            ps.setNull(i, 0);
                        } else if (param instanceof Integer) {
                            ps.setInt(i, (Integer) param);
                        } else if (param instanceof Long) {
                            ps.setLong(i, (Long)param);
                        } else if (param instanceof Float) {
                            ps.setFloat(i, getFloatValue("" + param));
                        } else if (param instanceof BigDecimal || param instanceof Double) {
                            ps.setBigDecimal(i, param instanceof BigDecimal ? (BigDecimal) param : new BigDecimal(getDoubleValue("" + param)));
                        } else if (param instanceof java.sql.Date) {
                            ps.setDate(i, (java.sql.Date) param);
                        } else if (param instanceof String || param instanceof Character) {
                            if ("null".equals(("" + param).trim().toLowerCase())) {
                                ps.setNull(i, 0);
                            } else {
                                ps.setString(i, "" + param);
                            }
                        } else if (param instanceof Clob) {
                            ps.setClob(i, (Clob) param);
                        } else if (param instanceof Blob) {
                            ps.setBlob(i, (Blob) param);
                        } else {
                            ps.setObject(i, param);
                        }
                        i++;
                    }
                }
                ps.addBatch();
            }
            ps.executeBatch();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            // 打印数据库执行sql，方便排查
            logger.error(sql);
            logger.error(e);
            return false;
        }

    }

    /**
     * Reads the server's config and maps its dbtype, lowercased and trimmed, through
     * DBTypeEnum.nameOf again; a blank type returns "".
     */
    public static String getOrgindbtype(String serverId) throws Exception {
        Map<String, String> dbparamsMap = getNacosDbConfig(constMap("serverId", serverId));
        String dbType = Util.null2String(dbparamsMap.get("dbtype")).toLowerCase().trim();
        if (Util.isBlank(dbType)) return "";
        DBTypeEnum dbTypeEnum = DBTypeEnum.nameOf(dbType);
        return dbTypeEnum.orgindbType();
    }

    /**
     * Uses the commondb settings first. If their dbtype is blank, it walks the E10 server list and
     * takes the first server with a main db whose type resolves; per-server errors are printed and
     * skipped. It returns "" when nothing resolves.
     */
    public static String getCommondbOrgindbtype() throws Exception {
        Map<String, String> dbparamsMap = getNacosDbConfig(constMap("assignDatabase", "commondb"));
        String dbType = Util.null2String(dbparamsMap.get("dbtype")).toLowerCase().trim();
        if (Util.isBlank(dbType)) {
            List<UpServerInfo> e10ServerInfoList = usim.getE10ServerInfoList();
            for (UpServerInfo usi : e10ServerInfoList) {
                try {
                    if (!Util.isBlank(usi.getMainDb())) {
                        dbType = getOrgindbtype(usi.getServerId());
                        if (!Util.isBlank(dbType)) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (Util.isBlank(dbType)) return "";
        DBTypeEnum dbTypeEnum = DBTypeEnum.nameOf(dbType);
        return dbTypeEnum.orgindbType();
    }

    /**
     * Looks for a configured type in this order: the server's spring.datasource,
     * weaver.datasource.master, commondb.spring.datasource and weaver.datasource.ds0 dbType keys,
     * then the same four keys in weaver.properties. The first non-blank one is trimmed and
     * resolved through DBTypeEnum.nameOf, and an unresolvable name throws. Only when none is set
     * is the driver class matched against the keyword table.
     */
    private static String getDBType(String serverId, String driverClasses) throws Exception {
        String dbtype = null;

        if (!Util.isBlank(serverId)) {
            //首先从当前服务的配置中去获取dbType信息
            dbtype = getSingleConfigByServerId_Upgrade(serverId, "spring.datasource.dbType");
            if (Util.isBlank(dbtype)) {
                dbtype = getSingleConfigByServerId_Upgrade(serverId, "weaver.datasource.master.dbType");
            }
            if (Util.isBlank(dbtype)) {
                dbtype = getSingleConfigByServerId_Upgrade(serverId, "commondb.spring.datasource.dbType");
            }
            if (Util.isBlank(dbtype)) {
                dbtype = getSingleConfigByServerId_Upgrade(serverId, "weaver.datasource.ds0.dbType");
            }
        }
        if (Util.isBlank(dbtype)) {
            //如果没有的话，从weaver.properties配置文件中获取dbType
            dbtype = getSingleConfigByDataId_Upgrade("weaver.properties", "spring.datasource.dbType");
            if (Util.isBlank(dbtype)) {
                dbtype = getSingleConfigByDataId_Upgrade("weaver.properties", "weaver.datasource.master.dbType");
            }
            if (Util.isBlank(dbtype)) {
                dbtype = getSingleConfigByDataId_Upgrade("weaver.properties", "commondb.spring.datasource.dbType");
            }
            if (Util.isBlank(dbtype)) {
                dbtype = getSingleConfigByDataId_Upgrade("weaver.properties", "weaver.datasource.ds0.dbType");
            }
        }

        if (!Util.isBlank(dbtype)) {
            DBTypeEnum dbTypeEnum = DBTypeEnum.nameOf(dbtype.trim());
            if (dbTypeEnum != null) {
                return dbTypeEnum.orgindbType();
            } else {
                String errMsg = "获取服务的dbType类型失败！无法解析的数据库类型：" + dbtype+"，对应的serverId:"+serverId;
                throw new Exception(errMsg);
            }
        }

        if (Util.isBlank(dbtype)) {
            //如果还是没有的话，则通过driver来匹配
            Map<String, DBTypeEnum> driverToDbType = new HashMap<>();
            driverToDbType.put("mysql", DBTypeEnum.MYSQL);
            driverToDbType.put("oracle", DBTypeEnum.ORACLE);
            driverToDbType.put("dm", DBTypeEnum.DM);
            driverToDbType.put("sqlserver", DBTypeEnum.SQLSERVER);
            driverToDbType.put("oscar", DBTypeEnum.ST);
            driverToDbType.put("kingbase", DBTypeEnum.JC);
            driverToDbType.put("gbase", DBTypeEnum.NT);
            driverToDbType.put("zenith", DBTypeEnum.GS);
            driverToDbType.put("oceanbase", DBTypeEnum.OBORACLE);
            driverToDbType.put("postgresql", DBTypeEnum.PG);
            driverToDbType.put("pg", DBTypeEnum.PG);
            driverToDbType.put("og", DBTypeEnum.OG);
            driverToDbType.put("ogoracle", DBTypeEnum.OGORACLE);
            driverToDbType.put("highgo", DBTypeEnum.HG);
            driverToDbType.put("gaussdb", DBTypeEnum.OG);
            driverToDbType.put("db2", DBTypeEnum.DB2);
            driverToDbType.put("ob", DBTypeEnum.OB);

            // HashMap iteration order is unspecified, so if a driver name matches several entries,
            // which one wins is not set by the order of the put calls. A null driver or no match
            // returns "".
            for (Map.Entry<String, DBTypeEnum> entry : driverToDbType.entrySet()) {
                //同时匹配驱动类名和关键字
                if (driverClasses != null && (!entry.getValue().driver().isEmpty() && driverClasses.toLowerCase().contains(entry.getValue().driver().toLowerCase()) || driverClasses.toLowerCase().contains(entry.getKey().toLowerCase()))) {
                    return entry.getValue().orgindbType();
                }
            }
        }

        return "";
    }

    /**
     * Returns "" for null and toString() for anything else, without trimming.
     */
    public String null2String(Object par) {
        return (par == null) ? "" : par.toString();
    }
}
