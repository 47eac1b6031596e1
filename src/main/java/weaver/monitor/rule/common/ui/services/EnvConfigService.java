/*
 * Rewrites the configuration files staged in a task's target folder so that database, domain,
 * surrounding-service, Redis, Elasticsearch, IM and ELK settings live once in
 * weaver-env.properties, while each service file refers to them through ${env.…} placeholders.
 * updateEnvConfig is the entry point: it picks the add-install path or the normal path, then runs
 * the steps in a fixed order and stops at the first false. Most steps read the env file, add
 * blocks of "env." lines each introduced by a JSON marker comment, and then overwrite keys in
 * service files, so later steps read what earlier steps wrote. updateAroundConfig fills the shared
 * static ConfigProcess.AROUND_CONFIG_MAP when it is empty, and updateElasticsearch reads from that
 * map. On container installs, files are also pulled from Nacos and pushed back after editing.
 */
package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.ConfigProcess;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;

/**
 * Keeps no state of its own; each method rebuilds its paths from taskId as NACOS_FILE_PATH +
 * taskId + separator + "target" + separator + file name. For example, with taskId "t1" and a Unix
 * separator, the env file is NACOS_FILE_PATH + "t1/target/weaver-env.properties".
 */
public class EnvConfigService {
    /**
     * Returns true on success or when the work is skipped, and false on any failed step or
     * exception. The order matters: updateIMConfig reads the Redis deploy placeholder and the
     * sentinel and cluster env keys that updateAroundConfig has just written, and the ELK steps
     * come last because they also push to Nacos.
     */
    public boolean updateEnvConfig(String taskId) {
        // The add-install shortcut runs only when all three checks pass. It skips the domain,
        // surrounding-service, IM and ELK steps, and only copies E10's env file and merges the
        // database settings.
        if (ServiceUtil.isAdd(taskId) && NacosService.onlySecondev(taskId) && NacosService.isStandAlone(taskId)) {
            return updateEnvConfigForAddInstall(taskId);
        }
        // A non-normal install counts as success, so the caller goes on with no file touched.
        if (!ServiceUtil.isNormal(taskId)) {
            LogUtil.writeLog("非普通安装，跳过处理weaver-env.properties");
            return true;
        }
        try {
            LogUtil.writeLog("开始处理env中的domain配置");
            boolean domains = updateEnvDomains(taskId);
            LogUtil.writeLog("env中的domain配置处理完成，结果：" + domains);
            if (!domains) {
                return false;
            }
            LogUtil.writeLog("开始处理env中的周边服务配置");
            boolean around = updateAroundConfig(taskId);
            LogUtil.writeLog("处理env中的周边服务配置完成，结果：" + around);
            if (!around) {
                return false;
            }

            LogUtil.writeLog("开始将各个服务的数据库连接配置整合到weaver-env.properties");
            boolean envDBProp = createEnvDBProp(taskId);
            LogUtil.writeLog("各个服务的数据库连接配置整合到weaver-env.properties中完成，结果：" + envDBProp);
            if (!envDBProp) {
                return false;
            }
            LogUtil.writeLog("开始处理weaver-im.properties");
            // Runs after updateAroundConfig because it resolves the Redis deploy mode through the
            // env file, which that step may have just extended.
            boolean updateIMConfigResult = updateIMConfig(taskId);
            LogUtil.writeLog("weaver-im.properties处理完成，结果：" + updateIMConfigResult);
            if (!updateIMConfigResult) {
                return false;
            }
            //判断是否为容器
            if (!ServiceUtil.isContainer(taskId)) {
                return true;
            }
            // The ELK steps run only for container installs. Front-monitor goes first because its
            // branch is the one that adds or refreshes the env.elk.* keys that the architecture
            // file is then pointed at.
            boolean updateELKEnvFront = updateELKEnv(taskId, "weaver-front-monitor-service.properties");
            if (!updateELKEnvFront) {
                return false;
            }
            boolean updateELKEnvArch = updateELKEnv(taskId, "weaver-architecture-service.properties");

            // Once front-monitor has succeeded, the overall result is simply the architecture
            // step's result.
            if (updateELKEnvArch) {
                return true;
            }
            return false;
        } catch (Exception e) {
            // Any exception thrown by any step ends here as false. Files already written by
            // earlier steps stay as they are; nothing is rolled back.
            LogUtil.writeErrorLog("更新env配置文件发生异常，原因：", e);
            return false;
        }
    }

    /**
     * Only the database merge decides the result. When no E10 server is found, the copy just logs,
     * and createEnvDBProp still runs against whatever env file is already in the target folder.
     */
    public boolean updateEnvConfigForAddInstall(String taskId) {
        LogUtil.writeLog("开始将E10的weaver-env.properties拷贝过来");
        copyE10EnvFile(taskId);
        LogUtil.writeLog("开始将各个服务的数据库连接配置整合到weaver-env.properties");
        boolean envDBProp = createEnvDBProp(taskId);
        LogUtil.writeLog("各个服务的数据库连接配置整合到weaver-env.properties中完成，结果：" + envDBProp);
        if (!envDBProp) {
            return false;
        }
        return true;
    }

    /**
     * Picks one E10 server and downloads its config-center weaver-env.properties into the task's
     * target folder, replacing the local copy. It returns false only when no E10 server is
     * registered; once the download call returns, it reports true.
     */
    private static boolean copyE10EnvFile(String taskId) {
        List<ServerInfo> e10ServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        if (e10ServerInfos.isEmpty()) {
            LogUtil.writeLog("未找到E10服务");
            return false;
        }
        ServerInfo serverInfo;
        // Prefers an E10 server that sits on the master monitor machine, otherwise takes the first
        // one. Example: servers A on machine 3 and B on machine 7, with 7 the master, gives B; if
        // neither machine is the master, A is used.
        if (e10ServerInfos.stream().anyMatch(s -> MachineInfoManager.getInstance().isMasterMonitor(s.getMachineInfo().getId()))) {
            serverInfo = e10ServerInfos.stream().filter(s -> MachineInfoManager.getInstance().isMasterMonitor(s.getMachineInfo().getId())).collect(Collectors.toList()).get(0);
        } else {
            serverInfo = e10ServerInfos.get(0);
        }

        String file = "weaver-env.properties";
        String target = Paths.get(InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + file).toString();
        RemoteFileUtil.getFile(Paths.get(serverInfo.getServerDir(), "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/" + file).toString(), target, serverInfo.getMachineInfo().getId());
        return true;
    }

