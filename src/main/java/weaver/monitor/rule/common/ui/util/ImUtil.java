/*
 * Prepares the IM service's install or upgrade packages and pushes its configuration.
 * covertFile(String) keeps a saved copy of imConfig.txt under the app "importantConfig" folder,
 * merges it with the package's copy, drops the separate leveldb part when needed, replaces every
 * imConfig key found in the package's text files with its value and rewrites proxy.yml.
 * getImConfigAndPushNacos builds the service's properties from imConfig.txt, the cluster host
 * records and the database connection record, then sends them to Nacos or copies them to each
 * server. The other static methods answer yes/no questions these steps depend on, such as whether
 * leveldb is deployed apart or whether secrets are used.
 */
package weaver.monitor.rule.common.ui.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.constant.ImConfigConstant;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.EnvConfigService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.rule.ui.UIExecutable;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.RuleUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.YamlUtil;

/**
 * Stateless helper: every method is static and the only shared state is the JdbcTemplate below.
 */
public class ImUtil {

    /**
     * Resolved once, when the class is initialized, so the bean the Spring context returns at that
     * moment is the one used for the class's life; only setMicroDataID uses it.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);


    /**
     * Entry point for converting an unpacked IM package in place; any exception from the steps
     * below is caught and logged, so callers never see a failure.
     */
    public static void covertFile(String filePath) {
        try {
            // Swaps "package" for "app" in the package root to find the folder that keeps the
            // saved config, e.g. ".../package/" becomes ".../app/importantConfig/"; String.replace
            // swaps every occurrence, not just the last.
            String configPath = InstallConstant.PACKAGE_PATH.replace("package", "app") + "importantConfig" + File.separator;
            File file = new File(configPath);
            // Only on the first run is the folder created and seeded from the install package's
            // config folder; later runs keep the saved files, which hold the values entered for
            // this site.
            if (!file.exists()) {
                file.mkdirs();
                // The path is built with "/" and then turned into the platform separator so the
                // same literal works on Windows and Unix.
                String weaverImPath = InstallConstant.PACKAGE_PATH + "weaver-im-install/config/";
                weaverImPath = weaverImPath.replace("/", File.separator);
                File configFile = new File(weaverImPath.replace("/", File.separator));
                if (!configFile.exists()) {
                    LogUtil.writeLog("im-relplace", "","im的配置文件不存在，路径："+weaverImPath);
                }
                // When the source config folder is missing the error is only logged and the copies
                // are still attempted.
                FileUtil.copyFileUsingFileChannels(weaverImPath + "fileConfig.properties", configPath + "fileConfig.properties");
                FileUtil.copyFileUsingFileChannels(weaverImPath + "imConfig.txt", configPath + "imConfig.txt");
            }
            // Order matters: updateConfig merges the saved values into the package first, then
            // deleteLeveldb may strip the leveldb folder, so the replacement below works on the
            // final file set and the merged key list.
            updateConfig(filePath, configPath);
            //处理Leveldb
            deleteLeveldb(filePath,configPath);
            // Replacement and the proxy.yml rewrite run only when the package carries its own
            // config/imConfig.txt; the same directory is used as source and target, so files are
            // rewritten in place.
            if (isNeedReplace(filePath)) {
                covertFile(filePath, filePath, configPath);
                updateProxy(filePath, configPath);
            }
        } catch (Exception e) {
            // Every failure in the steps above ends here as a log entry only.
            LogUtil.writeErrorLog("im装换文件出现异常，原因：", e);
        }
    }

    /**
     * @param filePath   文件路径
     * @param configPath 配置文件路径
     * @Description: 替换im中的变量
     */
    public static void covertFile(String filePath, String configPath) {
        // Same directory as source and target, so matched files are rewritten in place and other
        // files are left untouched.
        covertFile(filePath, filePath, configPath);
    }