    /**
     * Walks the task's server-machine rows and gives every service that has a main_db its own
     * env.<server>.spring.datasource.* block, then handles the shared commondb settings once at
     * the end. The first failing service returns false, and services after it are left
     * unprocessed.
     */
    public boolean createEnvDBProp(String taskId) {
        List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        // With no rows, the method returns true at once, so updateCommonDdEnv is not reached
        // either.
        if (ObjectUtils.isEmpty(serverMachineList)) {
            LogUtil.writeLog("没有查到serverMachineList，taskId=" + taskId);
            return true;
        }

        for (Map<String, Object> map : serverMachineList) {

            String serverName = (String) map.get("server_name");
            Map<String, Object> serverMap = MicroServerManager.getInstance().queryAllMicroByServerName(serverName);
            String dataId = (String) serverMap.get("data_id");

            String mainDb = (String) serverMap.get("main_db");
            // A service without a main database keeps its own datasource settings and gets no env
            // block.
            if (StringUtils.isEmpty(mainDb)) {
                LogUtil.writeLog(serverName + "的maindb为空，无需处理");
                continue;

            }
            Integer isMerge = (Integer) serverMap.get("is_merge");
            // Both null and 0 mean a plain service that uses its own data_id; any other integer
            // takes the merged-module path.
            if (isMerge == null || isMerge == 0) {
                if (!updateEnvDbProp(taskId, serverName, dataId)) {
                    return false;
                }
            } else {
                // A merged service with no sub-modules blocks the install, because there is no
                // file to migrate.
                List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryByServiceName(taskId, serverName);
                if (ObjectUtils.isEmpty(mergeModuleList)) {
                    LogUtil.writeLog(serverName + "的子服务为空，阻断安装");
                    return false;
                }
                boolean finalResult = true;
                // Every sub-module is tried even after one fails, so each failure gets its own log
                // line; the service fails afterwards if any sub-module failed.
                for (MergeModule mergeModule : mergeModuleList) {
                    String serviceInclude = mergeModule.getServiceInclude();
                    Map<String, Object> subServerMap = MicroServerManager.getInstance().queryAllMicroByServerName(serviceInclude);
                    String subMainDb = (String) subServerMap.get("main_db");
                    if (StringUtils.isEmpty(subMainDb)) {
                        LogUtil.writeLog(serviceInclude + "的maindb为空，无需处理");
                        continue;
                    }
                    String subDataId = (String) subServerMap.get("data_id");

                    // The parent's serverName is passed with the sub-module's file. Example:
                    // parent "p" with modules a and b makes both files refer to
                    // ${env.p.spring.datasource.url}. The env block is written only by the first
                    // call, because the second call finds env.p.spring.datasource.url already
                    // present.
                    boolean b = updateEnvDbProp(taskId, serverName, subDataId);
                    if (!b) {
                        LogUtil.writeLog(serverName + "的子服务" + serviceInclude + "，配置文件" + subDataId + "处理数据库连接失败");
                        finalResult = false;
                    }

                }
                if (!finalResult) {
                    return false;
                }
            }


        }

        // commondb is handled once, after every service, and its result decides the return value.
        boolean b = updateCommonDdEnv(taskId);
        if (!b) {
            return false;
        }
        return true;

    }


    /**
     * Moves one service file's datasource settings into the env file and replaces them with
     * placeholders. Running it again is harmless: once the file's url already refers to the env
     * key, it returns before writing anything.
     */
    public boolean updateEnvDbProp(String taskId, String serverName, String dataId) {
        // weaver-im-fix.properties is never migrated and counts as success.
        if ("weaver-im-fix.properties".equals(dataId)) {
            return true;

        }
        // A comma list is handled one file at a time. Example: "a.properties,b.properties" makes
        // two recursive calls, both run even if the first fails, and the result is false if either
        // fails. The parts are not trimmed, so a space after a comma becomes part of the next file
        // name.
        if (dataId.contains(",")) {
            String[] split = dataId.split(",");
            boolean result = true;
            for (String s : split) {
                boolean b = updateEnvDbProp(taskId, serverName, s);
                if (!b) {
                    result = false;
                }
            }
            return result;

        }

        String filePath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + dataId;

        String url = PropUtil.getProperties(filePath, "spring.datasource.url");
        String envUrlKey = "env." + serverName + ".spring.datasource.url";

        // Example: for serverName "svc", a url that contains "${env.svc.spring.datasource.url}"
        // means this file was already migrated.
        if (StringUtils.isNotBlank(url) && url.contains("${" + envUrlKey + "}")) {
            return true;
        }


        String envPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-env.properties";
        String envUrl = PropUtil.getProperties(envPath, "env." + serverName + ".spring.datasource.url");
        // The block is added only when the env url is missing. A key that is present but blank
        // also counts as missing, so a new block with the same keys is appended after it.
        if (StringUtils.isBlank(envUrl)) {
            List<String> addList = new ArrayList<>();
            // weaver-im gets two groups from DBUtil.getIMDbInfo: the env.weaver.im.driver.* and
            // database-name keys, then the standard datasource keys. The driver url comes from the
            // "url" entry, while the datasource url comes from "jdbcUrl".
            if ("weaver-im".equals(serverName)) {
                Map<String, Object> imDbInfo = DBUtil.getIMDbInfo(taskId);

                addList.add("");
                addList.add("# " + serverName + "本身使用的数据库连接信息");
                // Each value line is preceded by the same env marker comment, and a blank line and
                // a heading separate this block from the lines before it.
                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add("env.weaver.im.driver.sqlname=" + imDbInfo.get("sqlName"));
                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add("env.weaver.im.driver.url=" + imDbInfo.get("url"));
                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add("env.weaver.im.driver.user=" + imDbInfo.get("user"));
                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add("env.weaver.im.driver.pwd=" + imDbInfo.get("pwd"));
                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add("env.weaver.im.mysql.dbname=" + imDbInfo.get("dbIm"));
                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add("env.weaver.im.dbeteams=" + imDbInfo.get("dbEteams"));

                addList.add("");
                addList.add("# " + serverName + " 数据库连接信息");
                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add("env." + serverName + ".spring.datasource.dbType=" + imDbInfo.get("dbType"));
                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add("env." + serverName + ".spring.datasource.driver-class-name=" + imDbInfo.get("driver"));
                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add("env." + serverName + ".spring.datasource.url=" + imDbInfo.get("jdbcUrl"));
                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add("env." + serverName + ".spring.datasource.username=" + imDbInfo.get("user"));
                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add("env." + serverName + ".spring.datasource.password=" + imDbInfo.get("pwd"));
            } else {

                // Values come from the service file itself. A missing value is joined in as the
                // text "null", because Java string concatenation turns null into that text.
                String dbtype = PropUtil.getProperties(filePath, "spring.datasource.dbType");
                // GoldenDB is recorded with MySQL's type in lower case; every other type, null
                // included, is copied as read.
                if (DBTypeEnum.GOLDENDB.orgindbType().equalsIgnoreCase(dbtype)) {
                    dbtype = DBTypeEnum.MYSQL.orgindbType();
                    dbtype = dbtype.toLowerCase();

                }

                addList.add("");
                addList.add("# " + serverName + " 数据库连接信息");
                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add("env." + serverName + ".spring.datasource.dbType=" + dbtype);

                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add("env." + serverName + ".spring.datasource.driver-class-name=" + PropUtil.getProperties(filePath, "spring.datasource.driver-class-name"));
                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add("env." + serverName + ".spring.datasource.url=" + PropUtil.getProperties(filePath, "spring.datasource.url"));
                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add("env." + serverName + ".spring.datasource.username=" + PropUtil.getProperties(filePath, "spring.datasource.username"));
                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add("env." + serverName + ".spring.datasource.password=" + PropUtil.getProperties(filePath, "spring.datasource.password"));
            }


            // The env file must already exist, because the new lines are appended to its current
            // content and not used to create it.
            File file = new File(envPath);
            if (!file.exists()) {
                LogUtil.writeLog(envPath + "文件不存在，进行阻断");
                return false;
            }
            // Reads every line, appends the block, and rewrites the whole file joined with the
            // platform line separator.
            List<String> contend = FileUtil.getLineContendByChart(file, "utf-8");
            contend.addAll(addList);
            FileUtil.write(envPath, String.join(System.lineSeparator(), contend));
        }


        // The placeholders are written into the service file whether the env block was just added
        // or already existed.
        Map<String, Object> propMap = new HashMap<>();
        // For weaver-im, the keys keep the service-name prefix. For example,
        // "weaver-im.spring.datasource.url" becomes "${env.weaver-im.spring.datasource.url}".
        // dbeteams and a secret flag are added as well.
        if ("weaver-im".equals(serverName)) {
            propMap.put("weaver.im.dbeteams", "${env.weaver.im.dbeteams}");

            Map<String, Object> imDbInfo = DBUtil.getIMDbInfo(taskId);
            String dbType = (String) imDbInfo.get("dbType");

            String secret = "";
            // The secret flag is "1" only when the IM database type equals the ST or DM type
            // string; any other value, null included, gives "0".
            if (!DBTypeEnum.ST.orgindbType().equals(dbType) && !DBTypeEnum.DM.orgindbType().equals(dbType)) {
                secret = "0";
            } else {
                secret = "1";
            }
            propMap.put("weaver.im.driver.secret", secret);

            propMap.put(serverName + ".spring.datasource.dbType", "${env." + serverName + ".spring.datasource.dbType}");
            propMap.put(serverName + ".spring.datasource.url", "${env." + serverName + ".spring.datasource.url}");
            propMap.put(serverName + ".spring.datasource.username", "${env." + serverName + ".spring.datasource.username}");
            propMap.put(serverName + ".spring.datasource.password", "${env." + serverName + ".spring.datasource.password}");
            propMap.put(serverName + ".spring.datasource.driver-class-name", "${env." + serverName + ".spring.datasource.driver-class-name}");
        } else {

            propMap.put("spring.datasource.dbType", "${env." + serverName + ".spring.datasource.dbType}");
            propMap.put("spring.datasource.url", "${env." + serverName + ".spring.datasource.url}");
            propMap.put("spring.datasource.username", "${env." + serverName + ".spring.datasource.username}");
            propMap.put("spring.datasource.password", "${env." + serverName + ".spring.datasource.password}");
            propMap.put("spring.datasource.driver-class-name", "${env." + serverName + ".spring.datasource.driver-class-name}");
        }

        PropUtil.putSafeObjectProperties(filePath, propMap);

        return true;
    }

    /**
     * Fills in the domain entries of the env file. A missing env file, or one with no
     * env.weaver.dataMap[...] keys, counts as success with nothing written.
     */
    public boolean updateEnvDomains(String taskId) {
        String envPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-env.properties";
        File file = new File(envPath);
        if (!file.exists()) {
            return true;
        }
        // The keys returned here are written back as property names, so each match must be the
        // full key, such as env.weaver.dataMap[im.domain].
        Map<String, Object> propertiesByRegex = PropUtil.getPropertiesByRegex(envPath, "env\\.weaver\\.dataMap\\[([^\\]]+)\\]");
        if (ObjectUtils.isEmpty(propertiesByRegex)) {
            return true;
        }

        Map<String, Object> propMap = new HashMap<>();

        for (String key : propertiesByRegex.keySet()) {
            // Known domains get real addresses. Every other dataMap key is turned into a reference
            // to the primary domain; for example, env.weaver.dataMap[x.domain] becomes
            // ${env.weaver.dataMap[primary.domain]}.
            if (key.contains("[im.domain]")) {
                String domainAddr = ServiceUtil.getDomainAddr(taskId, "weaver-im");
                propMap.put(key, domainAddr);
            } else if (key.contains("[intunifyauth.domain]")) {
                String domainAddr = ServiceUtil.getDomainAddr(taskId, "weaver-intunifyauth-backserver");
                propMap.put(key, domainAddr);
            } else if (key.contains("[primary.domain]")) {
                String webappHost = "http://" + ServiceUtil.getWebappHost(taskId);
                propMap.put(key, webappHost);
            } else {
                propMap.put(key, "${env.weaver.dataMap[primary.domain]}");
            }

        }
        PropUtil.putSafeObjectProperties(envPath, propMap);

        return true;

    }