    /**
     * Walks every file under filePath; files whose extension is listed in fileConfig.properties'
     * "fileEnd" have each imConfig key replaced by its value and are written under targetPath at
     * the same relative path, all other files are copied there unchanged.
     */
    public static void covertFile(String filePath, String targetPath, String configPath) {
        File fileDirectory = new File(filePath);
        if (!fileDirectory.exists()) {
            LogUtil.writeLog("im-relplace", "","目录："+ filePath+"不存在，不做处理");
            return;
        }
        // The folder's own name decides below whether the leveldb-specific values apply.
        String directoryName = fileDirectory.getName();
        LogUtil.writeLog("im-relplace", "","目录名称为："+directoryName);
        // Both config files are read from configPath, which for covertFile(String) is the saved
        // importantConfig folder, not the package.
        String fileConfig = configPath + File.separator + "fileConfig.properties";
        String imConfigPath = configPath + File.separator + "imConfig.txt";
        LogUtil.writeLog("im-relplace", "","开始替换im的配置，目录："+filePath+",imConfigPath="+imConfigPath+",fileConfig="+fileConfig);

        // fileEnd must exist in fileConfig.properties; a null value makes the contains check below
        // throw NullPointerException, which is not caught here.
        String fileEnd = PropUtil.getProperties(fileConfig, "fileEnd");
        List<String> fileList = new ArrayList<>();
        // Collects absolute paths of all regular files under filePath; an empty or missing tree
        // stops the method before any config is read.
        getFiles(fileList, filePath);
        if (ObjectUtils.isEmpty(fileList)){
            LogUtil.writeLog("im-relplace", "","没有符合条件的文件");
            return;
        }
        // Every key of imConfig.txt is treated as a placeholder text to search for in the files.
        Properties properties = PropUtil.getProperties(new File(imConfigPath));
        List<Object> allKeys = new ArrayList<>(properties.keySet());
        if (ObjectUtils.isEmpty(allKeys)){
            LogUtil.writeLog("im-relplace", "","获取到的allkeys为空");
            return;
        }
        //先将allKeys按照字符长度进行逆序，长的key优先替换
        allKeys.sort((o1, o2) -> {
            // Keys are compared by length only, longest first, so with keys A_B and A_B_C a line
            // holding A_B_C is replaced as a whole before A_B could change its prefix.
            String str1 = (String) o1;
            String str2 = (String) o2;
            return str2.length() - str1.length();
        });
        //处理有leveldb目录单独的问题
        if ("weaver-im-leveldb".equals(directoryName)){
            LogUtil.writeLog("im-relplace", "","目录名称为weaver-im-leveldb，需要替换key的值");
            // The loop only looks for the two keys by name; the other keys pass through unchanged.
            for (Object key : allKeys){
                String keyStr = (String)key;
                String value = properties.getProperty(keyStr);
                // If WEAVER_IM_LEVELDB_INSTALL is empty or missing, WEAVER_IM_INSTALL keeps its
                // normal value.
                if (keyStr.equals("WEAVER_IM_INSTALL")){
                    String leveldbInstallPath = properties.getProperty("WEAVER_IM_LEVELDB_INSTALL");
                    LogUtil.writeLog("im-relplace", "","WEAVER_IM_LEVELDB_INSTALL的值为："+leveldbInstallPath);
                    if (StringUtil.isNotEmpty(leveldbInstallPath)){
                        // Writing into the Properties the loop reads from is fine because allKeys
                        // is a separate list copied from keySet earlier.
                        properties.put(key,leveldbInstallPath);
                        LogUtil.writeLog("im-relplace", "",key+"的值改为："+leveldbInstallPath);
                    }
                }
                if (keyStr.equals("WEAVER_IM_LOG")){
                    String leveldbLogPath = properties.getProperty("WEAVER_IM_LEVELDB_LOG");
                    LogUtil.writeLog("im-relplace", "","WEAVER_IM_LEVELDB_LOG的值为："+leveldbLogPath);
                    if (StringUtil.isNotEmpty(leveldbLogPath)){
                        properties.put(key,leveldbLogPath);
                        LogUtil.writeLog("im-relplace", "",key+"的值改为："+leveldbLogPath);
                    }
                }
            }
        }
        // Collects each key that matched at least once, across all files, so unmatched keys can be
        // logged at the end; duplicates are harmless because removeAll drops every copy.
        List<Object> usedKeys = new ArrayList<>();
        // Each path from getFiles is absolute, so mapping it to the target relies on filePath
        // appearing as written inside it; a relative filePath leaves the path unchanged.
        for (String s : fileList) {
            File file1 = new File(s);
            // Example: with filePath "/a/im", targetPath "/b/im" and file "/a/im/bin/x.sh", the
            // target becomes "/b/im/bin/x.sh".
            String targetFilePath = s.replace(filePath, targetPath);
            String name = file1.getName();
            // The extension includes the dot, e.g. ".sh"; fileEnd is matched as plain text, so
            // ".sh" matches whenever the fileEnd value contains that substring anywhere.
            String fileExtension = getFileExtension(name);
            if (!StringUtils.isEmpty(fileExtension) && fileEnd.contains(fileExtension)){
                try {
                    File file = new File(s);
                    LogUtil.writeLog("im-relplace", "","\n配置文件："+s);
                    // Files are read and written as UTF-8; an empty file is skipped and, in the
                    // in-place case, left as it was.
                    List<String> lineContend = FileUtil.getLineContendByChart(file, "utf-8");
                    if (ObjectUtils.isEmpty(lineContend))
                    {
                        LogUtil.writeLog("im-relplace", "","获取到的文件内容为空，跳过");
                        continue;
                    }
                    List<String> changedContend = new ArrayList<>();
                    AtomicBoolean replaced = new AtomicBoolean(false);
                    //循环处理每一行的内容
                    for (String line :lineContend) {
                        // Each line passes through all keys in longest-first order, so a value
                        // inserted by one key can itself be matched by a later, shorter key.
                        for (Object key : allKeys){
                            String keyStr = (String)key;
                            String value = properties.getProperty(keyStr);
                            // Doubled slashes in these two path values are collapsed, e.g.
                            // "/opt//im" becomes "/opt/im", so joined paths in scripts stay clean;
                            // the saved file keeps its original value.
                            if (keyStr.equals("WEAVER_IM_LEVELDB_PATH")){
                                value = value.replace("//","/");
                            }
                            if (keyStr.equals("WEAVER_IM_INSTALL")){
                                value = value.replace("//","/");
                            }
                            // Plain substring replace: every occurrence in the line is replaced,
                            // including ones inside longer words.
                            if (line.contains(keyStr)) {
                                line = line.replace(keyStr, value);
                                usedKeys.add(keyStr);
                                LogUtil.writeLog("im-relplace", "",keyStr+" --> "+value);
                            }
                        }
                        // Each line is kept, changed or not, so the written file has the same line
                        // count as the original.
                        changedContend.add(line);
                    }
                    //写入到新的文件中
                    FileUtil.writeToFileByChart(s.replace(filePath, targetPath), "utf-8", changedContend);
                }catch (IOException e){
                    // An I/O failure on one file aborts the whole walk; files already processed
                    // stay written.
                    throw new RuntimeException(e);
                }
            }else {
                // In-place runs leave unlisted files where they are; copying a file onto itself
                // would be pointless.
                if (filePath.equals(targetPath)){
                    continue;
                }
                // Parent folders are created on demand because the target tree may not exist yet.
                File file = new File(targetFilePath);
                if (!file.getParentFile().exists()){
                    file.getParentFile().mkdirs();
                }
                FileUtil.copyFileUsingFileChannels(s,targetFilePath);
            }
        }
        // allKeys now holds only keys never found in any processed file; they are logged for
        // diagnosis and do not fail the run.
        allKeys.removeAll(usedKeys);
        if (allKeys.size()!=0){
            LogUtil.writeLog("im-relplace", "","没使用到的key："+allKeys);
        }
    }

    /**
     * Depth-first walk that appends absolute paths of regular files only; folders themselves are
     * never added.
     */
    private static void getFiles(List<String> sqlFiles, String path) {
        // listFiles returns null when the path is not a readable folder, which ends that branch
        // quietly.
        File[] allFiles = new File(path).listFiles();
        if (allFiles == null) {
            return;
        }
        for (int i = 0; i < allFiles.length; i++) {
            File file = allFiles[i];
            if (file.isFile()) {
                sqlFiles.add(file.getAbsolutePath());
            } else {
                // Recursion depth follows folder depth; anything that is not a file is treated as
                // a folder.
                getFiles(sqlFiles, file.getAbsolutePath());
            }
        }
    }