    /**
     * Refreshes the surrounding-service values and fixed MongoDB settings in the env file, then
     * chains the weaver-inc, Redis sentinel, Redis deploy and Elasticsearch steps in that order,
     * stopping at the first false. A missing env file skips all of them and counts as success.
     */
    public boolean updateAroundConfig(String taskId) {
        String envPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-env.properties";
        File file = new File(envPath);
        if (!file.exists()) {
            return true;
        }
        // The map is static and shared: once any task has filled it, it is reused as it is and is
        // not re-initialized for this taskId.
        if (ObjectUtils.isEmpty(ConfigProcess.AROUND_CONFIG_MAP)) {
            ConfigProcess.initAroundConfig(taskId);
        }
        Map<String, Object> propMap = new HashMap<>();

        for (String key : ConfigProcess.AROUND_CONFIG_MAP.keySet()) {

            String properties = PropUtil.getProperties(envPath, "env." + key);
            // Only keys already in the env file are updated, including ones with empty values;
            // this loop never adds new keys. Example: "env.x=" in the file and a non-blank map
            // value for x means env.x gets that value.
            if (properties == null) {
                continue;
            }
            String value = ConfigProcess.AROUND_CONFIG_MAP.get(key);
            if (StringUtils.isNotBlank(value)) {
                String e = "env." + key;
                propMap.put(e, value);
            }

        }
        /**
         * mongodb配置处理
         */
        propMap.put("env.spring.data.mongodb.database1", "weaver_inc");
        propMap.put("env.spring.data.mongodb.database2", "weaver_inc");
        propMap.put("env.spring.data.mongodb.database3", "weaver_inc");
        // All four MongoDB database names are set to weaver_inc on every run, whether or not
        // MongoDB is part of the task.
        propMap.put("env.spring.data.mongodb.authentication-database", "weaver_inc");
        // An empty address list leaves the existing env.spring.data.mongodb.addrs value untouched.
        String mongodbAddrs = getMongodbAddrs(taskId);
        if (StringUtils.isNotBlank(mongodbAddrs)) {
            propMap.put("env.spring.data.mongodb.addrs", mongodbAddrs);
        }

        if (ObjectUtils.isNotEmpty(propMap)) {
            boolean b = PropUtil.putSafeObjectProperties(envPath, propMap);
            if (!b) {
                return false;
            }
        }
        // The sentinel, deploy and Elasticsearch steps each insert their lines after a particular
        // anchor line of the env file; without that anchor line, their env block is not written.
        boolean b = updateWeaverInc(taskId);
        if (!b) {
            return false;
        }
        boolean redisResult = updateRedisSentinel(taskId);
        if (!redisResult) {
            return false;
        }
        boolean updateRedisDeployAndPassword = updateRedisDeployAndPassword(taskId);
        if (!updateRedisDeployAndPassword) {
            return false;
        }
        boolean elasticsearchResult = updateElasticsearch(taskId);
        if (!elasticsearchResult) {
            return false;
        }
        return true;


    }

    /**
     * Points the MongoDB authentication database of six fixed service files at the env key set
     * just before in updateAroundConfig. Files missing from the target folder are skipped, and the
     * first failed write returns false.
     */
    public boolean updateWeaverInc(String taskId) {
        String[] dataIds = new String[]{"weaver-inc-third-service.properties", "weaver-inc-file-service.properties", "weaver-inc-book-service.properties", "weaver-inc-mail-service.properties", "weaver-inc-biz-service.properties", "weaver-inc-log-service.properties"};
        for (String dataId : dataIds) {
            String path = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + dataId;
            File file = new File(path);
            if (!file.exists()) {
                continue;
            }
            Map<String, Object> propMap = new HashMap<>();
            propMap.put("spring.data.mongodb.authentication-database", "${env.spring.data.mongodb.authentication-database}");
            boolean b = PropUtil.putSafeObjectProperties(path, propMap);
            if (!b) {
                return b;
            }
        }
        return true;

    }

    /**
     * Moves the Redis sentinel nodes and master name from weaver-cache.properties into the env
     * file, then replaces them with placeholders. When the cache file has no sentinel nodes,
     * nothing is changed and the method returns true.
     */
    public boolean updateRedisSentinel(String taskId) {
        String envPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-env.properties";
        File file = new File(envPath);
        if (!file.exists()) {
            return true;
        }
        String cachePath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-cache.properties";
        String sentinelNodes = PropUtil.getProperties(cachePath, "weaver.cache.redis.sentinel.nodes");
        if (StringUtils.isEmpty(sentinelNodes)) {
            return true;
        }
        String mymaster = PropUtil.getProperties(cachePath, "weaver.cache.redis.sentinel.master");
        List<String> addList = new ArrayList<>();
        addList.add("# redis哨兵模式地址");
        addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
        // Only the nodes line is preceded by the env marker comment; the master line follows it
        // directly.
        addList.add("env.weaver.cache.redis.sentinel.nodes=" + sentinelNodes);
        addList.add("env.weaver.cache.redis.sentinel.master=" + mymaster);

        List<String> contend = FileUtil.getLineContendByChart(file, "utf-8");
        List<String> newContend = new ArrayList<>();
        for (String s : contend) {
            newContend.add(s);
            // This is a prefix match, so the block is inserted after every line that starts with
            // the cluster key, and not inserted at all when no such line exists.
            if (s.startsWith("env.weaver.cache.layering-cache.redis.cluster")) {
                newContend.addAll(addList);
            }
        }

        FileUtil.write(envPath, String.join(System.lineSeparator(), newContend));


        Map<String, Object> propMap = new HashMap<>();
        propMap.put("weaver.cache.redis.sentinel.nodes", "${env.weaver.cache.redis.sentinel.nodes}");
        propMap.put("weaver.cache.redis.sentinel.master", "${env.weaver.cache.redis.sentinel.master}");
        // The cache file is rewritten even when no anchor line was found, so its placeholders
        // refer to whatever the env file holds.
        PropUtil.putSafeObjectProperties(cachePath, propMap);
        return true;

    }

    /**
     * Moves the Redis deploy mode into the env file unless it is already an env reference, then
     * always points deploy and password in the cache file at env keys. This method adds no value
     * for the password key.
     */
    public boolean updateRedisDeployAndPassword(String taskId) {
        String envPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-env.properties";
        File file = new File(envPath);
        if (!file.exists()) {
            return true;
        }
        /*
        处理redis的deploy
         */
        String cachePath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-cache.properties";
        String deploy = PropUtil.getProperties(cachePath, "weaver.cache.layering-cache.redis.deploy");
        boolean envValue = NacosUtil.isEnvValue(deploy);
        if (!envValue) {
            List<String> addList = new ArrayList<>();
            addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
            addList.add("env.weaver.cache.layering-cache.redis.deploy=" + deploy);

            List<String> contend = FileUtil.getLineContendByChart(file, "utf-8");
            List<String> newContend = new ArrayList<>();
            for (String s : contend) {
                newContend.add(s);
                // The line is trimmed before matching, so a heading comment such as "# redis相关配置"
                // with trailing spaces still serves as the anchor; the deploy line goes right
                // after it.
                if (s.trim().endsWith("redis相关配置")) {
                    newContend.addAll(addList);
                }
            }
            FileUtil.write(envPath, String.join(System.lineSeparator(), newContend));
        }
        Map<String, Object> propMap = new HashMap<>();
        propMap.put("weaver.cache.layering-cache.redis.deploy", "${env.weaver.cache.layering-cache.redis.deploy}");
        propMap.put("weaver.cache.layering-cache.redis.password", "${env.weaver.cache.layering-cache.redis.password}");
        PropUtil.putSafeObjectProperties(cachePath, propMap);
        return true;

    }

    /**
     * Adds the Elasticsearch account and password to the env file and points five service files at
     * them. It reads AROUND_CONFIG_MAP, so it depends on updateAroundConfig having filled the map;
     * if either value is blank, nothing is written.
     */
    public boolean updateElasticsearch(String taskId) {
        String envPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-env.properties";
        File file = new File(envPath);
        if (!file.exists()) {
            return true;
        }

        String account = ConfigProcess.AROUND_CONFIG_MAP.get("weaver.common.esearch.client.elasticsearch.account");
        String password = ConfigProcess.AROUND_CONFIG_MAP.get("weaver.common.esearch.client.elasticsearch.password");
        if (StringUtils.isBlank(account) || StringUtils.isBlank(password)) {
            return true;
        }

        List<String> addList = new ArrayList<>();
        addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
        addList.add("env.weaver.common.esearch.client.elasticsearch.account=" + account);
        addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
        addList.add("env.weaver.common.esearch.client.elasticsearch.password=" + password);

        List<String> contend = FileUtil.getLineContendByChart(file, "utf-8");
        List<String> newContend = new ArrayList<>();
        for (String s : contend) {
            newContend.add(s);
            // The block goes after each line starting with the hosts key; the hosts value itself
            // stays as it is and is only referred to below.
            if (s.startsWith("env.weaver.common.esearch.client.elasticsearch.hosts")) {
                newContend.addAll(addList);
            }
        }

        FileUtil.write(envPath, String.join(System.lineSeparator(), newContend));

        // These two files use Spring's rest keys, so the uris key also refers to the env hosts
        // key. The files are written without a check that they already exist.
        String[] springEsFile = new String[]{"weaver-elog-service.properties", "weaver-workflow-core-service.properties"};
        for (String s : springEsFile) {
            String path = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + s;
            Map<String, Object> propMap = new HashMap<>();
            propMap.put("spring.elasticsearch.rest.uris", "${env.weaver.common.esearch.client.elasticsearch.hosts}");
            propMap.put("spring.elasticsearch.rest.username", "${env.weaver.common.esearch.client.elasticsearch.account}");
            propMap.put("spring.elasticsearch.rest.password", "${env.weaver.common.esearch.client.elasticsearch.password}");
            PropUtil.putSafeObjectProperties(path, propMap);

        }
        // The three esearch service files get only the account and password references.
        String[] esFile = new String[]{"weaver-esearch-data-service.properties", "weaver-esearch-analysis-service.properties", "weaver-esearch-search-service.properties"};
        for (String s : esFile) {
            String path = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + s;
            Map<String, Object> propMap = new HashMap<>();
            propMap.put("weaver.common.esearch.client.elasticsearch.account", "${env.weaver.common.esearch.client.elasticsearch.account}");
            propMap.put("weaver.common.esearch.client.elasticsearch.password", "${env.weaver.common.esearch.client.elasticsearch.password}");
            PropUtil.putSafeObjectProperties(path, propMap);

        }
        return true;

    }


    /**
     * Does for commondb in weaver.properties what updateEnvDbProp does for a service, without a
     * dbType key. It returns the result of the final properties write.
     */
    public boolean updateCommonDdEnv(String taskId) {
        String dataId = "weaver.properties";
        String filePath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + dataId;

        String url = PropUtil.getProperties(filePath, "commondb.spring.datasource.url");
        String envUrlKey = "env.commondb.spring.datasource.url";

        // An existing ${env.commondb.spring.datasource.url} reference means the file was already
        // migrated, so nothing is written.
        if (StringUtils.isNotBlank(url) && url.contains("${" + envUrlKey + "}")) {
            return true;
        }

        String envPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-env.properties";
        String envUrl = PropUtil.getProperties(envPath, "env.commondb.spring.datasource.url");
        if (StringUtils.isBlank(envUrl)) {
            List<String> addList = new ArrayList<>();
            addList.add("");
            addList.add("# 公共数据库连接信息");
            addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
            addList.add("env.commondb.spring.datasource.driver-class-name=" + PropUtil.getProperties(filePath, "commondb.spring.datasource.driver-class-name"));
            addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
            addList.add("env.commondb.spring.datasource.url=" + PropUtil.getProperties(filePath, "commondb.spring.datasource.url"));
            addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
            addList.add("env.commondb.spring.datasource.username=" + PropUtil.getProperties(filePath, "commondb.spring.datasource.username"));
            addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
            addList.add("env.commondb.spring.datasource.password=" + PropUtil.getProperties(filePath, "commondb.spring.datasource.password"));

            List<String> contend = FileUtil.getLineContendByChart(new File(envPath), "utf-8");
            contend.addAll(addList);
            // A failed env write stops the method before weaver.properties is changed, so the
            // service file never refers to keys that were not written.
            boolean write = FileUtil.write(envPath, String.join(System.lineSeparator(), contend));
            if (!write) {
                return false;
            }

        }


        Map<String, Object> propMap = new HashMap<>();
        propMap.put("commondb.spring.datasource.url", "${env.commondb.spring.datasource.url}");
        propMap.put("commondb.spring.datasource.username", "${env.commondb.spring.datasource.username}");
        propMap.put("commondb.spring.datasource.password", "${env.commondb.spring.datasource.password}");
        propMap.put("commondb.spring.datasource.driver-class-name", "${env.commondb.spring.datasource.driver-class-name}");
        return PropUtil.putSafeObjectProperties(filePath, propMap);

    }