    /**
     * Returns the text from the last dot inclusive, e.g. "start.sh" gives ".sh", "a.tar.gz" gives
     * ".gz" and ".bashrc" gives ".bashrc"; empty text or a name without a dot gives "".
     */
    public static String getFileExtension(String fileName) {
        if (!StringUtils.hasText(fileName)){
            return "";
        }
        // After this check lastIndexOf cannot return -1, so the substring call below always has a
        // valid start.
        if (!fileName.contains(".")){
            return "";
        }
        String substring = null;
        try {
            // The try only guards the substring; on failure the method returns null rather than
            // "".
            substring = fileName.substring(fileName.lastIndexOf("."));
        }catch (Exception e){
            LogUtil.writeErrorLog("获取文件后缀失败，原因：",e);
        }
        return substring;
    }

    /**
     * @param source im安装包的地址
     * @Description: 调用ui中的转换im的接口
     */
    public static boolean coverIM(String source, String ip) {
        //发送post请求进行转化
        Map<String, Object> paramMap = new HashMap<>();
        // The remote service reads the package location from the "source" parameter.
        paramMap.put("source", source);
        // Posts to the "covertFile" endpoint of the "e-monitor-robot-server" service on the given
        // host; the two numeric arguments are passed as they stand to HttpClient.doPostSecurity.
        String response = HttpClient.doPostSecurity("covertFile","e-monitor-robot-server", ip, paramMap, 1800000, 15000);
        LogUtil.writeLog("im-relplace", "","im转换结果："+response);
        JSONObject data = null;
        // An empty or null response means failure; the response body itself is only logged.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(response)) {
            // A body that is not JSON makes parseObject throw, and the exception leaves this
            // method.
            JSONObject result = JSON.parseObject(response);
            // The cast expects a JSON integer; a status sent as a string would throw
            // ClassCastException.
            Integer status = (Integer) result.get("status");
            // Only status 1 counts as success; a missing status or any other number returns false.
            if (status != null && status == 1) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Synchronized on the ImUtil class, so two upgrade requests never run at the same time.
     */
    public static synchronized boolean upgradeIMConfig(HttpServletRequest request, HttpServletResponse response) {
        // Asks the highest-priority UI rule to handle "upgradeImConfig.json" with the incoming
        // request and an empty parameter map.
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
        Map<String, Object> params = new HashMap<>();
        JSONObject object = null;
        try {
            // The converted result is not inspected; true means only that customPost returned
            // without throwing, and any exception, including a null rule, gives false.
            object = (JSONObject) JSON.toJSON(uiRule.customPost("upgradeImConfig.json", request, null, params));
            return true;
        } catch (Exception e) {
            LogUtil.writeErrorLog("im-relplace", "升级IM文件异常，原因：", e);
        }

        return false;
    }

    /**
     * @Description:更新proxy.yml文件
     */
    public static void updateProxy(String filePath, String configPath) {
        // proxy.yml sits under the package's config/etc folder; the path is built with "/" and
        // then converted to the platform separator.
        String proxyPath = filePath + "/config/etc/proxy.yml";
        proxyPath = proxyPath.replace("/", File.separator);
        String imConfigPath = configPath + File.separator + "imConfig.txt";
        // Both values come from the saved imConfig.txt in configPath, not from the package copy.
        String ips = PropUtil.getProperties(imConfigPath, "WEAVER_IM_CLUSTER_IPS");
        String port = PropUtil.getProperties(imConfigPath, "WEAVER_IM_PROXY1_PORT");
        // Without WEAVER_IM_CLUSTER_IPS the existing proxy.yml is left untouched.
        if (StringUtils.isEmpty(ips)){
            return;
        }
        // One proxy entry per comma-separated item, e.g. "hostA,hostB" with port "9000" gives two
        // entries with ids 1 and 2, both on port 9000; blanks around commas are not trimmed.
        String[] split = ips.split(",");
        List<Map<String, Object>> mapList = new ArrayList<>();
        for (int i = 0; i < split.length; i++) {
            // LinkedHashMap keeps the fields in insertion order so the YAML lists them in this
            // fixed order.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("groupId",1);
            // Ids are 1-based and follow the order of the list.
            map.put("id",i+1);
            map.put("heartRT",2);
            map.put("heartWT",2);
            map.put("status",0);
            map.put("weight",1);
            map.put("ip",split[i]);
            // A missing or non-numeric port throws NumberFormatException, which escapes this
            // method because only IOException is caught below.
            Integer portInt = Integer.parseInt(port);
            map.put("port",portInt);
            mapList.add(map);
        }
        Map<String, Object> propMap = new HashMap<>();
        // The YAML root holds only the "im-proxy" list built above.
        propMap.put("im-proxy",mapList);
        try {
            // A failed write is logged and does not stop the caller.
            YamlUtil.dumpYaml(proxyPath, propMap);
        } catch (IOException e) {
            LogUtil.writeErrorLog("weaver-im", "修改proxy.yml失败，原因：", e);
        }

    }

    /**
     * @Description:更新im的配置文件
     */
    public static void updateConfig(String filePath, String configPath) {
        // Merges the saved site values into the package's imConfig.txt; it does nothing unless
        // both the package copy and the saved copy exist.
        String newConfig = filePath + File.separator + "config" + File.separator + "imConfig.txt";
        File file = new File(newConfig);
        // A package without config/imConfig.txt has nothing to merge into.
        if (!file.exists()) {
            return;
        }
        // On the very first run covertFile(String) has just seeded this file from the install
        // package.
        File oldConfig = new File(configPath + File.separator + "imConfig.txt");
        if (!oldConfig.exists()) {
            return;
        }
        //将老的配置文件覆盖到新的升级包中
        Properties properties = PropUtil.getProperties(oldConfig);
        // Properties keys are turned into strings so putSafeObjectProperties gets a plain map of
        // the saved values.
        Map<String, Object> propMap = new HashMap<>();
        properties.forEach((k, v) -> {
            String key = (String) k;
            propMap.put(key, v);
        });
        //将旧的配置写入新的配置文件中
        boolean b = PropUtil.putSafeObjectProperties(newConfig, propMap);
        // Only after the saved values are written into the package file is that file copied back
        // over the saved copy, so both copies then hold the merged content; a failed write leaves
        // the saved copy untouched.
        if (b) {
            try {
                // A copy failure is logged only, so the saved copy can lag behind the package file
                // until the next run.
                weaver.monitor.rule.common.upgrade.util.FileUtils.copyFile(file, oldConfig);
            } catch (IOException e) {
                LogUtil.writeErrorLog("weaver-im", "复制新的配置文件异常，原因：", e);
            }
        }
    }


    /**
     * @Description: push IM配置文件到nacos
     * @param templateFile
     */
    public static void pushIMNACOS(String templateFile) {
        // Locates the IM service through its install task; the first matching micro-server record
        // decides the machine.
        String taskId = ServerMachineManager.getInstance().getTidBySname("weaver-im");
        // No records means nothing is pushed and no log is written.
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im", taskId);
        if (maps.size()>0){
            // This query returns camel-case keys such as "machineId", unlike
            // queryByTaskIdAndServerName used later, which returns "machine_id".
            String machineId = (String)maps.get(0).get("machineId");
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String monitorPath = machineInfoById.getMonitorDir();
            //区分im所在机器是不是当前服务器
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            // On the monitoring master the saved imConfig.txt is read straight from its monitor
            // directory.
            if(masterMonitor){
                // Mirrors the location covertFile(String) keeps the saved config in: <monitor
                // dir>/app/importantConfig/imConfig.txt.
                String configPath = monitorPath + File.separator + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";

                LogUtil.writeLog("pushImConfig", null, "use local templateFile[exists:" + new File(templateFile).exists() + "]：" + templateFile);
                LogUtil.writeLog("pushImConfig", null, "use local imConfig.txt[exists:" + new File(configPath).exists() + "]：" + configPath);

                getImConfigAndPushNacos(templateFile, configPath, taskId);
            }else{
                // On other machines the monitor dir is first converted with
                // XcUtils.transToDomainsPath before the remote path is built.
                String domainsPath = XcUtils.transToDomainsPath(monitorPath);
                String configPath = domainsPath + File.separator + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";

                // The remote file is fetched into the same package/nacos/<taskId>-im/ folder that
                // getImConfigAndPushNacos uses as its output folder.
                String imConfig_txt =  AnsibleConfig.E_MONITOR_ROOT_PATH + "/package/nacos/" + taskId + "-im/imConfig.txt";
                // The fetch result is only logged; if it failed the local file is missing and
                // getImConfigAndPushNacos skips the push.
                boolean b = RemoteFileUtil.getFile(configPath, imConfig_txt,machineId);

                LogUtil.writeLog("pushImConfig", null, "use local templateFile[exists:" + new File(templateFile).exists() + "]：" + templateFile);
                LogUtil.writeLog("pushImConfig", null, machineId + " Remote imConfig.txt：" + configPath );
                LogUtil.writeLog("pushImConfig", null, machineId + " local imConfig.txt[exists:" + new File(imConfig_txt).exists() + "]：" + imConfig_txt);
                LogUtil.writeLog("pushImConfig", null, machineId + " use RemoteFileUtil.getFile-IMConfigFileStatus：" + b);

                // The template file is always a local path on this server, whichever machine the
                // service runs on.
                getImConfigAndPushNacos(templateFile, imConfig_txt, taskId);
            }

        }
    }


     /**
      * @Description:  将im的配置文件推送到nacos上
      * @param templateIMFile
      * @param IMConfigFile
      * @param taskId
      */
    public static boolean getImConfigAndPushNacos(String templateIMFile, String IMConfigFile, String taskId) {
        // Stays false on the path where an input file is missing.
        boolean completed = false;
        // Set from the task's deploy type; nothing below reads it.
        boolean isStandAlone = false;
        //判断是否为单机部署
        ServerInstallTask serverInstallTask = ServerInstallTaskManager.getInstance().queryByTid(taskId);
        // A missing task leaves the flag false.
        if (serverInstallTask != null && DeployEnum.STANDALONE.getType().equals(serverInstallTask.getDeploy())){
            isStandAlone = true;
        }
        try {
            // Both the template and the imConfig.txt must exist; otherwise nothing is written or
            // pushed.
            if (new File(templateIMFile).exists() && new File(IMConfigFile).exists()) {
                LogUtil.writeLog("pushImConfig", null, "开始推送IM配置文件");
                LogUtil.writeLog("pushImConfig",  null,"templateIMFile："+templateIMFile);
                LogUtil.writeLog("pushImConfig",  null,"IMConfigFile："+IMConfigFile);

                // Each task gets its own output folder, so several tasks never share one
                // weaver-im.properties.
                String targetDir = AnsibleConfig.E_MONITOR_ROOT_PATH + "/package/nacos/" + taskId + "-im/";
                String destIMNacosFile = targetDir + "weaver-im.properties";

                LogUtil.writeLog("pushImConfig",  null,"destIMNacosFile："+destIMNacosFile);
                LogUtil.writeLog("pushImConfig", null, "taskId："+taskId);

                //先获取所有的参数值
                Map<String, Object> pushNacosPropMap = new HashMap<>();
                // The property map is built in this order: cluster hosts, values mapped from
                // imConfig.txt, then database settings, so setDBInfo's spring.datasource keys are
                // added last.
                Properties imConfigProp = PropUtil.getProperties(new File(IMConfigFile));
                //获取集群ip
                setPushNacosClusterHost(pushNacosPropMap,taskId);
                //设置IM配置文件中的基础信息
                setPushNacosIMConfig(pushNacosPropMap, imConfigProp);
                //获取数据库信息
                setDBInfo(pushNacosPropMap, imConfigProp,taskId);
                //设置micro_server中weaver-im的data_id
                setMicroDataID();
                // The map is applied only when the destination file does not exist yet; an
                // existing weaver-im.properties keeps its content, apart from the leveldb type set
                // below.
                File file = new File(destIMNacosFile);
                // Both branches create the file, either through the environment config service or
                // by copying the template and writing the map into it.
                if (!file.exists()) {
                    //如果开启了使用自建nacos配置控制台，且服务状态正常，则使用ui部署，否则使用集成部署
                    if (NacosUtil.openEnvConfig() && ServiceUtil.isNormal(taskId)){
                        EnvConfigService envConfigService = new EnvConfigService();
                        envConfigService.updateIMConfig(taskId);
                    } else {
                        // The template is copied with overwrite enabled, then the collected values
                        // are written into the copy.
                        cn.hutool.core.io.FileUtil.copy(templateIMFile, destIMNacosFile, true);
                        PropUtil.putSafeObjectProperties(destIMNacosFile, pushNacosPropMap);
                    }
                }
                // The leveldb type is written on every call, also into an existing file.
                String levelDeployMode = ServiceUtil.getLeveldbDeployMode(taskId);
                // Mapping: "cluster" gives 2, "sharded" gives 3, any other non-blank mode gives 0;
                // a blank mode leaves the property untouched.
                if (org.apache.commons.lang3.StringUtils.isNotBlank(levelDeployMode)){
                    LogUtil.writeLog("weaver-im", "","获取到的levelDeployMode="+levelDeployMode);
                    int deploy = 0;
                    if ("cluster".equals(levelDeployMode)){
                        deploy = 2;
                    }
                    if ("sharded".equals(levelDeployMode)){
                        deploy = 3;
                    }
                    // Written through PropUtil.putSafeProperties as the string of the number, e.g.
                    // "2".
                    PropUtil.putSafeProperties(destIMNacosFile, "weaver.im.leveldb.type",String.valueOf(deploy));
                }

                //更新im的配置文件地址
                MicroServerManager.getInstance().updateIMDATAID();

                //是否将im的配置文件分发到各服务器上
                if (NacosService.useLocalConfig()) {
                    // Local mode copies the file to every IM server and every leveldb server of
                    // the task instead of sending it to Nacos.
                    List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTaskIdAndServerName(taskId, "weaver-im");
                    //查询所有的weaver-im-leveldb服务
                    List<Map<String, Object>> leveldbMaps = MicroServerManager.getInstance().queryByTaskIdAndServerName(taskId, "weaver-im-leveldb");
                    // Leveldb servers are added only when the task has any; this query returns
                    // snake-case keys such as "machine_id".
                    if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(leveldbMaps)){
                        maps.addAll(leveldbMaps);
                    }
                    // When secrets are in use the target list is replaced by the task's "E10"
                    // records, dropping the IM and leveldb servers gathered above.
                    if (useSecret(taskId)) {
                        LogUtil.writeLog("weaver-im", "", "useSecret=1，将weaver-im配置推送到E10下边");
                        // For an add-on task the records are looked up under the last successful
                        // task instead.
                        if (ServiceUtil.isAdd(taskId)) {
                            taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
                        }
                        maps = MicroServerManager.getInstance().queryByTaskIdAndServerName(taskId, "E10");
                    }
                    // Every record must carry machine_id, install_path and server_name; a null
                    // install_path throws NullPointerException on the checks below.
                    for (Map<String, Object> map : maps) {
                        String machineId = (String) map.get("machine_id");
                        String installPath = (String) map.get("install_path");
                        String serverName = (String) map.get("server_name");
                        //分离部署时，每台服务器需要提取weaver-im-leveldb的父目录来作为安装目录
                        if (installPath.endsWith("weaver-im-leveldb") || installPath.endsWith("weaver-im-leveldb" + File.separator)) {
                            // Example: "/opt/x/weaver-im-leveldb" becomes "/opt/x", the folder
                            // that holds the service.
                            installPath = new File(installPath).getParentFile().getAbsolutePath();
                        }
                        //单机部署在升级包中有些目录和现场不对应，需要加入weaver-im目录
                        if (installPath.endsWith("weaver-im-leveldb-install") || installPath.endsWith("weaver-im-leveldb-install/")) {
                            // Example: "/opt/x/weaver-im-leveldb-install" becomes
                            // "/opt/x/weaver-im-leveldb-install/weaver-im".
                            installPath = installPath + File.separator + "weaver-im";
                        }
                        // The properties go into the webapp's config-center folder under the
                        // computed install path; "/" is converted to the platform separator.
                        String propPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
                        String replace = propPath.replace("/", File.separator);
                        // The whole output folder is pushed, so the imConfig.txt fetched there by
                        // pushIMNACOS travels with weaver-im.properties.
                        boolean b = NacosUtil.pushLocalConfig(machineId, targetDir, replace);
                        // The first failing server stops the loop and the method returns false;
                        // servers already handled keep their copy.
                        if (!b) {
                            return false;
                        }
                    }
                    // Reached only after every server got its copy, which includes the case of an
                    // empty server list.
                    completed = true;
                } else {
                    // Remote mode sends the file to Nacos under the data id
                    // "weaver-im.properties".
                    NacosUtil.push("weaver-im.properties", destIMNacosFile);
                    completed = true;
                }
                LogUtil.writeLog("pushImConfig", null, "推送IM配置文件完成");
            }else {
                LogUtil.writeLog("pushImConfig",  null,"templateIMFile 或者 IMConfigFile 不存在，不进行推送");
                LogUtil.writeLog("pushImConfig",  null,"templateIMFile："+templateIMFile);
                LogUtil.writeLog("pushImConfig",  null,"templateIMFile："+templateIMFile);
            }
            // The completion log is written only when the push branch ran.
            return completed;
        } catch (Exception e) {
            LogUtil.writeErrorLog("pushImConfig", "推送IM配置文件异常，原因：", e);
            // The original exception is logged above before this new RuntimeException is thrown.
            throw new RuntimeException();
        }
    }