    /**
     * Returns early when the front-monitor ES ip is already an env reference. Otherwise it
     * replaces the target env file with the copy from Nacos, adds env.elk.* if missing and pushes
     * it, then points the front-monitor and architecture ES keys at those env keys. Those two
     * service files are only written locally.
     */
    public boolean updateELKEnv(String taskId) {
        String frontMonitorPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-front-monitor-service.properties";
        String properties = PropUtil.getProperties(frontMonitorPath, "weaver.performance.es.server.ip");
        boolean envValue = NacosUtil.isEnvValue(properties);
        if (envValue) {
            return true;
        }

        // The Nacos download goes into the task's source folder; the copy then overwrites the
        // target env file, so earlier local edits to the target copy are replaced by the Nacos
        // version.
        String source = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "source";
        String target = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-env.properties";
        try {
            NacosUtil.getPropFile("weaver-env.properties", source);
        } catch (Exception e) {
            LogUtil.writeErrorLog("获取配置异常，原因：", e);
            return false;
        }
        String sourcePath = source + File.separator + "weaver-env.properties";
        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            LogUtil.writeLog("docker_install", "", "weaver-env.properties文件没获取到");
            return false;
        }
        try {
            FileUtil.copyFileUsingFileChannels(sourcePath, target);

        } catch (Exception e) {
            LogUtil.writeErrorLog("配置文件复制失败，原因：", e);
            return false;
        }
        String host = PropUtil.getProperties(target, "env.elk.elasticsearch.server.ip");
        // A null result means the key is absent. The values are taken from the front-monitor file
        // before it is rewritten below, so the env file receives the real connection settings.
        if (host == null) {

            List<String> addList = new ArrayList<>();
            addList.add(" ");
            addList.add("# ELK的elasticsearch连接信息");
            addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
            addList.add("env.elk.elasticsearch.server.ip=" + PropUtil.getProperties(frontMonitorPath, "weaver.performance.es.server.ip"));
            addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
            addList.add("env.elk.elasticsearch.server.port=" + PropUtil.getProperties(frontMonitorPath, "weaver.performance.es.server.port"));
            addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
            addList.add("env.elk.elasticsearch.server.username=" + PropUtil.getProperties(frontMonitorPath, "weaver.performance.es.server.username"));
            addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
            addList.add("env.elk.elasticsearch.server.password=" + PropUtil.getProperties(frontMonitorPath, "weaver.performance.es.server.password"));

            List<String> contend = FileUtil.getLineContendByChart(new File(target), "utf-8");
            contend.addAll(addList);
            boolean write = FileUtil.write(target, String.join(System.lineSeparator(), contend));
            if (!write) {
                return false;
            }
            // The env file is pushed only when the block was appended; otherwise the downloaded
            // copy is already what Nacos holds.
            boolean nacosPushResult = NacosUtil.push("weaver-env.properties", target);
            if (!nacosPushResult) {  //push 标识是否成功
                LogUtil.writeLog("nacos_push", "", "文件路径：" + target + "推送失败");
                return nacosPushResult;
            }
        }

        // The ip is read again because the earlier early return already handled the case where it
        // is an env reference; from here on it is expected to be a literal value.
        String frontEsIp = PropUtil.getProperties(frontMonitorPath, "weaver.performance.es.server.ip");
        if (!NacosUtil.isEnvValue(frontEsIp)) {
            Map<String, Object> propMap = new HashMap<>();

            propMap.put("weaver.performance.es.server.ip", "${env.elk.elasticsearch.server.ip}");
            propMap.put("weaver.performance.es.server.port", "${env.elk.elasticsearch.server.port}");
            propMap.put("weaver.performance.es.server.username", "${env.elk.elasticsearch.server.username}");
            propMap.put("weaver.performance.es.server.password", "${env.elk.elasticsearch.server.password}");

            boolean b = PropUtil.putSafeObjectProperties(frontMonitorPath, propMap);
            if (!b) {
                return false;
            }

        }

        String architecturePath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-architecture-service.properties";
        String architectureIp = PropUtil.getProperties(architecturePath, "weaver.architecture.es.server.ip");
        if (!NacosUtil.isEnvValue(architectureIp)) {
            Map<String, Object> propMap = new HashMap<>();

            propMap.put("weaver.architecture.es.server.ip", "${env.elk.elasticsearch.server.ip}");
            propMap.put("weaver.architecture.es.server.port", "${env.elk.elasticsearch.server.port}");
            propMap.put("weaver.architecture.es.server.username", "${env.elk.elasticsearch.server.username}");
            propMap.put("weaver.architecture.es.server.password", "${env.elk.elasticsearch.server.password}");

            boolean b = PropUtil.putSafeObjectProperties(architecturePath, propMap);
            if (!b) {
                return false;
            }

        }
        return true;

    }

    /**
     * fileName is either the front-monitor or the architecture file. It is first refreshed from
     * Nacos into the target folder, and weaver-env.properties too when no target copy exists.
     */
    public boolean updateELKEnv(String taskId, String fileName) {
        // A non-empty download replaces the target copy of fileName. weaver-env.properties is
        // downloaded only when no target copy exists, so the earlier steps' edits are kept.
        boolean srouceAndTarget = getSrouceAndTarget(fileName, taskId);
        // A failed download, or a file that did not arrive in the source folder, stops the step
        // with false.
        if (!srouceAndTarget) {
            return false;
        }
        boolean envTarget = new File(InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-env.properties").exists() || getSrouceAndTarget("weaver-env.properties", taskId);
        if (!envTarget) {
            return false;
        }
        String filePath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + fileName;
        File file = new File(filePath);
        // File.length returns 0 both for an empty file and for one that does not exist, so either
        // case blocks the install until it is retried.
        if (file.length() == 0) {
            LogUtil.writeLog(filePath + "文件为空，阻断安装，点击继续安装进行重试");
            return false;
        }
        // A blank ip ends the front-monitor step successfully with nothing changed. For the
        // architecture file, this value is only consulted inside the front-monitor branch, so it
        // has no effect there.
        String properties = PropUtil.getProperties(filePath, "weaver.performance.es.server.ip");
        if (fileName.equals("weaver-front-monitor-service.properties") && StringUtils.isBlank(properties)) {
            LogUtil.writeLog("获取到的weaver.performance.es.server.ip为空，elk配置不做处理");
            return true;
        }
        String envPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-env.properties";

        String host = PropUtil.getProperties(envPath, "env.elk.elasticsearch.server.ip");
        String envElkHost = "env.elk.elasticsearch.server.ip";
        String envElkPort = "env.elk.elasticsearch.server.port";
        String envElkUser = "env.elk.elasticsearch.server.username";
        String envElkPassword = "env.elk.elasticsearch.server.password";

        // Front-monitor is the source of the env.elk.* values. A missing env ip gets a new block
        // from the front file. If the env ip exists and the front ip is still a literal, the four
        // env keys are overwritten with the front file's values; if the front ip is already a
        // reference, the env keys are left alone.
        if (fileName.equals("weaver-front-monitor-service.properties")) {
            if (host == null) {
                List<String> addList = new ArrayList<>();
                addList.add(" ");
                addList.add("# ELK的elasticsearch连接信息");
                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add(envElkHost + "=" + PropUtil.getProperties(filePath, "weaver.performance.es.server.ip"));
                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add(envElkPort + "=" + PropUtil.getProperties(filePath, "weaver.performance.es.server.port"));
                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add(envElkUser + "=" + PropUtil.getProperties(filePath, "weaver.performance.es.server.username"));
                addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
                addList.add(envElkPassword + "=" + PropUtil.getProperties(filePath, "weaver.performance.es.server.password"));

                List<String> contend = FileUtil.getLineContendByChart(new File(envPath), "utf-8");
                contend.addAll(addList);
                boolean write = FileUtil.write(envPath, String.join(System.lineSeparator(), contend));
                if (!write) {
                    return false;
                }

            } else {
                Map<String, Object> propMap = new HashMap<>();
                if (!NacosUtil.isEnvValue(properties)) { // 满足条件则更新
                    propMap.put(envElkHost, PropUtil.getProperties(filePath, "weaver.performance.es.server.ip"));
                    propMap.put(envElkPort, PropUtil.getProperties(filePath, "weaver.performance.es.server.port"));
                    propMap.put(envElkUser, PropUtil.getProperties(filePath, "weaver.performance.es.server.username"));
                    propMap.put(envElkPassword, PropUtil.getProperties(filePath, "weaver.performance.es.server.password"));
                    boolean b = PropUtil.putSafeObjectProperties(envPath, propMap);
                    if (!b) {
                        return false;
                    }

                }

            }

            // The env file is pushed on every front-monitor run, including when nothing in it
            // changed.
            boolean nacosPushResult = NacosUtil.push("weaver-env.properties", envPath);
            if (!nacosPushResult) {  //push 标识是否成功
                LogUtil.writeLog("nacos_push", "", "文件路径：" + envPath + "推送失败");
                return nacosPushResult;
            }

        }

        // Front-monitor gets both its performance and its front.monitor ES keys, all referring to
        // the same four env.elk.* keys. Any file name other than the two known ones leaves the map
        // empty, so nothing is written or pushed.
        Map<String, Object> propMap = new HashMap<>();
        if (fileName.equals("weaver-front-monitor-service.properties")) {
            propMap.put("weaver.performance.es.server.ip", "${" + envElkHost + "}");
            propMap.put("weaver.performance.es.server.port", "${" + envElkPort + "}");
            propMap.put("weaver.performance.es.server.username", "${" + envElkUser + "}");
            propMap.put("weaver.performance.es.server.password", "${" + envElkPassword + "}");
            propMap.put("weaver.front.monitor.es.server.ip", "${" + envElkHost + "}");
            propMap.put("weaver.front.monitor.es.server.port", "${" + envElkPort + "}");
            propMap.put("weaver.front.monitor.es.server.username", "${" + envElkUser + "}");
            propMap.put("weaver.front.monitor.es.server.password", "${" + envElkPassword + "}");
        }
        if (fileName.equals("weaver-architecture-service.properties")) {
            propMap.put("weaver.architecture.es.server.ip", "${" + envElkHost + "}");
            propMap.put("weaver.architecture.es.server.port", "${" + envElkPort + "}");
            propMap.put("weaver.architecture.es.server.username", "${" + envElkUser + "}");
            propMap.put("weaver.architecture.es.server.password", "${" + envElkPassword + "}");
        }


        if (ObjectUtils.isNotEmpty(propMap)) {
            boolean b = PropUtil.putSafeObjectProperties(filePath, propMap);
            if (!b) {
                return false;
            }
            // The service file is pushed to Nacos only after the local write succeeds.
            boolean nacosPushResult = NacosUtil.push(fileName, filePath);
            if (!nacosPushResult) {  //push 标识是否成功
                LogUtil.writeLog("nacos_push", "", "文件路径：" + filePath + "推送失败");
                return nacosPushResult;
            }


        }

        return true;

    }


    /**
     * Downloads fileName from Nacos into the task's source folder and copies it over the target
     * copy. The result is false only when the download throws, the file does not arrive, or the
     * copy fails.
     */
    public boolean getSrouceAndTarget(String fileName, String taskId) {
        String source = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "source";
        String target = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + fileName;
        try {
            NacosUtil.getPropFile(fileName, source);
        } catch (Exception e) {
            LogUtil.writeErrorLog("获取配置异常，原因：", e);
            return false;
        }
        String sourcePath = source + File.separator + fileName;
        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            LogUtil.writeLog("docker_install", "", fileName + "文件没获取到");
            return false;
        }

        // An empty download counts as success but is not copied, so an existing target copy is
        // kept and a missing one stays missing.
        if (sourceFile.length() == 0) {
            return true;
        }

        try {
            FileUtil.copyFileUsingFileChannels(sourcePath, target);

        } catch (Exception e) {
            LogUtil.writeErrorLog("配置文件复制失败，原因：", e);
            return false;
        }
        return true;
    }


    /**
     * Builds a comma-separated host:port list for MongoDB, or returns "" when no record is found.
     */
    public String getMongodbAddrs(String taskId) {

        // For an external install, one around_server row gives a comma list of ips that all share
        // one port. Example: ip "h1,h2" with port "27017" gives "h1:27017,h2:27017".
        boolean flag = ServiceUtil.isServerHadInstall("mongodb");
        if (flag) {
            String msg = "mongodb选择了外部安装，从around_server获取其信息";
            LogUtil.writeLog(msg);
            List<Map<String, Object>> serviceByTid = AroundServerManager.getInstance().getServiceByTid(taskId, "mongodb");
            if (ObjectUtils.isEmpty(serviceByTid)) {
                LogUtil.writeLog("around_server中没有获取到mongodb的相关信息，taskId=" + taskId);
                return "";

            }
            Map<String, Object> map = serviceByTid.get(0);
            String ip = (String) map.get("ip");
            String port = (String) map.get("port");
            String[] split = ip.split(",");
            List<String> addrs = new ArrayList<>();
            for (String s : split) {
                addrs.add(s + ":" + port);
            }

            if (ObjectUtils.isNotEmpty(addrs)) {
                return String.join(",", addrs);
            }


            return "";
        } else {
            // For an internal install, each micro-server row gives one ip and port. A null port
            // ends up in the text as "null".
            List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByServerNameAndTid("mongodb", taskId);
            if (ObjectUtils.isEmpty(mapList)) {
                LogUtil.writeLog("没有获取到mongodb的相关信息，taskId=" + taskId);
                return "";

            }
            List<String> addrs = new ArrayList<>();
            for (Map<String, Object> map : mapList) {
                String ip = (String) map.get("ip");
                String serverPort = (String) map.get("serverPort");

                addrs.add(ip + ":" + serverPort);
            }
            if (ObjectUtils.isNotEmpty(addrs)) {
                return String.join(",", addrs);
            }
            return "";


        }


    }

    /**
     * Adds the IM host list and Redis settings to the env and IM files, then copies the IM file
     * into the sibling "<taskId>-im" folder. Tasks without IM return true and change nothing.
     */
    public boolean updateIMConfig(String taskId) {
        if (!ServiceUtil.haveIm(taskId)) {
            return true;

        }
        List<String> addList = new ArrayList<>();
        addList.add("");
        addList.add("# im节点 ip地址");
        // One marker line covers the whole host list. With no hosts, only the blank line, heading
        // and marker are appended.
        addList.add("# { \"type\" : \"env\",\"value\" : \"\"}");
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryHostByTypeAndName("weaver-im", taskId);

        Map<String, Object> imPropMap = new HashMap<>();
        Map<String, Object> envPropMap = new HashMap<>();
        if (ObjectUtils.isNotEmpty(mapList)) {
            // Example: hosts h1 and h2 give env.weaver.im.server.list[0]=h1 and list[1]=h2, and
            // the IM file keys weaver.im.server.list[0] and [1] refer to those env keys.
            for (int i = 0; i < mapList.size(); i++) {
                String key = "env.weaver.im.server.list[" + i + "]";
                addList.add(key + "=" + mapList.get(i).get("ip"));
                imPropMap.put("weaver.im.server.list[" + i + "]", "${" + key + "}");
            }
        }
        String envPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-env.properties";
        List<String> contend = FileUtil.getLineContendByChart(new File(envPath), "utf-8");
        contend.addAll(addList);
        // The env lines are written before the Redis lookup below, which reads the same env file.
        boolean write = FileUtil.write(envPath, String.join(System.lineSeparator(), contend));
        if (!write) {
            return false;
        }

        // redis配置
        String cachePath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-cache.properties";
        String deploy = PropUtil.getProperties(cachePath, "weaver.cache.layering-cache.redis.deploy");

        // When the cache file holds an env reference, the real deploy mode is read from the env
        // file under the key that NacosUtil.getEnvKey extracts from that reference.
        boolean envValue = NacosUtil.isEnvValue(deploy);
        if (envValue) {
            deploy = PropUtil.getProperties(envPath, NacosUtil.getEnvKey(deploy));
        }

        // standalone gives type "1" and a new env address built from host and port; sentinel gives
        // "2" with the sentinel nodes reference; cluster gives "0" with the cluster reference. Any
        // other value, null included, keeps type "1" with an empty address.
        String redisType = "1";
        String redisAddr = "";
        if ("standalone".equals(deploy)) {
            redisType = "1";
            String redisHost = PropUtil.getProperties(envPath, "env.weaver.cache.layering-cache.redis.host");
            String redisPort = PropUtil.getProperties(envPath, "env.weaver.cache.layering-cache.redis.port");
            // A missing host or port is joined in as the text "null".
            envPropMap.put("env.weaver.standalone.redis.addr", redisHost + ":" + redisPort);

            redisAddr = "${env.weaver.standalone.redis.addr}";
        } else if ("sentinel".equals(deploy)) {
            redisType = "2";
            redisAddr = "${env.weaver.cache.redis.sentinel.nodes}";

        } else if ("cluster".equals(deploy)) {
            redisType = "0";
            redisAddr = "${env.weaver.cache.layering-cache.redis.cluster}";

        }
        // The state and dbproxy keys get the same address and type.
        imPropMap.put("weaver.state.redis.addr", redisAddr);
        imPropMap.put("weaver.dbproxy.redis.ip", redisAddr);
        imPropMap.put("weaver.state.redis.type", redisType);
        imPropMap.put("weaver.dbproxy.redis.type", redisType);

        String domainAddr = ServiceUtil.getDomainAddr(taskId, "weaver-im");
        if (StringUtils.isNotBlank(domainAddr)) {
            // The IM domain is written into the env file only when it is not blank.
            envPropMap.put("env.weaver.dataMap[im.domain]", domainAddr);
        }

        String imPropPath = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + "weaver-im.properties";
        // The copy goes to a sibling folder named taskId + "-im", outside target. Example: taskId
        // "t1" gives NACOS_FILE_PATH + "t1-im/weaver-im.properties".
        String useImPropPath = InstallConstant.NACOS_FILE_PATH + taskId + "-im" + File.separator + "weaver-im.properties";
        PropUtil.putSafeObjectProperties(imPropPath, imPropMap);
        PropUtil.putSafeObjectProperties(envPath, envPropMap);

        // Hutool's copy with the override flag set replaces any existing file at the destination.
        cn.hutool.core.io.FileUtil.copy(new File(imPropPath), new File(useImPropPath), true);

        // The env file is copied next to the IM file only when the task uses local config.
        if (NacosService.useLocalConfig(taskId)) {
            String useImEnvPath = InstallConstant.NACOS_FILE_PATH + taskId + "-im" + File.separator + "weaver-env.properties";
            cn.hutool.core.io.FileUtil.copy(new File(envPath), new File(useImEnvPath), true);
        }
        // Add installs push the env file to Nacos here, because their path through updateEnvConfig
        // has no later push step.
        if (ServiceUtil.isAdd(taskId)) {
            NacosUtil.push("weaver-env.properties", envPath);
        }

        return true;

    }

}