    /**
      * @Description:设置micro_server中weaver-im的data_id为weaver-im.properties
      */
    private static void setMicroDataID() {
        // Updates every micro_server row for the IM server and product, whatever task it belongs
        // to.
        String sql ="update micro_server set data_id='weaver-im.properties' where server_name='weaver-im' and product_name='weaver-im'";
        // The row count is only logged; zero updated rows is not an error.
        int update = jdbcTemplate.update(sql);
        LogUtil.writeLog("pushImConfig", null, "update micro_server's data_id=weaver-im.properties：" + update);
    }

    /**
      * @Description:查询出自建im的ip地址
      * @param pushNacosPropMap
      */
    public static void setPushNacosClusterHost(Map<String, Object> pushNacosPropMap, String taskId) {
        List<Map<String, Object>> mapList;
        // Without a task id the hosts are looked up with the fixed type argument 4 instead of by
        // task.
        if (StringUtils.isEmpty(taskId)){
            mapList = ServerMachineManager.getInstance().queryHostByTypeAndName("weaver-im", 4);
        }else {
            mapList = ServerMachineManager.getInstance().queryHostByTypeAndName("weaver-im", taskId);
        }
        if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(mapList)){
            // The counter is shared across the loop so indexes stay consecutive.
            int i=0;
            for (Map<String, Object> map:mapList) {
                // Hosts are added as returned; a record without "ip" adds a null value.
                pushNacosPropMap.put("weaver.im.server.list["+(i++)+"]", map.get("ip"));
            }
        }
    }


    /**
      * @Description: 设置im的基本信息
      * @param pushNacosPropMap
      * @param imConfig_txt_prop 实际的imConfig配置文件
      */
    public static void setPushNacosIMConfig(Map<String, Object> pushNacosPropMap, Properties imConfig_txt_prop) {

        // ImConfigConstant.NacosMapping translates each Nacos key into the matching imConfig.txt
        // key; keys missing from the file put null into the map.
        pushNacosPropMap.put("weaver.rabbitmq.host", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.rabbitmq.host")));
        pushNacosPropMap.put("weaver.rabbitmq.port", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.rabbitmq.port")));
        pushNacosPropMap.put("weaver.rabbitmq.user", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.rabbitmq.user")));
        // The password must exist in imConfig.txt; a null value makes replaceAll throw
        // NullPointerException, and the same holds for the three Redis passwords and the driver
        // URL below.
        String pwd = imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.rabbitmq.pwd"));
        // Removes one pair of surrounding single quotes: "'abc'" becomes "abc", while "abc" and
        // "'abc" stay unchanged.
        String newPwd = pwd.replaceAll("^(')(.*)\\1$", "$2");
        pushNacosPropMap.put("weaver.rabbitmq.pwd", newPwd);
        // The MQ type is fixed at "2" regardless of imConfig.txt.
        pushNacosPropMap.put("weaver.im.mqtype", "2");

        //dbproxy.redis部分
        pushNacosPropMap.put("weaver.dbproxy.redis.ip", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.dbproxy.redis.ip")));
        // Each Redis password is unquoted the same way as the RabbitMQ password above.
        String dbproxy_redis_pwd = imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.dbproxy.redis.pwd"));
        String dbproxy_redis_new_pwd = dbproxy_redis_pwd.replaceAll("^(')(.*)\\1$", "$2");
        pushNacosPropMap.put("weaver.dbproxy.redis.pwd", dbproxy_redis_new_pwd);

        //state.redis部分
        pushNacosPropMap.put("weaver.state.redis.addr", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.state.redis.addr")));
        String state_redis_pwd = imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.state.redis.pwd"));
        String state_redis_new_pwd = state_redis_pwd.replaceAll("^(')(.*)\\1$", "$2");
        pushNacosPropMap.put("weaver.state.redis.pwd", state_redis_new_pwd);

        //hook.redis部分
        pushNacosPropMap.put("weaver.hook.redis.addr", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.hook.redis.addr")));
        String hook_redis_pwd = imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.hook.redis.pwd"));
        String hook_redis_new_pwd = hook_redis_pwd.replaceAll("^(')(.*)\\1$", "$2");
        pushNacosPropMap.put("weaver.hook.redis.pwd", hook_redis_new_pwd);


        // Read by its Nacos key name directly, without NacosMapping; when present it is used for
        // both the dbproxy and the state Redis.
        String senmaster = imConfig_txt_prop.getProperty("weaver.dbproxy.redis.senmaster");
        if (senmaster != null) {
            pushNacosPropMap.put("weaver.dbproxy.redis.senmaster", senmaster);
            pushNacosPropMap.put("weaver.state.redis.senmaster", senmaster);
        }

        // Also read by name directly; a missing type puts null into both entries.
        String type = imConfig_txt_prop.getProperty("weaver.dbproxy.redis.type");
        pushNacosPropMap.put("weaver.dbproxy.redis.type", type);
        pushNacosPropMap.put("weaver.state.redis.type", type);

        //数据库部分mysql oracle 因为oracle值有单引号，其他是双引号
        String sqlname = imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.im.driver.sqlname"));
        // The database type also decides which quote character wraps the URL in imConfig.txt.
        pushNacosPropMap.put("weaver.im.driver.sqlname", sqlname);
        // An Oracle URL is unquoted from single quotes, e.g. "'jdbc:x'" becomes "jdbc:x".
        if ("oracle".equals(sqlname)) {
            String url = imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.im.driver.url"));
            String new_url = url.replaceAll("^(')(.*)\\1$", "$2");
            pushNacosPropMap.put("weaver.im.driver.url", new_url);
        }else{
            String url = imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.im.driver.url"));
            // Every other database unquotes double quotes instead, e.g. "\"jdbc:x\"" becomes
            // "jdbc:x".
            String new_url = url.replaceAll("^(\")(.*)\\1$", "$2");
            pushNacosPropMap.put("weaver.im.driver.url",new_url);
        }
        pushNacosPropMap.put("weaver.im.driver.user", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.im.driver.user")));
        pushNacosPropMap.put("weaver.im.driver.pwd", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.im.driver.pwd")));
        pushNacosPropMap.put("weaver.im.mysql.dbname", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.im.mysql.dbname")));
        pushNacosPropMap.put("weaver.im.dbeteams", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.im.dbeteams")));
        pushNacosPropMap.put("weaver.im.driver.secret", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.im.driver.secret")));
        pushNacosPropMap.put("weaver.im.driver.name", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.im.driver.name")));

        //mongodb部分
        pushNacosPropMap.put("weaver.im.monogdb.usesql", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.im.monogdb.usesql")));
        pushNacosPropMap.put("weaver.im.mongodb.ip", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.im.mongodb.ip")));
        pushNacosPropMap.put("weaver.im.mongodb.port", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.im.mongodb.port")));
        pushNacosPropMap.put("weaver.im.mongodb.user", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.im.mongodb.user")));
        pushNacosPropMap.put("weaver.im.mongodb.pwd", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.im.mongodb.pwd")));
        pushNacosPropMap.put("weaver.im.mongodb.addrs", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.im.mongodb.addrs")));
        // The extra MongoDB URL parameters come from the platform's database config file and are
        // added only when non-empty.
        String urlParam = PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, "mongodb.urlParam");
        if(StringUtil.isNotEmpty(urlParam)){
            pushNacosPropMap.put("weaver.im.mongodb.urlParam", urlParam);
        }
        // The MongoDB database name is fixed at "imserver".
        pushNacosPropMap.put("weaver.im.mongodb.name", "imserver");

        //elasticsearch部分
        pushNacosPropMap.put("weaver.im.es.addr", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.im.es.addr")));
    }




    /**
     * Adds spring.datasource settings for the IM database: driver and URL from the recorded
     * connection, user and password from imConfig.txt; it returns without changes when no service
     * or connection record is found.
     */
    public static void setDBInfo(Map<String, Object> pushNacosPropMap, Properties imConfig_txt_prop, String taskId) {
        //获取数据库信息
        List<Map<String, Object>> driverMaps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im", taskId);
        // A task without an IM service record leaves the map as the earlier steps built it.
        if (driverMaps == null || driverMaps.size()==0) {
            return;
        }
        // The first record's "dbId" selects the connection record; other records are ignored.
        String dbId = (String) driverMaps.get(0).get("dbId");
        // A missing or empty connection record also returns without adding anything.
        Map<String, Object> connInfoById = ConnectionDbManager.getInstance().getConnInfoById(dbId);
        if (connInfoById == null || connInfoById.size()==0) {
            return;
        }
        // db_type selects the URL and driver format in DBTypeEnum.getUrlAndDriver.
        String dbType = (String) connInfoById.get("db_type");
        String dbInstance = (String) connInfoById.get("db_instance");
        String dbIp = (String) connInfoById.get("ip");
        // The port must be stored as an Integer; a null port becomes the text "null" in the URL.
        Integer port = (Integer) connInfoById.get("port");
        //获取最终的数据库名称
        String dbIm = DBUtil.getFinalDB(taskId, "db_im");
        // DBUtil.getFinalDB supplies the database name for the "db_im" entry of this task;
        // DBTypeEnum builds the matching URL and driver class.
        Map<String, String> urlAndDriver = DBTypeEnum.getUrlAndDriver(dbType, dbIp, String.valueOf(port), dbIm, dbInstance);

        //加上数据库连接信息
        pushNacosPropMap.put("spring.datasource.username", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.im.driver.user")));
        pushNacosPropMap.put("spring.datasource.driver-class-name", urlAndDriver.get("driver"));
        // The URL may be changed below before it goes into the map.
        String url = urlAndDriver.get("url");
        //mysql这里需要加上db.properties文件中的serverTimezone
        if(DBTypeEnum.MYSQL.orgindbType().equals(dbType)){
            // MySQL needs a server timezone in the JDBC URL, taken from the platform's database
            // config file.
            String serverTimezone = PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, "serverTimezone");
            // A blank value falls back to the JVM's user.timezone.
            if(org.apache.commons.lang3.StringUtils.isBlank(serverTimezone)){
                // The value is used as returned and may be empty if the JVM has no user.timezone
                // set.
                serverTimezone = System.getProperty("user.timezone");
                LogUtil.writeLog("serverTimezone", null,"db.properties's serverTimezone 时区字段为空，将获取运维平台服务器时区作为MYSQL的JDBC连接时区："+serverTimezone);
                // The fallback is written back to the config file so later calls reuse the same
                // timezone.
                PropUtil.putSafeProperties(InstallConstant.DB_CONFIG_PATH,"serverTimezone",serverTimezone);
            }
            // Only the exact text "serverTimezone=Asia/Shanghai" is swapped; a URL without it
            // keeps its original timezone part.
            url = url.replace("serverTimezone=Asia/Shanghai","serverTimezone="+serverTimezone);
        }
        // The username is put again with the same value, next to the password, so all three
        // credentials sit together.
        pushNacosPropMap.put("spring.datasource.url", url);
        pushNacosPropMap.put("spring.datasource.username", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.im.driver.user")));
        pushNacosPropMap.put("spring.datasource.password", imConfig_txt_prop.getProperty(ImConfigConstant.NacosMapping.get("weaver.im.driver.pwd")));
    }


    /**
      * @Description:删除leveldb目录及include.sh中对它的引用
      * @param filePath
      * @param configPath
      */
    public static boolean deleteLeveldb(String filePath,String configPath) {
        // Returns true both when no work is needed and when the cleanup succeeds; false only when
        // writing include.sh or deleting the folder throws IOException.
        LogUtil.writeLog("weaver-im", "","开始处理leveldb目录");
        //判断是否需要进行leveldb的操作，true 代表需要继续作处理，false代表不需要处理
        if (!needDeleteLeveldb(configPath)){
            LogUtil.writeLog("weaver-im", "","检测到不需要处理leveldb，跳过");
            return true;
        }
        // include.sh lists the package's components; removing the leveldb line stops its scripts
        // from handling that part.
        String includeSh = filePath + "/bin/include.sh";
        includeSh = includeSh.replace("/", File.separator);
        File includeShFile = new File(includeSh);
        // A package without include.sh is treated as already clean.
        if (!includeShFile.exists()){
            LogUtil.writeLog("weaver-im","",includeSh+"不存在，无需处理");
            return true;
        }
        // Read as UTF-8.
        List<String> lineContend = FileUtil.getLineContendByChart(includeShFile, "utf-8");
        //过滤掉内容为weaver-im-leveldb的行
        List<String> collect = lineContend.stream().filter(s -> !s.trim().equals("weaver-im-leveldb")).collect(Collectors.toList());
        // The folder is removed only after include.sh has been rewritten, so a failed rewrite
        // leaves both unchanged.
        String leveldbPath = filePath + File.separator + "weaver-im-leveldb";
        try {
            // Filtering keeps lines that only contain the name with other text, e.g. "
            // weaver-im-leveldb  " is dropped but "weaver-im-leveldb-install" stays.
            FileUtil.writeToFile(includeSh,collect);
            File file = new File(leveldbPath);
            // A missing folder is not an error.
            if (file.exists()){
                weaver.monitor.rule.common.upgrade.util.FileUtils.deleteDirectory(file);
            }
            return true;
        } catch (IOException e) {
            LogUtil.writeErrorLog("weaver-im","删除leveldb异常,includeSh="+includeSh+"leveldbPath="+leveldbPath+",原因：",e);
            // The failure is logged with both paths and reported as false to the caller.
            return false;
        }
    }


    /**
      * @Description: 判断是否需要删除leveldb
      * true 代表需要删除
      * false 代表不需要删除
      */
    public static boolean needDeleteLeveldb(String configPath) {
        // leveldb.conf in the package config folder is checked first and decides on its own when
        // its flag is "1".
        String leveldbAlone = PropUtil.getProperties(InstallConstant.PACKAGE_PATH + "config" + File.separator + "leveldb.conf", "leveldbAlone");
        // Only the exact value "1" counts; any other value falls through to the path check.
        if ("1".equals(leveldbAlone)){
            return true;
        }
        String imConfigPath = configPath + File.separator + "imConfig.txt";
        // Read from the saved imConfig.txt in configPath, not from the package.
        String properties = PropUtil.getProperties(imConfigPath, "WEAVER_IM_LEVELDB_PATH");
        if (org.apache.commons.lang3.StringUtils.isBlank(properties)){
            LogUtil.writeLog("weaver-im", "","没有获取到leveldb的路径，无需处理");
            return false;
        }
        // Doubled slashes are collapsed before matching, e.g.
        // "/data//weaver-im-leveldb-install/db" becomes "/data/weaver-im-leveldb-install/db",
        // which matches.
        properties = properties.replace("//","/");
        // A leveldb path outside such an install folder means it is deployed together with the IM
        // service, so nothing is removed.
        if (!properties.contains("weaver-im-leveldb-install")){
            LogUtil.writeLog("weaver-im", "","path="+properties+"，leveldb的路径中不包含weaver-im-leveldb-install，不是分开部署的，无需处理");
            return false;
        }
        return true;
    }


    /**
      * @Description: 判断是否需要进行升级处理
      * @param taskId
      */
    public static boolean isNotReplace(String taskId) {
        // Returns true when the task has no IM record; otherwise returns true only when
        // weaver.im.param.replace is "1".
        List<Map<String, Object>> imList = ServerMachineManager.getInstance().queryByTypeAndName2(taskId, "E10_MICRO", "weaver-im");
        // With no IM record the method answers true without reading any config.
        if (ObjectUtils.isEmpty(imList)){
            LogUtil.writeLog("weaver-im", "","没有查到weaver-im的安装记录，无需处理");
            return true;
        }
        // The task record must exist when an IM record was found; a null task throws
        // NullPointerException below.
        ServerInstallTask task = ServerInstallTaskManager.getInstance().queryByTid(taskId);
        String replace="";
        // Status values are compared as strings so numeric and text columns both work.
        if ("4".equals(String.valueOf(imList.get(0).get("status"))) && "4".equals(String.valueOf(task.getStatus()))){
            // When both statuses are "4" the value is read from the config stored in Nacos.
            replace = NacosUtil.getSingleConfigByDataId("weaver-im.properties", "weaver.im.param.replace");
        }else {
            // Otherwise it is read from the local service properties file.
            String propPath = InstallConstant.ECOLOGY_SERVICE+File.separator+"weaver-im.properties";
            replace = PropUtil.getProperties(propPath, "weaver.im.param.replace");
        }
        LogUtil.writeLog("weaver-im", "","获取到的weaver.im.param.replace的值为"+replace);
        // Only the exact value "1" gives true; a missing value gives false.
        return "1".equals(replace);
    }

    /**
     * @Description:判断是否需要进行替换操作
     * @param filePath
     */
    public static boolean isNeedReplace(String filePath) {
        // The package's own config/imConfig.txt is the only thing checked.
        String newConfig = filePath + File.separator + "config" + File.separator + "imConfig.txt";
        LogUtil.writeLog("im-relplace", "","升级包的中的imConfig.txt的路径："+newConfig);
        File file = new File(newConfig);
        // A missing file means the package brings no placeholder values, so replacement is
        // skipped.
        if (!file.exists()) {
            LogUtil.writeLog("im-relplace", "","升级包的中的imConfig.txt不存在，不需要进行替换操作");
            return false;
        }else {
            LogUtil.writeLog("im-relplace", "","升级包的中的imConfig.txt存在，需要进行替换操作");
        }
        // The file's content is not checked; its presence alone gives true.
        return true;
    }

    /**
     * @Description 判断是否使用 环境 部分的环境变量
     * @return boolean
     */
    public static boolean useEnvProp(){
        // True only when three checks all pass: the local RabbitMQ user is an environment
        // reference, the RabbitMQ host in Nacos' weaver-mq config is one too, and that reference
        // resolves to a non-empty value in "weaver-env.properties".
        String imProp = InstallConstant.ECOLOGY_SERVICE + "weaver-im.properties";
        // The local weaver-im.properties decides first; a plain value ends the check at once.
        String rabbitmqUser = PropUtil.getProperties(imProp, "weaver.rabbitmq.user");
        if (!NacosUtil.isEnvValue(rabbitmqUser)){
            return false;
        }
        try {
            // Reading the MQ config from Nacos can fail; any exception counts as not using
            // environment values.
            String path = NacosUtil.getProp("DEFAULT_GROUP", "weaver-mq.properties");
            String rabbitHost = PropUtil.getProperties(path, "spring.rabbitmq.host");
            // Both values must be environment references for the environment settings to apply.
            if (!NacosUtil.isEnvValue(rabbitHost)){
                return false;
            }
        }catch (Exception e){
            LogUtil.writeErrorLog("获取配置文件异常，原因：",e);
            return false;
        }
        // The environment key is taken from the RabbitMQ user reference.
        String envKey = NacosUtil.getEnvKey(rabbitmqUser);
        String singleConfigByDataId = NacosUtil.getSingleConfigByDataId("weaver-env.properties", envKey);
        // An unresolved or empty environment entry also gives false.
        if (StringUtil.isEmpty(singleConfigByDataId)){
            return false;
        }
        return  true;
    }

    /**
     * @Description: 查看IM的配置文件是否使用密文
     */
    public static boolean useSecret() {
        // Uses the last successful install task; without one, secrets are treated as off.
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        if (StringUtil.isEmpty(successTaskId)) {
            return false;
        }
        // Delegates to the task-specific check below.
        return useSecret(successTaskId);
    }

    /**
     * @Description: 查看IM的配置文件是否使用密文
     */
    public static boolean useSecret(String taskId) {
        // The first IM record of the task decides; no record means false.
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im", taskId);
        if (ObjectUtils.isEmpty(maps)) {
            return false;
        }
        // This query returns camel-case keys such as "installPath" and "machineId".
        Map<String, Object> map = maps.get(0);
        String installPath = (String) map.get("installPath");
        String machineId = (String) map.get("machineId");
        // The flag lives in weaver-im-base.properties inside the webapp's config-center folder of
        // the install path.
        String configPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-im-base.properties";
        // On the monitoring master the file is read directly; on other machines it is read
        // remotely by the machine's IP.
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if (masterMonitor) {
            // Only the exact value "1" means secrets are used.
            String properties = PropUtil.getProperties(configPath, "weaver.im.use.secret");
            if ("1".equals(properties)) {
                return true;
            }
        } else {
            // An unknown machine id gives false instead of a remote read.
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machineInfoById == null) {
                return false;
            }
            String ip = machineInfoById.getIp();
            // RemoteFileUtil.getPropValue reads the same key from the same path on the remote
            // host; any value other than "1" gives false.
            String propValue = RemoteFileUtil.getPropValue(configPath, "weaver.im.use.secret", ip);
            if ("1".equals(propValue)) {
                return true;
            }
        }
        return false;
    }
}
