/*
 * Builds microservice property files and pushes them to a config center through NacosUtil, for
 * installs and for upgrades. On install, setNacosNeedProp copies each service file into a per-task
 * oldTarget folder, and updateNacosProp writes overrides into it and into an oldChange copy:
 * surrounding-server endpoints, host rewrites, database connections and per-file rules. On
 * upgrade, package files are merged with live files under rules from customConfigRule.json,
 * written to target and change folders, pushed, and recorded key by key as history that later
 * merges read to spot customer edits. initAroundPropMap and initHostPropMap fill the static lookup
 * maps and must run before any rewrite reads them.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.io.FileUtil;
import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSON;
import com.zalmevel.e10.allinone.api.configparser.ConfigCommentParser;
import com.zalmevel.e10.allinone.api.configparser.model.ConfigInfo;
import com.zalmevel.e10.allinone.api.configparser.model.ConfigInfoComment;
import com.zalmevel.e10.allinone.api.configparser.model.ConfigInfoCommentConditionDto;
import com.zalmevel.e10.allinone.api.configparser.model.ConfigInfoContent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.MicroServerDetail;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.bean.CustomConfigRule;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.bean.NacosConfigModel;
import weaver.monitor.rule.common.ui.bean.NacosDiff;
import weaver.monitor.rule.common.ui.bean.NacosProp;
import weaver.monitor.rule.common.ui.bean.ServerConfigInfo;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.NacosPropManager;
import weaver.monitor.rule.common.ui.manage.ServerConfigInfoManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.impl.MicroServerDetailServiceImpl;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.ui.util.TenantKeyUtil;
import weaver.monitor.rule.common.util.ConfigProcess;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Only the timezone cache and the loaded custom rules live on each object; the three maps are
 * static, so every instance reads and writes the same entries.
 */
public class NacosService {

    //网关及以上通用
    public static Map<String, String> aroundPropMap = new HashMap<>();

    //需要进行转化的域名及端口
    public static Map<String, String> hostPropMap = new HashMap<>();

    public static Map<String,String> dbMap=new HashMap<>();

    static Logger logger = Logger.getLogger(LoggerType.NACOS_CONFIG_LOGGER);
    /**
     * Timezone cache for MySQL URLs and the Jackson setting, null until first looked up.
     * setDBUrlProp and setOtherProp share it, so whichever fills it first decides the value for
     * the other on this object.
     */
    private String serverTimezone=null;
    /**
     * Rules loaded from customConfigRule.json by updateNacosByCustomerFile and scanned in order by
     * getCustomConfigRule. While the list is empty, every lookup returns null and every key
     * follows the no-rule path.
     */
    private List<CustomConfigRule> customConfigRules=new ArrayList<>();

    /**
     * Judges standalone mode from the last successful install task, so callers without a task id
     * see the deploy type of that task.
     */
    public static boolean isStandAlone(){
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        return isStandAlone(successTaskId);
    }

    /**
     * True when no surrounding server of type nacos is registered at all; saveUpgradeConfigHistory
     * then expects one history folder per server.
     */
    public static boolean useLocalConfig(){
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nacos");
        return ObjectUtils.isEmpty(mapList);
    }

    /**
     * Add tasks use the global registry check; any other task checks only the nacos servers bound
     * to that task id.
     */
    public static boolean useLocalConfig(String taskId){
        if(ServiceUtil.isAdd(taskId)){
            return useLocalConfig();
        }
        List<Map<String, Object>> serviceByTid = AroundServerManager.getInstance().getServiceByTid(taskId, "nacos");
        return ObjectUtils.isEmpty(serviceByTid);
    }


    /**
     * A task id with no stored task counts as not standalone.
     */
    public static boolean isStandAlone(String taskId){
        ServerInstallTask serverInstallTask = ServerInstallTaskManager.getInstance().queryByTid(taskId);
        if(serverInstallTask!=null){
           return DeployEnum.STANDALONE.getType().equals(serverInstallTask.getDeploy());
        }
        return false;
    }


    /**
     * Applies comment-driven rules from an upgrade file to a live file. Each entry's comment picks
     * a value, and only values that differ from the live file's are written, into both the target
     * copy and the change copy. configcenterProp supplies the values the conditions test.
     * upgradeRemoteProp calls this once per source file after it seeds the target folder.
     */
    private static void updateFile(Path sourcePath,Path targetPath,Path changePath,
                          Path upgradeConfigPath,String taskId,File sourceFile){

        // Live values are used only to decide whether a chosen value is a change. A key missing
        // here makes remoteValue null, so any non-empty chosen value counts as new.
        Properties sourceProp = PropUtil.getProperties(sourceFile);

        String upgradeConfigFile=upgradeConfigPath+File.separator+sourceFile.getName();
        PropUtil.getProperties(FileUtil.file(upgradeConfigFile));

        // The upgrade file is read as raw lines because ConfigCommentParser needs the comment
        // lines as well as the key lines. An IOException is printed and leaves the list short or
        // empty, which simply yields fewer entries.
        List<String> lines=new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(upgradeConfigFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Map<String,String> addOrUpdateConfigMap = new HashMap<>();

        List<ConfigInfo> configInfos = ConfigCommentParser.getConfigInfos(lines);
        Properties configcenterProp = PropUtil.getProperties(Paths.get(ConfigPath.CONFIG_CENTER_SYSTEM_FILE).toFile());
        for (ConfigInfo configInfo : configInfos) {
            ConfigInfoComment configInfoComment = configInfo.getConfigInfoComment();
            ConfigInfoContent configInfoContent = configInfo.getConfigInfoContent();
            List<ConfigInfoCommentConditionDto> condition = configInfoComment.getCondition();
            String key = configInfoContent.getKey();
            String upgradeConfigValue = configInfoContent.getValue();
            String validValue="";
            String remoteValue = sourceProp.getProperty(key);

            // A condition list holds two entries. The first carries the when-list and the value
            // used if every condition holds; the second carries the fallback value. The loop below
            // starts from an empty value, so an empty when-list leaves it empty and the key is
            // skipped.
            if (!CollectionUtils.isEmpty(condition)) {
                ConfigInfoCommentConditionDto conditionInZero = condition.get(0);
                List<String> whenInZero = conditionInZero.getWhen();

                String matcheConditionValue = conditionInZero.getValue();

                String defaultValue = condition.get(1).getValue();

                // Each item is either "key=value", which needs the system file to hold exactly
                // that value, or a bare key, which needs it to be non-empty. The first failing
                // item picks the fallback and stops the loop; each passing item sets the matched
                // value. Example: when ["a=1","b"] with a=1 and b=x picks the first entry's value;
                // with a=2 it picks the fallback at once.
                for (String item : whenInZero) {
                    if(item.contains("=")){
                        // split drops everything after a second "=", so for an item "a=1=2" only
                        // "1" is compared.
                        String[] split = item.split("=");
                        String value = configcenterProp.getProperty(split[0]);
                        if (StringUtils.isEmpty(value) || !split[1].equals(value)) {
                            validValue=defaultValue;
                            break;
                        }
                    }
                    else if(StringUtils.isEmpty(configcenterProp.getProperty(item))){
                        validValue=defaultValue;
                        break;
                    }
                    validValue=matcheConditionValue;
                }

                // An empty chosen value means no decision, so the key is left as it is rather than
                // blanked.
                if(StringUtils.isEmpty(validValue)){
                    continue;
                }

                // Unchanged values are left out, so the change file lists only real differences.
                if(!validValue.equals(remoteValue)){
                    addOrUpdateConfigMap.put(key,validValue);
                }
                continue;

            } else {
                // A single comment with a when-list: its own value is used when every condition
                // holds, otherwise the key's value in the upgrade file. Example: comment value X,
                // upgrade value Y and one failing condition give Y.
                List<String> when = configInfoComment.getWhen();
                if (!CollectionUtils.isEmpty(when)) {
                    validValue= configInfoComment.getValue();
                    for (String item : when) {
                        if(item.contains("=")){
                            String[] split = item.split("=");
                            String value = configcenterProp.getProperty(split[0]);
                            if (StringUtils.isEmpty(value) || !split[1].equals(value)) {
                                validValue=upgradeConfigValue;
                                break;
                            }
                        }
                        else if(StringUtils.isEmpty(configcenterProp.getProperty(item))){
                            validValue=upgradeConfigValue;
                            break;
                        }
                    }
                    if(StringUtils.isEmpty(validValue)){
                        continue;
                    }

                    if(!validValue.equals(remoteValue)){
                        addOrUpdateConfigMap.put(key,validValue);
                    }

                    continue;
                }else{

                    // Without conditions the comment value alone decides. The ___dynamic___ marker
                    // leaves the key alone, an empty value blanks the key even if the live file
                    // already has it blank, and the ___end___ marker is never written as a value.
                    String value = configInfoComment.getValue();
                    logger.info("升级配置文件注释中value值为{}",value);
                    if("___dynamic___".equals(value)){
                        //动态
                        continue;
                    }

                    if(StringUtils.isEmpty(value)){
                        addOrUpdateConfigMap.put(key,"");
                        continue;
                    }

                    if(!value.equals(remoteValue)){
                        if(!"___end___".equals(value)){
                            addOrUpdateConfigMap.put(key,value);
                        }
                    }

                }
            }


        }


        // Both writes get the same map; the target copy was seeded by upgradeRemoteProp with the
        // whole file, while the change copy records only these keys.
        PropUtil.putSafeProperties(targetPath+File.separator+sourceFile.getName(), addOrUpdateConfigMap);

        PropUtil.putSafeProperties(changePath+File.separator+sourceFile.getName(), addOrUpdateConfigMap);

        if(!isStandAlone()){
            FileUtil.readUtf8String(targetPath+File.separator+sourceFile.getName());
        }
    }


    /**
     * Install-time entry point; isInit 1 makes every source file come from ECOLOGY_SERVICE.
     */
    public boolean setNacosNeedProp(String taskId,String fileName){
        return setNacosNeedProp(taskId,fileName,1);
    }

    /**
     * A missing or unreadable ECOLOGY_SERVICE folder makes list() return null, which is logged and
     * fails the call. A named file narrows the run to that one file only when it is present there;
     * an absent name leaves the whole folder in the run.
     */
    public boolean setNacosNeedProp(String taskId,String fileName,int isInit){
        File file = new File(InstallConstant.ECOLOGY_SERVICE);
        String[] list = file.list();
        if(list==null){
            LogUtil.writeLog("nacos_push","",InstallConstant.ECOLOGY_SERVICE+"下没有配置文件，请确认");
            return false;
        }

        // Arrays.asList gives a fixed-size view, which is why narrowing builds a fresh ArrayList
        // instead of editing the list.
        List<String> fileList = Arrays.asList(list);
        if (StringUtils.isNotEmpty(fileName)) {
            if(fileList.contains(fileName)){
                fileList= new ArrayList<>();
                fileList.add(fileName);
            }
        }
        return setNacosNeedProp(fileList, taskId,isInit);

    }

    /**
     * Runs the install-time rewrite for each listed file and stops at the first failure; files
     * written before it stay written. An empty list succeeds with nothing done, and a blank task
     * id falls back to the last successful task.
     */
    public boolean setNacosNeedProp(List<String> fileList,String taskId,int isInit) {
        if (fileList == null || fileList.size()==0) {
            return true;
        }

        if(StringUtils.isEmpty(taskId)){
            taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        }

        // Both lookup maps must be filled before the loop because updateNacosProp reads them for
        // every file.
        initAroundPropMap();
        String domainPath = InstallConstant.SERVER_DOMAIN;
        initHostPropMap(domainPath, taskId);

        // The machine id of this host's intranet ip addresses the websocket progress messages sent
        // per file.
        String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        String machineIdByIp = MachineInfoManager.getInstance().getMachineIdByIp(ip);

        for (String s : fileList) {

            SendWsProcessor.getInstance().sendWebsocketHavePage(machineIdByIp,"开始修改配置文件:"+s);
            s = s.trim();
            String fileName="";

            // isInit 1 reads straight from ECOLOGY_SERVICE. Otherwise the task's oldSource copy is
            // preferred; it is downloaded from the config center into that folder when missing,
            // and ECOLOGY_SERVICE is the last fallback when the download leaves nothing. Download
            // errors are only printed.
            if(isInit==1){
                fileName=InstallConstant.ECOLOGY_SERVICE+s;
            }else {
                fileName=InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "oldSource" + File.separator + s;

                File file1 = new File(fileName);
                if(!file1.exists()){
                    try{
                        NacosUtil.getProp("DEFAULT_GROUP",s,file1.getParentFile().getPath());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                File file2 = new File(fileName);
                if(!file2.exists()){
                    fileName= InstallConstant.ECOLOGY_SERVICE + s;
                }
            }

            File oldFile = new File(fileName);
            // Subfolders of ECOLOGY_SERVICE are skipped, since only property files can be
            // rewritten.
            if(oldFile.isDirectory()){
                continue;
            }

            // Edits go into a copy under oldTarget, so the source file stays untouched. Example:
            // task t1 and weaver.properties give NACOS_FILE_PATH + t1/oldTarget/weaver.properties,
            // with the platform separator.
            String newFileName = InstallConstant.NACOS_FILE_PATH + taskId +File.separator + "oldTarget" + File.separator + s;
            PropUtil.copy(fileName, newFileName);

            // A false result ends the whole run at once.
            boolean b = updateNacosProp(taskId, machineIdByIp, s, newFileName);
            if(!b){
                return b;
            }
        }
        return true;
    }

    /**
     * Collects overrides for one copied file into an ordered map, then writes them into the copy
     * and the oldChange copy. Sources apply in order: surrounding-server values, host rewrites,
     * database settings, then per-file rules, so a later step wins for the same key. Returns false
     * only when writing fails.
     */
    private boolean updateNacosProp(String taskId, String machineIdByIp, String s, String newFileName) {
        Map<String,Object> propertiesMap=new LinkedHashMap<>();
        if(aroundPropMap!=null && aroundPropMap.size()!=0){
            aroundPropMap.forEach((k,v)->{
                // A non-null result means the key already exists in the file, even with an empty
                // value, so surrounding-server values never add new keys here.
                String properties1 = PropUtil.getProperties(newFileName, k);
                if(properties1!=null){
                    propertiesMap.put(k,v);
                }
            });
        }

        Properties properties = PropUtil.getProperties(new File(newFileName));
        if(hostPropMap!=null && hostPropMap.size()!=0){
            hostPropMap.forEach((k,v)->{
                Collection<Object> values = properties.values();
                for (Object value : values) {
                    String result=(String)value;
                    if(StringUtils.isEmpty(result)){
                        continue;
                    }
                    if(!result.contains(k)){
                        continue;
                    }
                    if(result.contains("${weaver.services[")){
                        continue;
                    }
                    Map<String, Object> keysByValue = PropUtil.getKeysByValue(newFileName, result);
                    // Each rewrite starts from the original value, so when one value holds two
                    // placeholders, the later map entry's rewrite replaces the earlier one for
                    // those keys.
                    String newHost = result.replace(k, v).replace("https://", "http://");

                    keysByValue.forEach((key,val)->{
                        propertiesMap.put(key,newHost);
                    });

                }
            });
        }

        // Database settings come before the per-file rules, so a rule that sets the same
        // datasource key overrides them.
        setDBUrlProp(taskId, newFileName, propertiesMap);
        setOtherProp(taskId,s, newFileName, propertiesMap);

        String changeFile = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "oldChange" + File.separator + s;

        // Nothing is written when no override was found, so the copy stays identical to its
        // source.
        if(propertiesMap.size()!=0){
            try {
                PropUtil.putSafeObjectProperties(newFileName, propertiesMap);
                PropUtil.putSafeObjectProperties(changeFile, propertiesMap);
            }catch (Exception e){
                LogUtil.writeErrorLog("nacos_push","当前文件："+newFileName+"，推送失败，原因：",e);
                return false;
            }
        }
        return true;
    }

    /**
     * Applies per-file rules chosen by exact file name. Several blocks can match one name, and
     * updateWorkflowDBSchema runs for every file.
     */
    private void setOtherProp(String taskId,String s, String newFileName, Map<String, Object> propertiesMap) {
        // The storage root comes from install config and defaults to /nfs/data. On Windows it is
        // the E10 install path plus nfs, with backslashes turned into slashes; for example, D:\e10
        // gives D:/e10/nfs. A blank install path yields an empty root.
        if (s.equals("eteams-storage-service.properties")) {
            String nfsPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH,"nfsPath");
            if(StringUtils.isBlank(nfsPath)){
                nfsPath="/nfs/data";
            }
            if (isWindows()) {
                String installPath = InstallConfigUtil.getConfig(taskId, "e10_install_path");
                String nfsPathWin="";
                if(StringUtils.isNotBlank(installPath)){
                    nfsPathWin=installPath+"\\nfs";
                    nfsPathWin=nfsPathWin.replace("\\\\","\\").replace("\\","/");
                }
                propertiesMap.put("local.rootPath", nfsPathWin);
            }else{
                propertiesMap.put("local.rootPath", nfsPath);
            }

        }



        // The tenant key from TenantKeyUtil is written into the base client file.
        if(s.equals("weaver-common-baseserver-client.properties")){
            String tenantKey=TenantKeyUtil.getTenantKey();
            propertiesMap.put("weaver.manager_tenantKey",tenantKey);
        }

        if(s.equals("weaver.properties")){
            // spring.jackson.time-zone is set only when db.properties has no serverTimezone and
            // the cache is still blank. The JVM's user.timezone is then turned into a whole-hour
            // GMT offset: a raw offset of 8 hours gives GMT+8, and 5 hours 30 minutes truncates to
            // GMT+5. Daylight saving is ignored because getRawOffset is used. If the cache was
            // already filled on this object, for example by setDBUrlProp for a MySQL URL, nothing
            // is set.
            if(StringUtils.isBlank(this.serverTimezone)){
                serverTimezone = serverTimezone == null ? PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH,"serverTimezone") : serverTimezone;
                if(StringUtils.isBlank(serverTimezone)){
                    serverTimezone=System.getProperty("user.timezone");
                    LogUtil.writeLog("serverTimezone",null,"db.properties's " + "serverTimezone" + " 时区字段为空，将获取运维平台服务器时区作为spring.jackson.time-zone的时区："+serverTimezone);
                    int offset = TimeZone.getTimeZone(serverTimezone).getRawOffset() / (60*60*1000);
                    String gmtServerTimezone = "GMT"+(offset>=0?"+":"")+offset;
                    propertiesMap.put("spring.jackson.time-zone",gmtServerTimezone);
                }
            }

            // Any environment that is not beta is marked private.
            if(!DBUtil.isBeta()){
                propertiesMap.put("weaver.deploy","private");
            }

            // database.placeholder points at the mapped eteams database, with .dbo added on SQL
            // Server. Example: mapped name eteams_x on SQL Server gives publicdb/eteams_x.dbo.
            String newEteams = DBUtil.getMappingDB("eteams", taskId);
            if(StringUtils.isNotBlank(newEteams)){
                String dbType = DBUtil.getDBType(taskId);
                if (DBTypeEnum.SQLSERVER.orgindbType().equals(dbType)) {
                    newEteams=newEteams+".dbo";
                }
                propertiesMap.put("database.placeholder",
                        "publicdb/"+newEteams);
            }

            //处理服务映射
            Map<String,Object> serviceMapping = getServiceMapping();
            // Each mapping entry becomes weaver.services[name]=final service, so merged modules
            // resolve to the service that hosts them.
            if(ObjectUtils.isNotEmpty(serviceMapping)){
                serviceMapping.forEach((k,v)->{
                    propertiesMap.put("weaver.services["+k+"]",v);
                });
            }

            //更新数据库信息
            List<Map<String,Object>> dbInfo=MicroServerManager.getInstance().getDBInfo(taskId);
            // Without database info the method returns here. For this file that also skips
            // setDomainMap and the updateWorkflowDBSchema step further down.
            if(dbInfo==null || dbInfo.size()==0){
                return;
            }

            // Only the first database row chooses the Druid validation query.
            Map<String, Object> stringObjectMap = dbInfo.get(0);
            String dbType = (String)stringObjectMap.get("db_type");
            String validationQuery = DBTypeEnum.getValidationQuery(dbType);

            propertiesMap.put("spring.datasource.druid.validationQuery",validationQuery);
            // Standalone installs also get the allinone flag and the E10 host and port from the
            // task's E10 micro-server row.
            if(isStandAlone(taskId)){
                propertiesMap.put("weaver.allinone", true);
                propertiesMap.put("weaver.deploy.server.host", getE10Host(taskId));
                propertiesMap.put("weaver.deploy.server.port", getE10Port(taskId));
            }


            // Type 0 makes setDomainMap read the backserver address from this task's micro-server
            // records.
            setDomainMap(newFileName, propertiesMap,taskId,0);
        }

        // For add tasks, the gateway file is rebased on the current config-center copy. For other
        // tasks, route URIs are rewritten to final service names unless the install type is split.
        if(s.equals("weaver-gateway.properties")){

            if(isAdd(taskId)){
                updateAddGateway(taskId, newFileName,propertiesMap);
            }else {
                if(!isSplit(taskId)){
                    updateGatewayUri(taskId, newFileName,propertiesMap);
                }
            }
        }


        if (s.equals("weaver-open-gateway.properties")) {
            //openapi-server
            Map<String, Object> serviceMapping = getServiceMapping();
            // The open gateway's auth host becomes whatever name openapi-server maps to, and only
            // when the mapping holds it.
            String openapi = (String)serviceMapping.get("openapi-server");
            if (StringUtils.isNotEmpty(openapi)) {
                propertiesMap.put("gateway_auth_host",openapi);
            }
            if(isAdd(taskId)){
                updateAddOpenGateway(taskId, newFileName,propertiesMap);
            }else {
                if(!isSplit(taskId)){
                    updateGatewayUri(taskId, newFileName,propertiesMap);
                }
            }
        }

        // Both data-sync files get their master and slave datasources from updateSync.
        if(s.equals("weaver-data-sync-app.properties")
                || s.equals("weaver-data-sync.properties")){
            updateSync(taskId,propertiesMap,s,newFileName);
        }

        if(s.equals("weaver-architecture-service.properties")
                || s.equals("weaver-front-monitor-service.properties")){
            updateFrontMonitor(taskId,newFileName,propertiesMap);
        }

        // Runs for every file name, mapping any workflow schema values to final database names.
        updateWorkflowDBSchema(taskId,newFileName,propertiesMap);

        if(s.equals("weaver-bigdata-platform.properties")){
            updateBigData(taskId,newFileName,propertiesMap);
        }

        if(s.equals("weaver-data-model-service.properties")){
            updateDataModel(taskId, newFileName, propertiesMap);
        }

        if(s.equals("weaver-eb-msgaudit-file-service.properties")){
            propertiesMap.put("weaver.eb.msgaudit.sync.file.enabled", "false");
        }

        if(s.equals("weaver-em-msg-service.properties")){
            //处理im地址
            String imhost = hostPropMap.get("[im]");
            if(isWindows()){
                List<Map<String, Object>> serverMap = MicroServerManager.getInstance().queryHostByProductName("weaver-im", taskId);
                if(serverMap!=null && serverMap.size()!=0){
                    Map<String, Object> map = serverMap.get(0);
                    imhost=(String)map.get("host");
                }
            }
            propertiesMap.put("em.im.imApi", "http://"+imhost+"/sapi/im");
        }

        // The internal URL is the nginx ip with the E10_SAPI_PORT value from the nginx playbook,
        // or with the E10 port when no nginx is registered.
        if(s.equals("weaver-esearch-data-service.properties")){
            String nginxHostByKey = getNginxHostByKey(taskId, "E10_SAPI_PORT");
            propertiesMap.put("weaver.eteams.internal.url",nginxHostByKey);
        }

        // Both files take their Elasticsearch URIs from the surrounding-server map.
        if(s.equals("weaver-elog-service.properties")
                || s.equals("weaver-workflow-core-service.properties")){
            propertiesMap.put("spring.elasticsearch.rest.uris",aroundPropMap.get("weaver.common.esearch.client.elasticsearch.hosts"));
        }


        //微服务名需要取最终的名字
        if (s.equals("weaver-tenant-service.properties")) {
            // The literal weaver-file-service inside service.fileServer is swapped for that
            // service's final name, for example the merged service that hosts it.
            String finalServiceName = MicroServerManager.getInstance().getFinalServiceName("weaver-file-service", taskId);
            String properties = PropUtil.getProperties(newFileName, "service.fileServer");
            propertiesMap.put("service.fileServer",properties.replace("weaver-file-service",finalServiceName));
        }

        if(s.equals("weaver-common-security-inner-token.properties")){
            // A fresh random token is produced on every run, so each rerun changes it.
            String token=UUID.randomUUID().toString();
            propertiesMap.put("weaver.security.rpc.token",token);
        }

        //weaver-ecode-service.properties
        if(s.equals("weaver-ecode-service.properties")){
            // Container deployments point the ecode scheduler at the in-cluster scheduler address.
            if(ServiceUtil.isContainer(taskId)){
                propertiesMap.put("weaver.ecode.serverless.scheduler-base-url","whisk-scheduler:8084");
            }
        }
        if(s.equals("weaver-prints-service.properties")){
            // On Windows, every backslash in the LibreOffice path under the install path is
            // doubled. Example: D:\e10 gives D:\\e10\\libreoffice, unlike the storage root above,
            // which uses forward slashes.
            if(isWindows()){
                String config = InstallConfigUtil.getConfig(taskId, "e10_install_path");
                if(StringUtils.isNotBlank(config)){
                    String libreofficePath = config+File.separator+"libreoffice";
                    libreofficePath=libreofficePath.replace("\\\\","\\").replace("\\","\\\\");
                    propertiesMap.put("eteams.libreOfficePath",libreofficePath);
                }
            }
        }

        if(s.equals("weaver-convert-topdf-service.properties")){
            // Same path handling as the LibreOffice block, applied to the wkhtmltopdf executable.
            if(isWindows()){
                String config = InstallConfigUtil.getConfig(taskId, "e10_install_path");
                if(StringUtils.isNotBlank(config)){
                    String wkhtmltopdfPath = config+File.separator+"wkhtmltopdf"+File.separator+"wkhtmltopdf";
                    wkhtmltopdfPath=wkhtmltopdfPath.replace("\\\\","\\").replace("\\","\\\\");
                    propertiesMap.put("weaver.convert.topdf.wkpath",wkhtmltopdfPath);
                }
            }
        }

        if(s.equals("weaver-open-api.properties")){
            // Only non-standalone installs switch the open API to the new URL style.
            if(!isStandAlone(taskId)) {
                propertiesMap.put("weaver.openapi.domain.useNewUrl", true);
            }
        }

        if(s.equals("weaver-common-cas-core.properties")){
           // CAS custom domains are set only when getWebUrl finds an address.
           String webUrl = getWebUrl(taskId);
            if(StringUtils.isNotEmpty(webUrl)){
                propertiesMap.put("weaver.cas.private.single.custom.domains",webUrl);
            }
        }

    }
    /**
     * Returns protocolAndIp plus the first nginx row's port, but only when the host is not
     * Windows, its intranet ip is the loopback address and the install config holds protocolAndIp.
     * Every other case gives an empty string. Example: protocolAndIp P and nginx port 8080 give
     * P:8080.
     */
    public String getWebUrl(String taskId){
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");
        if(ObjectUtils.isEmpty(mapList)){
            return "";
        }
        String port = (String)mapList.get(0).get("port");
        if(isWindows()){
            return "";
        }
        String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        if(! "127.0.0.1".equals(ip)){
            return "";
        }

        String config = InstallConfigUtil.getConfig(taskId, "protocolAndIp");
        if(StringUtils.isEmpty(config)){
            return "";
        }else{
            String protocolAndIp = InstallConfigUtil.getConfig(taskId, "protocolAndIp");
            if(StringUtils.isEmpty(protocolAndIp)){
                return "";
            }
            return protocolAndIp+":"+port;

        }
    }

    /**
     * Lists the IPv4 addresses of interfaces that are up and not loopback, in enumeration order.
     * It skips any address whose text ends in ".1", that is, a last octet of exactly 1. A failure
     * to enumerate interfaces is thrown to the caller.
     */
    public static List<String> getLocalIPv4List() throws SocketException {
        List<String> ipList = new ArrayList<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isLoopback() && networkInterface.isUp()) {
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                    if (inetAddress.getHostAddress().endsWith(".1")) {
                        continue;
                    }
                    if (inetAddress instanceof Inet4Address) {
                        ipList.add(inetAddress.getHostAddress());
                    }
                }
            }
        }
        return ipList;
    }
    /**
     * Builds the web address list for the task. Outside quick single-alone mode, the result is the
     * first nginx ip with e10_web_port, or empty when that port is blank. In that mode, each local
     * IPv4 address gets e10_web_port, the loopback entry gets the nginx port instead, and the list
     * is joined with commas.
     */
    public String getLocalWebUrl(String taskId){
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");
        if(ObjectUtils.isEmpty(mapList)){
            return "";
        }
        String port = (String)mapList.get(0).get("port");
        if(!ServiceUtil.isQuickSingleAlone(taskId)){
            String ip = (String)mapList.get(0).get("ip");
            String e10WebPort = InstallConfigUtil.getConfig(taskId, "e10_web_port");
            if(StringUtils.isNotBlank(e10WebPort)){
                return "http://"+ip+":"+e10WebPort;
            }
            return "";
        }
        try {
            List<String> localIPList = getLocalIPv4List();
            // getLocalIPv4List never yields the loopback address, so on Windows it is added here
            // to give a local entry; elsewhere no loopback entry appears.
            if(!localIPList.contains("127.0.0.1") && isWindows()){
                localIPList.add("127.0.0.1");
            }
            LogUtil.writeLog("获取到的本地ip为："+String.join(",",localIPList));
            // An empty address list ends with an empty string.
            if(!ObjectUtils.isNotEmpty(localIPList)){
               return "";
            }
            List<String> addrList = new ArrayList<>();
            for (String s : localIPList) {

                if(! "127.0.0.1".equals(s)){
                    String e10WebPort = InstallConfigUtil.getConfig(taskId, "e10_web_port");
                    if(StringUtils.isNotBlank(e10WebPort)){
                        addrList.add("http://"+s+":"+e10WebPort);
                    }
                }else {
                    // Port 80 is left out of the URL, so nginx port 80 gives http plus the bare
                    // address.
                    if("80".equals(port)){
                        addrList.add("http://"+s);
                    }else{
                        addrList.add("http://"+s+":"+port);
                    }
                }

            }
            return String.join(",",addrList);

        }catch (Exception e){
            // Any failure, including interface enumeration, gives an empty string after logging.
            LogUtil.writeErrorLog("获取本机ip异常，原因：",e);
            return "";
        }
    }


    /**
     * Rewrites every datasource URL key with data from the stored connection record for the final
     * database name, and sets the matching driver, username and password keys. Sibling keys come
     * from replacing "url" in the key, so spring.datasource.url gives spring.datasource.username;
     * every "url" in the key is replaced. Keys with empty values, no database id or no connection
     * record are left as they are.
     */
    private  void setDBUrlProp(String taskId, String newFileName, Map<String, Object> propertiesMap) {
        String properties = PropUtil.getProperties(newFileName, "weaver.shardingspare.enabled");
        // With sharding spare enabled, shardingSpare handles all URLs and none of the steps below
        // run.
        if("true".equals(properties)){
            shardingSpare(taskId,newFileName,propertiesMap);
            return;
        }
        Map<String, Object> urlMap = PropUtil.getPropertiesByRegex(newFileName, ".*\\.datasource.*\\.url");
        for (Map.Entry<String, Object> mapEntry : urlMap.entrySet()) {
            String db_url=(String)mapEntry.getValue();
            if(StringUtils.isEmpty(db_url)){
                continue;
            }

            // For MySQL URLs the timezone is cached once per object. When db.properties lacks
            // serverTimezone, the JVM timezone is used and written back to db.properties, so later
            // runs read it from there. Only the literal Asia/Shanghai setting is swapped; errors
            // are logged and the URL keeps its old text.
            if(db_url.startsWith("jdbc:mysql://")){
                try{

                    if(StringUtils.isBlank(this.serverTimezone)){
                        serverTimezone = serverTimezone == null ? PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH,"serverTimezone") : serverTimezone;
                        if(StringUtils.isBlank(serverTimezone)){
                            serverTimezone=System.getProperty("user.timezone");
                            LogUtil.writeLog("serverTimezone",null,"db.properties's " + "serverTimezone" + " 时区字段为空，将获取运维平台服务器时区作为MYSQL的JDBC连接时区："+serverTimezone);
                            PropUtil.putSafeProperties(InstallConstant.DB_CONFIG_PATH,"serverTimezone",serverTimezone);
                        }
                    }
                    db_url=db_url.replace("serverTimezone=Asia/Shanghai","serverTimezone="+serverTimezone);
                    LogUtil.writeLog("serverTimezone",null,newFileName+"文件的时区替换为："+serverTimezone);
                }catch (Exception e){
                    LogUtil.writeErrorLog("【"+newFileName+"获取时区异常】：",e);
                }
            }

            String userNameKey = mapEntry.getKey().replace("url", "username");
            String userName = PropUtil.getProperties(newFileName, userNameKey);

            // The file's dbType decides how the database name is parsed from the URL; it defaults
            // to MySQL when absent.
            String dbTypeByKey = PropUtil.getProperties(newFileName, "spring.datasource.dbType");
            if(StringUtils.isBlank(dbTypeByKey)){
                dbTypeByKey = DBTypeEnum.MYSQL.orgindbType();
            }

            //获取库名
            String dbName = DBUtil.getDBNameByUrl(dbTypeByKey, userName, db_url);
            // getFinalDB maps the name found in the URL to the database chosen for this task.
            String newdbName = getFinalDB(dbName,taskId);

            String dbId="";
            // In standalone mode an eteams URL is redirected: spring.datasource.url goes to the
            // final ecology database and every other key to the final eteams database.
            if(isStandAlone(taskId)){
                String ecology = getFinalDB("ecology", taskId);
                if(dbName.equals("eteams")){
                    if(!mapEntry.getKey().equals("spring.datasource.url")){
                        newdbName=getFinalDB("eteams", taskId);;
                    }else{
                        newdbName=ecology;
                    }
                }
            }

            // Standalone installs always look up the connection of the final ecology database;
            // other installs look up the one for newdbName.
            if(isStandAlone(taskId)){
                dbId=DBUtil.getDBIdByDBName(getFinalDB("ecology", taskId));
            }else {
                dbId=DBUtil.getDBIdByDBName(newdbName);
            }

            // A database with no id is skipped, so the file's URL stays untouched.
            if(StringUtils.isEmpty(dbId)){
                continue;
            }

            Map<String, Object> connInfoById = ConnectionDbManager.getInstance().getConnInfoById(dbId);
            if(connInfoById==null || connInfoById.size()==0){
                LogUtil.writeLog("db_util","","dataId="+newFileName+",dbId="+dbId
                        +",没有获取到连接信息");
                continue;
            }

            String ip = (String)connInfoById.get("ip");
            Integer port = (Integer)connInfoById.get("port");
            String driver = (String)connInfoById.get("driver");
            String dbType = (String)connInfoById.get("db_type");
            String dbInstance = (String)connInfoById.get("db_instance");

            File file = new File(newFileName);
            // weaver.properties uses the mapped eteams name for every datasource, overriding the
            // name chosen above; the data-sync master keys do the same.
            if(file.getName().equals("weaver.properties")){
                String mappingEteams = DBUtil.getMappingDB("eteams", taskId);
                newdbName = mappingEteams;
            }

            if(file.getName().equals("weaver-data-sync.properties")){
                if(mapEntry.getKey().startsWith("weaver.datasource.syncMasterDatasource.dsm")){
                    String mappingEteams = DBUtil.getMappingDB("eteams", taskId);
                    newdbName = mappingEteams;
                }
            }

            // Slave datasources of the data-sync app are left to updateSync.
            if(file.getName().equals("weaver-data-sync-app.properties")){
                if(mapEntry.getKey().startsWith("weaver.datasource.syncDatasource.ds")){
                    // 同步从库的数据源不在这里处理
                    continue;
                }
            }


            //URL占位符替换
            Map<String, String> urlAndDriver = DBTypeEnum.getUrlAndDriver(dbType, ip, String.valueOf(port), newdbName,dbInstance);
            // DBTypeEnum builds the URL and driver from type, ip, port, database name and
            // instance. dbType is written for each processed key, so the last one processed wins.
            propertiesMap.put("spring.datasource.dbType", urlAndDriver.get("dbtype"));
            propertiesMap.put(mapEntry.getKey(),urlAndDriver.get("url") );
            propertiesMap.put(mapEntry.getKey().replace("url", "driver-class-name"),
                    urlAndDriver.get("driver"));

            // Username and password are looked up by the final database name, not copied from the
            // old file.
            propertiesMap.put(mapEntry.getKey().replace("url", "username"),
                    getUserName(newdbName,taskId,dbType));
            propertiesMap.put(mapEntry.getKey().replace("url", "password"),
                    getPassWordByDB(newdbName,taskId));


        }

    }

    /**
     * Sharding-spare variant: the database name in each URL is replaced textually with the final
     * name, and username and password are reset. A URL key listed in weaver.datasource.names takes
     * spring.datasource.url as its starting text. A blank names list leaves all URLs untouched.
     */
    private void shardingSpare(String taskId, String newFileName, Map<String, Object> propertiesMap) {
        Map<String, Object> urlMap = PropUtil.getPropertiesByRegex(newFileName, ".*\\.datasource.*\\.url");
        String dbs = PropUtil.getProperties(newFileName, "weaver.datasource.names");
        if(StringUtils.isBlank(dbs)){
            return;
        }

        String[] split = dbs.split(",");

        for (Map.Entry<String, Object> mapEntry : urlMap.entrySet()) {
            String db_url=(String)mapEntry.getValue();
            if(StringUtils.isEmpty(db_url)){
                continue;
            }
            String userNameKey = mapEntry.getKey().replace("url", "username");
            String userName = PropUtil.getProperties(newFileName, userNameKey);

            String dbTypeByKey = PropUtil.getProperties(newFileName, "spring.datasource.dbType");
            if(StringUtils.isBlank(dbTypeByKey)){
                dbTypeByKey = DBTypeEnum.MYSQL.orgindbType();
            }
            // The listed names are compared with the full URL key, so an entry must be written as
            // the whole key to match.
            if(Arrays.asList(split).contains(mapEntry.getKey())){
                db_url = PropUtil.getProperties(newFileName, "spring.datasource.url");
            }
            //获取库名
            String dbName = DBUtil.getDBNameByUrl(dbTypeByKey, userName, db_url);
            String newdbName = getFinalDB(dbName,taskId);
            String url = db_url.replace(dbName, newdbName);
            propertiesMap.put(mapEntry.getKey(),url );
            propertiesMap.put(mapEntry.getKey().replace("url", "username"),getUserName(newdbName,taskId,dbTypeByKey));
            propertiesMap.put(mapEntry.getKey().replace("url", "password"),getPassWordByDB(newdbName,taskId));
        }
    }

    /**
     * Any lookup failure returns the given name unchanged.
     */
    private String getMergeDB(String taskId,String dbName) {
        try {
            return MergeModuleManager.getInstance().queryMergeDBByOldDB(taskId,dbName);
        }catch (Exception e){
            return dbName;
        }
    }


    public Map<String,Object> getJdbcHost(String url){
        Pattern p = Pattern.compile("jdbc:(?<db>\\w+):.*((//)|@)(?<host>.+):(?<port>\\d+)/(?<dbname>[a-zA-Z0-9_-]+)?.*");

        Matcher m = p.matcher(url);
        Map<String,Object> map=new HashMap<>();
        if(m.find()){
            map.put("host",m.group("host"));
            map.put("port",m.group("port"));
            map.put("dbName",m.group("dbname"));
        }

        return map;
    }


    public String getIpAndPort(String url){

        // 正则表达式
        String regex = "//(.*?):(.*?)/";
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(url);
        if (matcher.find()) {
            return matcher.group();
        }

        return null;
    }

    /**
     * Appends the one port to each comma-separated ip, so "a,b" with 9200 gives "a:9200,b:9200".
     */
    public String getClusterHost(String ip,String port){
        String[] ips = ip.split(",");
        String host="";
        for (int i = 0; i < ips.length; i++) {
            host+=ips[i]+":"+port;
            if(i!=ips.length-1){
                host+=",";
            }
        }

        return host;
    }


    /**
     * Fills aroundPropMap from every registered surrounding server. Rows lacking type, ip or port
     * are skipped, and a later row of the same type overwrites an earlier one. The two fixed flags
     * at the end are always added.
     */
    public void initAroundPropMap(){

        List<Map<String, Object>> maps = AroundServerManager.getInstance().queryAll();
        for (Map<String,Object> map:maps){
            String type=(String)map.get("type");
            String ip=(String)map.get("ip");
            String port=(String)map.get("port");
            String username=(String)map.get("username");
            String password=(String)map.get("password");

            if(StringUtils.isEmpty(type) || StringUtils.isEmpty(ip)){
                continue;
            }

            if(StringUtils.isEmpty(port)){
                continue;
            }

            if("elasticsearch".equals(type)){
                String clusterHost = getClusterHost(ip, port);
                aroundPropMap.put("weaver.common.esearch.client.elasticsearch.hosts",clusterHost);
            }
            if("kafka".equals(type)){
                String clusterHost = getClusterHost(ip, port);
                aroundPropMap.put("spring.kafka.bootstrap-servers",clusterHost);
            }
            if("redis".equals(type)){
                setRedisNacosProp(ip, port);
                // A blank password leaves any password from an earlier row or call in place.
                if(StringUtils.isNotBlank(password)){
                    aroundPropMap.put("weaver.cache.layering-cache.redis.password",password);
                    aroundPropMap.put("cas.ticket.registry.redis.password",password);
                }

            }

            if("mongodb".equals(type)){
                aroundPropMap.put("spring.data.mongodb.host",ip);
                aroundPropMap.put("spring.data.mongodb.port",port);
                // Credentials are written only when both username and password are present.
                if(StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)){
                    aroundPropMap.put("spring.data.mongodb.username",username);
                    aroundPropMap.put("spring.data.mongodb.password",password);
                }
            }

            if("rabbitmq".equals(type)){
                aroundPropMap.put("spring.rabbitmq.host",ip);
                aroundPropMap.put("spring.rabbitmq.port",port);
                if(StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)){
                    aroundPropMap.put("spring.rabbitmq.username",username);
                    aroundPropMap.put("spring.rabbitmq.password",password);
                }
            }

            if("zookeeper".equals(type)){
                String clusterHost = getClusterHost(ip, port);
                aroundPropMap.put("fs.zookeeperUrl",clusterHost);
            }
        }

        /** 关闭hystrix断路器 **/
        aroundPropMap.put("feign.hystrix.enabled", "false");
        /* 默认开启单点登录   */
        aroundPropMap.put("weaver.cas.client.enable", "true");
    }

    /**
     * One ip means standalone Redis with host and port keys. Several ips mean sentinel mode: every
     * ip gets the same port, the master name is fixed, and CAS gets the node list as its host with
     * no port key. Example: "a,b" with 26379 gives "a:26379,b:26379".
     */
    private void setRedisNacosProp(String ip, String port) {

        String[] split = ip.split(",");

        if(split.length==1){
            aroundPropMap.put("weaver.cache.layering-cache.redis.deploy","standalone");
            aroundPropMap.put("weaver.cache.layering-cache.redis.host",ip);
            aroundPropMap.put("weaver.cache.layering-cache.redis.port",port);
            aroundPropMap.put("cas.ticket.registry.redis.host",ip);
            aroundPropMap.put("cas.ticket.registry.redis.port",port);
        }else{
            aroundPropMap.put("weaver.cache.layering-cache.redis.deploy","sentinel");
            List<String> host=new ArrayList<>();
            for (String s : split) {
                host.add(s+":"+port);
            }
            aroundPropMap.put("weaver.cache.redis.sentinel.nodes",String.join(",",host));
            aroundPropMap.put("weaver.cache.redis.sentinel.master","mymaster");

            aroundPropMap.put("cas.ticket.registry.redis.host",String.join(",",host));
        }

    }

    /**
     * Fills hostPropMap from the server domain file, one "host,projectName" line per entry. Each
     * placeholder maps to the nginx ip, or to the E10 host when no nginx is registered, plus a
     * port. A missing file leaves the map unchanged.
     */
    private void initHostPropMap(String domainPath,String taskId){

        File file = new File(domainPath);
        if(!file.exists()){
            return;
        }
        //读取域名文件
        List<String> lineContend = weaver.monitor.rule.common.util.FileUtil.getLineContend(file, "utf-8");

        String imServerHost="";
        String nginxIp="";
        String nginxPath="";
        // nginxPath stays empty when no nginx is registered; that empty path later selects the E10
        // port instead of the nginx playbook.
        List<Map<String, Object>> nginxMaps = AroundServerManager.getInstance().queryByType("nginx");
        if(nginxMaps==null || nginxMaps.size()==0){
            nginxIp = getE10Host(taskId);
        }else{
            Map<String, Object> map = nginxMaps.get(0);
            nginxIp=(String)map.get("ip");
            nginxPath = InstallConstant.PACKAGE_PATH +"ansible-"+"nginx"+File.separator+"nginx"+".yml";
        }


        //解析
        for (String s : lineContend) {
            // Lines without exactly one comma, or with an empty project name, are ignored.
            String[] split = s.split(",");
            if(split.length!=2){
                continue;
            }
            String host=split[0];
            String projectName=split[1];
            if(StringUtils.isEmpty(projectName)){
                continue;
            }

            // weaver-im uses IM_SERVER_PORT, and every other project uses E10_FRONT_PORT.
            String propKey = getPropKey(projectName);

            if(StringUtils.isEmpty(propKey)){
                continue;
            }

            String port="";
            if(StringUtils.isEmpty(nginxPath)){
                port= getE10Port(taskId);
            }else{
                port= PropUtil.getProperties(nginxPath, propKey);
            }



            // On Windows with an nginx row, the port is the first nginx row's port and only
            // weaver-im takes its own server port; without nginx the port above stays.
            if(isWindows() && nginxMaps!=null && nginxMaps.size()!=0){
                Map<String, Object> map = nginxMaps.get(0);
                port=(String)map.get("port");
                if("IM_SERVER_PORT".equals(propKey)){
                    List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName(taskId, "E10_MICRO", "weaver-im");
                    if(ObjectUtils.isNotEmpty(mapList)){
                        port=(String)mapList.get(0).get("server_port");
                    }
                }
            }
            // A placeholder with no port is not mapped.
            if(StringUtils.isEmpty(port)){
                continue;
            }

            // Straight and curly single quotes are stripped, so '8080' becomes 8080.
            port=port.replace("‘","").replace("'","");

            // Port 80 is dropped. Example: nginx ip N with port 80 maps to N, and with port 8443
            // to N:8443.
            if(port.equals("80")){
                imServerHost=nginxIp;
            }else {
                imServerHost=nginxIp+":"+port;
            }


            // Without nginx, e10-front maps to the front web app's own host and port when one is
            // recorded.
            if(projectName.equals("e10-front") && (nginxMaps==null || nginxMaps.size()==0)){
                //域名端口映射文件中没有 e10-front对应的端口，且没有nginx
                // 但是端口是改的前端web应用上的端口
                String frontHost = getFrontHost(taskId);
                if(StringUtils.isNotEmpty(frontHost)){
                    imServerHost=frontHost;
                }
            }

            hostPropMap.put(host,imServerHost);
        }
    }

    /**
     * Unlike initHostPropMap, this always appends the port, so port 80 gives "N:80".
     */
    public String getNginxHostByKey(String taskId,String propKey){

        Map<String,String> nginxIpAndPath = getNginxIpAndPath(taskId);
        String nginxIp = nginxIpAndPath.get("nginxIp");
        String nginxPath = nginxIpAndPath.get("nginxPath");

        String port="";
        if(StringUtils.isEmpty(nginxPath)){
            port= getE10Port(taskId);
        }else{
            port= PropUtil.getProperties(nginxPath, propKey);
        }

        return nginxIp+":"+port;
    }

    /**
     * Returns the first nginx row's ip and playbook path, or the E10 host with an empty path when
     * no nginx is registered.
     */
    private Map<String,String> getNginxIpAndPath(String taskId){
        String nginxIp="";
        String nginxPath="";
        List<Map<String, Object>> nginxMaps = AroundServerManager.getInstance().queryByType("nginx");
        if(nginxMaps==null || nginxMaps.size()==0){
            nginxIp = getE10Host(taskId);
        }else{
            Map<String, Object> map = nginxMaps.get(0);
            nginxIp=(String)map.get("ip");
            nginxPath = InstallConstant.PACKAGE_PATH +"ansible-"+"nginx"+File.separator+"nginx"+".yml";
        }

        Map<String,String> map=new HashMap<>();
        map.put("nginxIp",nginxIp);
        map.put("nginxPath",nginxPath);

        return map;
    }

    /**
     * Host of the first E10 micro-server row for the task, or null.
     */
    public String getE10Host(String taskId){
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTaskIdAndServerName(taskId, "E10");
        if(maps==null || maps.size()==0){
            return null;
        }

        Map<String, Object> stringObjectMap = maps.get(0);
        String ip = (String)stringObjectMap.get("ip");
        return ip;
    }

    /**
     * server_port of the first E10 row for the task, or null.
     */
    public String getE10Port(String taskId){
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTaskIdAndServerName(taskId, "E10");
        if(maps==null || maps.size()==0){
            return null;
        }

        Map<String, Object> stringObjectMap = maps.get(0);
        String serverPort = (String)stringObjectMap.get("server_port");
        return serverPort;
    }

    /**
     * The front app's ip, with :port added only when the port is not 80.
     */
    private String getFrontHost(String taskId) {
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTaskIdAndServerName(taskId, "e10-front");
        if(maps==null || maps.size()==0){
            return null;
        }

        Map<String, Object> stringObjectMap = maps.get(0);
        String ip = (String)stringObjectMap.get("ip");
        String port = (String)stringObjectMap.get("server_port");
        if("80".equals(port)){
            return ip;
        }
        return ip+":"+port;
    }


    /**
     * Lists databases (MySQL, SQL Server) or users (Oracle, DM) on a connection. Type strings must
     * match exactly, an unknown type gives null, and a read error returns whatever was read so
     * far.
     */
    private List<String> getDBList(Connection connection, String dbType) {

        if("Mysql".equals(dbType)){
            String databaseSql = "show databases";
            ResultSet resultSet = JdbcUtil.excuteQuery(connection, databaseSql);
            List<String> dataBaseList=new ArrayList<>();
            try {
                while(resultSet.next()){
                    String database = resultSet.getString("Database");
                    dataBaseList.add(database);
                }
            }catch (Exception e){}
            return dataBaseList;
        }else if("Oracle".equals(dbType) || "DM".equals(dbType)){
            String userSql = "select username from dba_users";
            ResultSet resultSet = JdbcUtil.excuteQuery(connection, userSql);
            List<String> userList=new ArrayList<>();
            try {
                while(resultSet.next()){
                    String username = resultSet.getString("USERNAME");
                    userList.add(username);
                }
            }catch (Exception e){}
            return userList;
        }else if("Sqlserver".equals(dbType)){
            String dbsql = "SELECT Name FROM Master..SysDatabases ORDER BY Name";
            ResultSet resultSet = JdbcUtil.excuteQuery(connection, dbsql);
            List<String> dbList=new ArrayList<>();
            try {
                while(resultSet.next()){
                    String username = resultSet.getString("Name");
                    dbList.add(username);
                }
            }catch (Exception e){}
            return dbList;
        }

        return null;
    }



    /**
     * Only weaver-im has its own port key, so the result is never empty.
     */
    private String getPropKey(String projectName) {
        String propKey="";
        if("weaver-im".equals(projectName)){
            propKey="IM_SERVER_PORT";
        }else{
            propKey="E10_FRONT_PORT";
        }
        return propKey;
    }

    /**
     * Upgrade flow through the config center. It fills both maps from configPath/serverdomain.txt,
     * downloads the current copy of each package file into nacosFile/source, then merges and
     * pushes through updateNacosByCustomerFile. Nothing happens when configPath or its configFile
     * folder is missing.
     */
    @Deprecated
    public void upgradeNacosProp(String configPath,String name) {
        File configFile = new File(configPath);
        if(!configFile.exists()){
            return;
        }

        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        String serverDomain = configPath+File.separator+"serverdomain.txt";
        initAroundPropMap();
        initHostPropMap(serverDomain,taskId);


        String nacosFilePath=configPath+ File.separator+"configFile"+File.separator;
        File nacosFile = new File(nacosFilePath);
        if(!nacosFile.exists()){
            return;
        }

        //源文件
        String source=configPath+File.separator+"nacosFile"+File.separator+"source"+File.separator;
        File sourceDir = new File(source);
        if(!sourceDir.exists()){
            sourceDir.mkdirs();
        }
        //目标文件
        String target= configPath+File.separator+"nacosFile"+File.separator+"target"+File.separator;
        File targetDir = new File(target);
        if(!targetDir.exists()){
            targetDir.mkdirs();
        }

        //变更文件
        String change=configPath+File.separator+"nacosFile"+File.separator+"change"+File.separator;
        File changeDir = new File(change);
        if(!changeDir.exists()){
            changeDir.mkdirs();
        }

        File file = new File(nacosFilePath);
        String[] fileList = file.list();
        if(fileList==null || fileList.length==0){
            return;
        }

        for (String fileName : fileList) {

            try {
                NacosUtil.getProp("DEFAULT_GROUP",fileName,source);
            }catch (Exception e){
                e.printStackTrace();
                LogUtil.writeErrorLog("nacos","创建文件失败，文件路径："+source+fileName+",原因：",e);
            }

            // A failed download leaves an empty source file, so updateFile treats every package
            // key as new to this customer.
            File sourceFile = new File(source + fileName);
            if(!sourceFile.exists()){
                try {
                    sourceFile.createNewFile();
                } catch (Exception e) {
                    LogUtil.writeErrorLog("nacos","创建文件失败，文件路径："+source+fileName+",原因：",e);
                }
            }

        }


        updateNacosByCustomerFile(source,configPath,target,change,nacosFilePath,name,taskId);
    }

    /**
     * Local-file upgrade. For each micro-server of the task, or only serviceName when given, it
     * prepares source, target and change folders under nacosFile/<server>, fetches current copies
     * of that server's files and merges them. The target folder is then pushed to the server's
     * machine unless install config sets local.push to 0.
     */
    public void upgradeLocalProp(String configPath,String name,String serviceName) {
        File configFile = new File(configPath);
        if(!configFile.exists()){
            return;
        }

        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        String serverDomain = configPath+File.separator+"serverdomain.txt";
        initAroundPropMap();
        initHostPropMap(serverDomain,taskId);


        String nacosFilePath=configPath+ File.separator+"configFile"+File.separator;
        File nacosFile = new File(nacosFilePath);
        if(!nacosFile.exists()){
            return;
        }

        File file = new File(nacosFilePath);
        String[] fileList = file.list();
        if(fileList==null || fileList.length==0){
            return;
        }

        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTaskId(taskId, "E10_MICRO", 4);
            if(ObjectUtils.isEmpty(maps)){
                return;
            }

            for (Map<String, Object> map : maps) {
                String serverName = (String)map.get("server_name");
                if(StringUtils.isNotBlank(serviceName)){
                    if(!serverName.equals(serviceName)){
                        continue;
                    }
                }
                String installPath = (String)map.get("install_path");
                String machineId = (String)map.get("machine_id");
                // This is the live config-center folder inside the service's webapp; forward
                // slashes become the platform separator below.
                String propPath=installPath+"/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";

                //路径分隔符转换为当前系统的分隔符
                String replace = propPath.replace("/", File.separator);
                File pathFile = new File(replace);

                //源文件
                String source=configPath+File.separator+"nacosFile"+File.separator+serverName+File.separator+"source"+File.separator;
                File sourceDir = new File(source);
                if(!sourceDir.exists()){
                    sourceDir.mkdirs();
                }
                //目标文件
                String target= configPath+File.separator+"nacosFile"+File.separator+serverName+File.separator+"target"+File.separator;
                File targetDir = new File(target);
                if(!targetDir.exists()){
                    targetDir.mkdirs();
                }

                //变更文件
                String change=configPath+File.separator+"nacosFile"+File.separator+serverName+File.separator+"change"+File.separator;
                File changeDir = new File(change);
                if(!changeDir.exists()){
                    changeDir.mkdirs();
                }

                //获取服务对应的配置文件列表
                List<String> updateFileList=getUpdateFileList(configPath,serverName);
                for (String fileName : updateFileList) {
                    /*获取旧的配置*/
                    String targetFilePath=source+File.separator+fileName;
                    File targetFile = new File(targetFilePath);
                    // A file is looked for first in the E10 service's copy, then in the server's
                    // own copy, and last copied from the upgrade package; each step runs only when
                    // the one before left no file.
                    if(!"E10".equals(serverName)){
                        //先从E10服务获取
                        try {
                            NacosUtil.pullPropToLocalPath(fileName,targetFilePath,"E10");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        targetFile = new File(targetFilePath);
                        LogUtil.writeLog("nacos_push","","serverName="+serverName+",fileName="+fileName+",从E10服务下边获取，结果："+targetFile.exists());
                    }

                    if(!targetFile.exists()){
                        try {
                            NacosUtil.pullPropToLocalPath(fileName,targetFilePath,serverName);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        targetFile = new File(targetFilePath);
                        LogUtil.writeLog("nacos_push","","serverName="+serverName+",fileName="+fileName+",在E10服务下不存在，从本服务下边获取，结果："+targetFile.exists());
                    }
                    if(!targetFile.exists()){
                        try {
                            FileUtils.copyFile(new File(nacosFilePath+fileName),targetFile);
                        } catch (IOException e) {
                            LogUtil.writeErrorLog("nacos","复制文件失败，文件路径："+nacosFilePath+fileName+",原因：",e);
                        }
                    }
                }

                // updateNacosByCustomerFile merges every file in this server's source folder; when
                // not standalone, it also pushes each merged file to the config center.
                updateNacosByCustomerFile(source,configPath,target,change,nacosFilePath,name,taskId);

                String push = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "local.push");
                // Any value other than "0", including a missing key, pushes.
                if(!"0".equals(push)){
                    //处理目标文件，推送文件及推送命令
                    NacosUtil.pushLocalConfig(machineId,target,replace);
                }
            }
    }

    /**
     * Reads the list of config files for a server from "<package name>.txt" in configPath, one
     * file name per line. Example: package weaver-im.war gives weaver-im.txt. An unknown server or
     * a missing list file gives an empty list.
     */
    private List<String> getUpdateFileList(String configPath,String serverName) {

        //获取微服务信息
        Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(serverName);
        if(ObjectUtils.isEmpty(map)){
            return new ArrayList<>();
        }

        String packageName = (String)map.get("package_name");
        String configName=packageName.replace("war","")+"txt";
        File file = new File(configPath + File.separator +configName);
        if(!file.exists()){
            return new ArrayList<>();
        }

        List<String> lineContend = weaver.monitor.rule.common.util.FileUtil.getLineContend(file, "utf-8");
        return lineContend;
    }


    /**
     * Applies a JSON diff per file. Add and update entries are converted through the lookup maps
     * and written along with database settings, delete entries are removed after that write, and
     * the file is then pushed. A diff whose source file is missing starts from an empty target.
     */
    private void updateFileByDiff(File configDiffFile,String sourcePath,String targetPath,String changePath,String taskId){
        File[] diffFiles = configDiffFile.listFiles();
        for (File diffFile : diffFiles) {
            String read = weaver.monitor.rule.common.util.FileUtil.read(diffFile.getAbsolutePath());

            NacosDiff nacosDiff = JSON.parseObject(read, NacosDiff.class);

            String sourceFileName = diffFile.getName().replace(".json", ".properties");
            File sourceFile = new File(sourcePath + sourceFileName);

            String targetFilePath = targetPath + sourceFileName;
            File targetFile = new File(targetFilePath);


            if(!sourceFile.exists()){
                try {
                    targetFile.createNewFile();
                }catch (IOException e){

                }
            }else{
                PropUtil.copy(sourcePath + sourceFileName, targetFilePath);
            }

            Map<String,Object> propMap=new HashMap<>();
            List<NacosConfigModel> addList = nacosDiff.getAdd();
            for (NacosConfigModel nacosConfigModel : addList) {
                convertValue(nacosConfigModel);
                propMap.put(nacosConfigModel.getConfigKey(),nacosConfigModel.getConfigVal());
            }
            List<NacosConfigModel> updateList = nacosDiff.getUpdate();
            for (NacosConfigModel nacosConfigModel : updateList) {
                convertValue(nacosConfigModel);
                propMap.put(nacosConfigModel.getConfigKey(),nacosConfigModel.getConfigVal());
            }

            setDBUrlProp(taskId, targetFilePath, propMap);

            PropUtil.putSafeObjectProperties(targetFilePath,propMap);
            PropUtil.putSafeObjectProperties(changePath + sourceFileName,propMap);
            List<NacosConfigModel> deleteList = nacosDiff.getDelete();
            for (NacosConfigModel nacosConfigModel : deleteList) {
                PropUtil.remove(targetFilePath,nacosConfigModel.getConfigKey());
            }

            NacosUtil.pushConfig("DEFAULT_GROUP",sourceFileName,targetFilePath);
        }
    }


    /**
     * Replaces the value with the surrounding-server value when the key matches exactly, then
     * rewrites each placeholder host found in it, turning https into http. Each step reads the
     * current value, so unlike updateNacosProp, several placeholders in one value are all
     * rewritten.
     */
    private void convertValue(NacosConfigModel nacosConfigModel){
        if(aroundPropMap!=null && aroundPropMap.size()!=0){
            aroundPropMap.forEach((k,v)->{
                if(k.equals(nacosConfigModel.getConfigKey())){
                    nacosConfigModel.setConfigVal(v);
                }
            });
        }

        if(hostPropMap!=null && hostPropMap.size()!=0){
            hostPropMap.forEach((k,v)->{
                if(nacosConfigModel.getConfigVal().contains(k)){
                    String newHost = nacosConfigModel.getConfigVal().replace(k, v).replace("https://", "http://");
                    nacosConfigModel.setConfigVal(newHost);
                }
            });
        }
    }

    /**
     * Pushes the saved source copies, taken before merging, back to the config center; with a
     * name, only that file is pushed.
     */
    public void revertNacosProp(String configPath,String name){
        String source=configPath+File.separator+"nacosFile"+File.separator+"source"+File.separator;
        File sourceDir = new File(source);
        String[] list = sourceDir.list();

        for (String fileName : list) {
            if(StringUtils.isNotBlank(name)){
                if(!name.equals(fileName)){
                    continue;
                }
            }
            NacosUtil.pushConfig("DEFAULT_GROUP",fileName,source + fileName);
        }

    }

    /**
     * Loads customConfigRule.json into customConfigRules, then merges each file in sourcePath, or
     * only the named one. A missing or empty rules file stops before any merge. A RuntimeException
     * from updateFile stops the remaining files.
     */
    public void updateNacosByCustomerFile(String sourcePath,String configPath,
                                          String targetPath,String changePath,String nacosFilePath,String name,String taskId) {
        String customConfigRule = configPath+File.separator+"customConfigRule.json";
        String read = weaver.monitor.rule.common.util.FileUtil.read(customConfigRule);
        if(StringUtils.isEmpty(read)){
            return;
        }
        customConfigRules = JSON.parseArray(read,CustomConfigRule.class);

        if(customConfigRules==null || customConfigRules.size()==0){
            return;
        }

        File file = new File(sourcePath);
        File[] files = file.listFiles();
        if(files==null){
            return;
        }

        for (File customerFile : files) {

            if(StringUtils.isNotBlank(name)){
                if(!name.equals(customerFile.getName())){
                    continue;
                }
            }

            updateFile(customerFile,sourcePath,targetPath,changePath,nacosFilePath,taskId);

        }
    }


    public void updateGatewayUri(String taskId, String newFileName, Map<String, Object> propMap) {
        Map<String, Object> serviceMapping = getServiceMapping();
        if(ObjectUtils.isEmpty(serviceMapping)){
            return;
        }

        Map<String, Object> propertiesByRegex = PropUtil.getPropertiesByRegex(newFileName, "spring.cloud.gateway.*.uri");
        serviceMapping.forEach((k,v)->{
            propertiesByRegex.forEach((key,value)->{
                String valueStr=(String)value;
                if(valueStr.contains(k)){
                    if(!valueStr.contains("${")){
                        String val=(String)v;
                        propMap.put(key,valueStr.replace(k,val));
                    }
                }
            });
        });

    }

    /**
     * For add tasks, the gateway copy is rebased on the current config-center file so existing
     * routes survive; that file is downloaded into the task's source folder when missing. For
     * merge deployments, route URIs naming an included module are pointed at the module's merged
     * service.
     */
    public void updateAddGateway(String taskId, String newFileName,Map<String, Object> propMap) {

        File targetfile = new File(newFileName);
        String sourceFileName = targetfile.getName();

        String nacosFilePath=InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "source" + File.separator + sourceFileName;
        File file = new File(nacosFilePath);
        if(!file.exists()){
            try{
                NacosUtil.getProp("DEFAULT_GROUP",sourceFileName,file.getParentFile().getPath());
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        File nacosFile = new File(nacosFilePath);
        Properties prop = PropUtil.getOrderedProperties(nacosFile);

        Map<String,Object> map=new HashMap(prop);
        // Every current config-center key is written into the copy before the routes are read, so
        // the rewrite below works on config-center values.
        PropUtil.putSafeObjectProperties(newFileName, map);


        ServerInstallTask serverInstallTask = ServerInstallTaskManager.getInstance().queryByTid(taskId);
        String deploy = serverInstallTask.getDeploy();

        if(DeployEnum.MERGE.getType().equals(deploy)){

            List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryByTid(taskId);

            Map<String, Object> propertiesByRegex = PropUtil.getPropertiesByRegex(newFileName, "spring.cloud.gateway.*.uri");

            for (MergeModule mergeModule : mergeModuleList) {
                propertiesByRegex.forEach((key,value)->{
                    String valueStr=(String)value;
                    if(valueStr.contains(mergeModule.getServiceInclude())){
                        if(!valueStr.contains("${")){
                            String val=mergeModule.getServiceName();
                            propMap.put(key,valueStr.replace(mergeModule.getServiceInclude(),val));
                        }
                    }
                });
            }

        }


    }

    /**
     * Open-gateway variant for add tasks. It acts only when a route id names a service installed
     * by the task. Non-route keys from the current config-center file are written into the copy,
     * and merge deployments then rewrite route URIs as in updateAddGateway.
     */
    public void updateAddOpenGateway(String taskId, String newFileName, Map<String, Object> propMap) {

        File targetfile = new File(newFileName);
        String sourceFileName = targetfile.getName();

        String nacosFilePath=InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "source" + File.separator + sourceFileName;
        File file = new File(nacosFilePath);
        if(!file.exists()){
            try{
                NacosUtil.getProp("DEFAULT_GROUP",sourceFileName,file.getParentFile().getPath());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        List<String> service = ServerInstallManager.getInstance().queryAllInstalledService(taskId);
        if (ObjectUtils.isEmpty(service)) {
            return;
        }

        // Route ids are the values of keys matching the route-id pattern; they are compared with
        // installed service names.
        Map<String, Object> ids = PropUtil.getPropertiesByRegex(newFileName, "spring.cloud.gateway.routes.*.id");
        List<String> needService=new ArrayList<>();
        ids.forEach((key,value)->{
            String valueStr=(String)value;
            if(service.contains(valueStr)){
                needService.add(valueStr);
            }
        });

        if(needService.size()==0){
            LogUtil.writeLog("本次补充安装的服务为"+String.join(",",service)+"，在"+sourceFileName+"中没有涉及到配置，无需变动");
            return;
        }
        LogUtil.writeLog(sourceFileName+"涉及到的服务有"+String.join(",",needService));

        // 写入配置中心原有配置中路由以外的部分
        File nacosFile = new File(nacosFilePath);
        Properties prop = PropUtil.getOrderedProperties(nacosFile);

        Map<String,Object> map=new HashMap(prop);

        // String.matches needs the whole key to match, so every key under
        // spring.cloud.gateway.routes is kept from the new file and only other keys come from the
        // config center.
        String regex="spring.cloud.gateway.routes.*";
        Map<String,Object> oldMap=new HashMap<>();
        map.forEach((k,v)->{
            if(!k.matches(regex)){
                oldMap.put(k,v);
            }
        });

        PropUtil.putSafeObjectProperties(newFileName, oldMap);


        ServerInstallTask serverInstallTask = ServerInstallTaskManager.getInstance().queryByTid(taskId);
        String deploy = serverInstallTask.getDeploy();

        if(DeployEnum.MERGE.getType().equals(deploy)){

            List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryByTid(taskId);

            Map<String, Object> propertiesByRegex = PropUtil.getPropertiesByRegex(newFileName, "spring.cloud.gateway.*.uri");

            for (MergeModule mergeModule : mergeModuleList) {
                propertiesByRegex.forEach((key,value)->{
                    String valueStr=(String)value;
                    if(valueStr.contains(mergeModule.getServiceInclude())){
                        if(!valueStr.contains("${")){
                            String val=mergeModule.getServiceName();
                            propMap.put(key,valueStr.replace(mergeModule.getServiceInclude(),val));
                        }
                    }
                });
            }

        }


    }


    /**
     * Sets the data-sync datasources. With more than one bound database, the eteams database is
     * the master and every other bound database is a numbered slave, all sharing the master's
     * username and password. Otherwise sync is switched off for the app file and every slave key
     * is removed.
     */
    public void updateSync(String taskId,Map<String, Object> propertiesMap,String fileName,String newFileName){

        List<String> bindDB = ServerMachineManager.getInstance().getBindDB(taskId);

        if(bindDB!=null && bindDB.size()>1){
            //处理 weaver-datasync相关的
            String mappingEteams = DBUtil.getMappingDB("eteams", taskId);
            List<Map<String,Object>> dbIdByName=ServerMachineManager.getInstance().getDBIdByName(mappingEteams);

            // When the mapped eteams name has no database id, the final eteams name is tried for
            // the lookup; the URLs still use the mapped name.
            if(ObjectUtils.isEmpty(dbIdByName)){
                String finalEteams = getFinalDB("eteams", taskId);
                dbIdByName=ServerMachineManager.getInstance().getDBIdByName(finalEteams);

                if(ObjectUtils.isEmpty(dbIdByName)){
                    LogUtil.writeLog("没有获取到eteams的dbId，taskId="+taskId);
                    return;
                }
            }

            // Only the first matching row's database id is used.
            String dbId = (String)dbIdByName.get(0).get("db_id");

            ConnectionDb connectionDb = ConnectionDbManager.getInstance().queryById(dbId);
            DBTypeEnum.getUrlAndDriver(connectionDb.getDbType(),
                    connectionDb.getIp(),
                    String.valueOf(connectionDb.getPort()), mappingEteams,connectionDb.getDbInstance());


            String passWordByDB = getPassWordByDB(mappingEteams, taskId);
            String userName = getUserName(mappingEteams, taskId,connectionDb.getDbType());

            if("weaver-data-sync.properties".equals(fileName)){
                //主库

                ConnectionDb mainconnDB = ConnectionDbManager.getInstance().queryById(dbId);
                Map<String, String> mainUrlAndDriver = DBTypeEnum.getUrlAndDriver(mainconnDB.getDbType(),
                        mainconnDB.getIp(),
                        String.valueOf(mainconnDB.getPort()), mappingEteams,mainconnDB.getDbInstance());
                propertiesMap.put("weaver.datasource.syncMasterDatasource.dsm.driver-class-name",mainUrlAndDriver.get("driver"));
                propertiesMap.put("weaver.datasource.syncMasterDatasource.dsm.url",mainUrlAndDriver.get("url"));
                propertiesMap.put("weaver.datasource.syncMasterDatasource.dsm.username",userName);
                propertiesMap.put("weaver.datasource.syncMasterDatasource.dsm.password",passWordByDB);

                //从库

                bindDB.remove(dbId);

                // bindDB.remove drops the master id, so the remaining ids are numbered from 1 in
                // list order. Example: bound [m, s1, s2] with master m gives ds1 for s1 and ds2
                // for s2.
                for (int i = 0; i < bindDB.size(); i++) {
                    int index = i + 1;
                    ConnectionDb connDB = ConnectionDbManager.getInstance().queryById(bindDB.get(i));
                    Map<String, String> slaveUrlAndDriver = DBTypeEnum.getUrlAndDriver(connDB.getDbType(),
                            connDB.getIp(),
                            String.valueOf(connDB.getPort()), mappingEteams,connDB.getDbInstance());

                    propertiesMap.put("weaver.datasource.syncDatasource.ds"+index+".driver-class-name",slaveUrlAndDriver.get("driver"));
                    propertiesMap.put("weaver.datasource.syncDatasource.ds"+index+".url",slaveUrlAndDriver.get("url"));
                    propertiesMap.put("weaver.datasource.syncDatasource.ds"+index+".username",userName);
                    propertiesMap.put("weaver.datasource.syncDatasource.ds"+index+".password",passWordByDB);

                }
            }


            // The app file enables sync and removes any ds1 keys left in its copy.
            if("weaver-data-sync-app.properties".equals(fileName)){
                propertiesMap.put("dc.synchronous.enable","true");

                String properties = PropUtil.getProperties(newFileName, "weaver.datasource.syncDatasource.ds1.driver-class-name");
                if(properties!=null){
                    PropUtil.remove(newFileName,"weaver.datasource.syncDatasource.ds1.driver-class-name");
                    PropUtil.remove(newFileName,"weaver.datasource.syncDatasource.ds1.url");
                    PropUtil.remove(newFileName,"weaver.datasource.syncDatasource.ds1.username");
                    PropUtil.remove(newFileName,"weaver.datasource.syncDatasource.ds1.password");
                }


            }

            return;
        }


        //处理数据库同步相关的
        if("weaver-data-sync-app.properties".equals(fileName)){
            propertiesMap.put("dc.synchronous.enable","false");
        }

        // Every key under the slave prefix is removed from the copy, because no slave is bound.
        Map<String, Object> propertiesByRegex = PropUtil.getPropertiesByRegex(newFileName, "weaver.datasource.syncDatasource.ds.*");
        if(ObjectUtils.isNotEmpty(propertiesByRegex)){
            Set<String> keySet = propertiesByRegex.keySet();
            for (String s : keySet) {
                PropUtil.remove(newFileName,s);
            }
        }
    }

    public String getPassWordByDB(String dbName,String taskId){
        return DBUtil.getPassWordByDB(dbName,taskId);
    }

    public String getUserName(String dbName,String taskId,String dbType){
        return DBUtil.getUserName(dbName,taskId,dbType,true);
    }

    /**
     * DBUtil takes the task id first, the reverse of this method's arguments.
     */
    private String getFinalDB(String dbName,String taskId) {
        return DBUtil.getFinalDB(taskId, dbName);
    }

    public boolean isAdd(String taskId){
        return ServiceUtil.isAdd(taskId);
    }

    /**
     * A missing task is not split.
     */
    public boolean isSplit(String taskId){

        ServerInstallTask serverInstallTask = ServerInstallTaskManager.getInstance().queryByTid(taskId);
        return serverInstallTask!=null && serverInstallTask.getInstallType().equals(DeployEnum.SPLIT.getType());

    }

    /**
     * True when the task installed nothing or only the secondev service. remove drops one
     * occurrence from the list the manager returned.
     */
    public static boolean onlySecondev(String taskId){

        List<String> serviceList = ServerInstallManager.getInstance().queryAllInstalledService(taskId);
        serviceList.remove("weaver-secondev-service");

        return org.springframework.util.ObjectUtils.isEmpty(serviceList);
    }

    /**
     * Points the front monitor and architecture services at Elasticsearch. An ES machine installed
     * by the task is preferred; otherwise only container tasks fall back to the surrounding ES
     * server, and only that path supplies a username and password. The ip comes from the machine
     * record of the first row.
     */
    public void updateFrontMonitor(String taskId,String fileName,Map<String, Object> propMap) {
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName(taskId, "E10_ELK", "elasticsearch");
        String username = "";
        String password = "";
        if (mapList == null || mapList.size() == 0) {
            // 找 around服务器
            if (!ServiceUtil.isContainer(taskId)) {
                return;
            }
            mapList = ServerMachineManager.getInstance().queryByTypeAndName(taskId, "around_server", "elasticsearch");
            if (ObjectUtils.isEmpty(mapList)) {
                return;
            }
            List<Map<String, Object>> serviceByTid = AroundServerManager.getInstance().getServiceByTid(taskId, "elasticsearch");
            if (ObjectUtils.isEmpty(serviceByTid)) {
                return;
            }
            Map<String, Object> map = serviceByTid.get(0);
            username = (String) map.get("username");
            password = (String) map.get("password");
        }

        Map<String, Object> objectMap = mapList.get(0);
        String machineId = (String)objectMap.get("machine_id");
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfoById.getIp();
        String serverPort = (String)objectMap.get("server_port");

        if(fileName.contains("weaver-front-monitor-service.properties")){
            propMap.put("weaver.performance.es.server.ip", ip);
            propMap.put("weaver.performance.es.server.port", serverPort);
            propMap.put("weaver.front.monitor.es.server.ip", ip);
            propMap.put("weaver.front.monitor.es.server.port", serverPort);
            if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
                propMap.put("weaver.performance.es.server.username", username);
                propMap.put("weaver.performance.es.server.password", password);
                propMap.put("weaver.front.monitor.es.server.username", username);
                propMap.put("weaver.front.monitor.es.server.password", password);
            }
        }



        if(fileName.contains("weaver-architecture-service.properties")){
            propMap.put("weaver.architecture.es.server.ip", ip);
            propMap.put("weaver.architecture.es.server.port", serverPort);
            // The architecture service also gets the RabbitMQ host and port from aroundPropMap as
            // one host:port value.
            String host = aroundPropMap.get("spring.rabbitmq.host");
            String port = aroundPropMap.get("spring.rabbitmq.port");
            propMap.put("monitor.rabbitmq.host", host + ":"+port);
            if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
                propMap.put("weaver.architecture.es.server.username", username);
                propMap.put("weaver.architecture.es.server.password", password);
            }
        }
    }

    /**
     * Every value of a key matching the weaver.workflow...Schema pattern is treated as a database
     * name and mapped to the task's final name.
     */
    public void updateWorkflowDBSchema(String taskId,String newFileName,Map<String,Object> propMap){

        Map<String, Object> propertiesByRegex = PropUtil.getPropertiesByRegex(newFileName, "weaver.workflow.*Schema");
        if(propertiesByRegex==null || propertiesByRegex.size()==0){
            return;
        }

        propertiesByRegex.forEach((k,v)->{
            String value=(String)v;
            propMap.put(k,getFinalDB(value,taskId));
        });
    }

    /**
     * The job-manage domain is the first dw-streaming-calc row's ip and serverPort, without a
     * scheme. The model database name is mapped to the final database when present.
     */
    public void updateDataModel(String taskId, String newFileName, Map<String, Object> propMap) {
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByProductNameAndTid("dw-streaming-calc", taskId);
        if(maps!=null && maps.size()!=0){
            Map<String, Object> stringObjectMap = maps.get(0);
            String ip = (String)stringObjectMap.get("ip");
            String port = (String)stringObjectMap.get("serverPort");
            propMap.put("dw.job.manage.api.domain", ip+":"+port);
        }
        String properties = PropUtil.getProperties(newFileName, "dw.model.database.name");
        if(StringUtils.isNotBlank(properties)){
            String finalDB = getFinalDB(properties, taskId);
            propMap.put("dw.model.database.name",finalDB);
        }
    }

    /**
     * The ETL domain is the first weaver-datasource row's ip and serverPort, with http in front.
     */
    public void updateBigData(String taskId, String newFileName,Map<String, Object> propMap) {
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByProductNameAndTid("weaver-datasource", taskId);
        if(maps!=null && maps.size()!=0){
            Map<String, Object> stringObjectMap = maps.get(0);
            String ip = (String)stringObjectMap.get("ip");
            String port = (String)stringObjectMap.get("serverPort");
            propMap.put("etl.datasource.e10.domain", "http://"+ip+":"+port);
        }
    }


    /**
     * Merges one live file with its upgrade-package copy and pushes the result. First, each
     * package key gets a value by rule, and keys missing from the live file go through
     * putNewValue. Second, live-only keys are kept unless a delete rule matches. Third, the target
     * starts as a copy of the package file, special-file handlers and updateDBConfig add keys, and
     * the map is written to target and change before the gateway check and the push.
     */
    private void updateFile(File file,String source,String target,String change,String nacosFilePath,String taskId) {

        Map<String,Object> propMap=new HashMap<>();
        String name = file.getName();
        String nacosConfigPath = nacosFilePath + File.separator + name;
        File nacosFile = new File(nacosConfigPath);

        Properties properties = PropUtil.getProperties(nacosFile);
        for (Object o : properties.keySet()) {
            String key = (String)o;
            String value = PropUtil.getProperties(file.getAbsolutePath(), key);

            if(name.equals("weaver-tenant-service") && key.equals("service.fileServer")){
                continue;
            }

            // value is the live value; null means the customer file lacks this key.
            if(value==null){
                //客户文件中没有该key
                putNewValue(propMap,nacosConfigPath,key,taskId,name,file.getAbsolutePath());
                continue;
            }
            String property = properties.getProperty(key);

            CustomConfigRule customConfigRule = getCustomConfigRule(key,name);
            String finalValue=null;
            // Force-overwrite and replace-by-package rules first ask isChanged whether the live
            // value differs from the last pushed one; if it does, the customer's value is kept.
            // Every other rule type, and keys with no rule, keep the live value.
            if(customConfigRule!=null){

                if("强制覆盖".equals(customConfigRule.getCustomModifyType()) ||
                        "依升级包替换".equals(customConfigRule.getCustomModifyType())){
                    if(isChanged(name,key,value)){
                        //最后一次修改值与现有值不一致，客户已手动改过，需要尊重客户原值，改用客户环境替换
                        propMap.put(key,value);
                    }else{
                        if("强制覆盖".equals(customConfigRule.getCustomModifyType())){
                            // For the big-data platform, forced datasource keys are applied only
                            // while its live URL still points at the default local MySQL.
                            // Otherwise the key is left out of the map, so the target keeps the
                            // package value.
                            if("weaver-bigdata-platform.properties".equals(name) && key.startsWith("spring.datasource.")){
                                String url = PropUtil.getProperties(file.getAbsolutePath(), "spring.datasource.url");
                                //查看是否是大数据平台默认的连接
                                if(!url.contains("jdbc:mysql://127.0.0.1:3306")){
                                    continue;
                                }
                            }


                            // A regex rule can cover many keys, so it takes the package value; an
                            // exact-key rule uses its reference value.
                            if(customConfigRule.getKeyMatchRule().equals("正则匹配")){
                                //正则匹配时可能对应多个配置，取升级包中的值
                                finalValue=property;
                            }else{
                                finalValue=customConfigRule.getRefVal();
                            }

                        }else if("依升级包替换".equals(customConfigRule.getCustomModifyType())){
                            // Replace-by-package ("依升级包替换") takes the package value.
                            finalValue=property;
                        }else if("weaver-data-sync-app.properties".equals(name) && key.equals("dc.synchronous.tables")){
                            finalValue=property;
                        }else{
                            //最后一次修改值与现有值一样，客户未改过，以定版包为主
                            finalValue=value;
                        }


                        if(finalValue!=null){
                            propMap.put(key,finalValue);
                        }

                    }
                }else {
                    propMap.put(key,value);
                }

            }else{
                propMap.put(key,value);
            }

        }


        // A key that exists only in the live file keeps the customer's value unless a delete rule
        // ("删除") matches it.
        Properties customerProp = PropUtil.getProperties(file);
        for (Object o : customerProp.keySet()) {
            String key = (String)o;
            String value = PropUtil.getProperties(nacosConfigPath, key);
            if(value!=null){
                continue;
            }

            //检查客户规则
            CustomConfigRule customConfigRule = getCustomConfigRule(key,name);
            if(customConfigRule!=null){
                if("删除".equals(customConfigRule.getCustomModifyType())){
                    continue;
                }
            }

            //升级包配置中没有的key，保留客户的值
            propMap.put(key,customerProp.getProperty(key));
        }

        String targetFilePath=target+name;
        File targetFile = new File(targetFilePath);
        // A missing package file gives an empty target whose only keys come from the map; creation
        // errors are ignored.
        if(!nacosFile.exists()){
            try {
                targetFile.createNewFile();
            }catch (IOException e){

            }
        }else{
            PropUtil.copy(nacosConfigPath,targetFilePath);
        }

        //特殊节点处理
        if(name.equals("weaver-mq.properties")){
            // Each special-file handler returns an empty string on success or no-op and a message
            // on failure. A message aborts the merge by exception before anything is written for
            // this file.
            String result=setMqProp(file.getAbsolutePath(),propMap);
            LogUtil.writeLog("nacos_push","","【setMqProp】处理结果："+result);
            if(ObjectUtils.isNotEmpty(result)){
                throw new RuntimeException(result);
            }
        }

        if(name.equals("weaver-intunifyauth-backserver-service.properties")){
            String result=setBackServerProp(file.getAbsolutePath(),propMap);
            LogUtil.writeLog("nacos_push","","【setBackServerProp】处理结果："+result);
            if(ObjectUtils.isNotEmpty(result)){
                throw new RuntimeException(result);
            }
        }

        //weaver.properties
        if(name.equals("weaver.properties")){
            String result=setDomainMap(file.getAbsolutePath(),propMap);
            LogUtil.writeLog("nacos_push","","【setDomainMap】处理结果："+result);
            if(ObjectUtils.isNotEmpty(result)){
                throw new RuntimeException(result);
            }
        }

        // updateDBConfig failures are only logged, so the merge still writes and pushes.
        try{
            updateDBConfig(file.getAbsolutePath(),name,propMap);
        }catch (Exception e){
            LogUtil.writeErrorLog("nacos_push","updateDBConfig处理失败，target="+targetFilePath,e);
        }

        PropUtil.putSafeObjectProperties(targetFilePath,propMap);
        PropUtil.putSafeObjectProperties(change+name,propMap);

        //是否需要重启网关服务
        boolean needStartGateway=false;
        if(name.equals("weaver-gateway.properties")){
            // The live file is compared with the merged target. Any difference means every gateway
            // is stopped before the push and started again after it. If stopping fails, the
            // gateways are started again and this file is neither pushed nor recorded, though
            // target and change are already written.
            boolean b=configChanged(file.getAbsolutePath(),targetFilePath);
            if(b){
                LogUtil.writeLog("nacos_push","","weaver-gateway.properties配置文件有变动，需要重启weaver-gateway.properties服务");
                boolean stopResult = stopGateway();
                if(!stopResult){
                    LogUtil.writeLog("nacos_push","","waver-gateway停止失败，此次不更新weaver-gateway.properties配置");
                    startGateway();
                    return;
                }
                needStartGateway=true;
            }
        }

        // Standalone installs, judged by the last successful task, skip the push and the history
        // record but still restart a stopped gateway. Otherwise nacos.push=0 skips both, and any
        // other value pushes and then records the file as operation 1.
        String push = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "nacos.push");
        if(!isStandAlone()){
            if(StringUtils.isNotBlank(push) && "0".equals(push)){
                LogUtil.writeLog("nacos_push","","nacos.push=0,不需要推送文件到nacos");
                if(needStartGateway){
                    startGateway();
                }
                return;
            }
            //推送配置
            NacosUtil.pushConfig("DEFAULT_GROUP",name,targetFilePath);
            //记录推送记录
            saveConfigPush("DEFAULT_GROUP",source,targetFilePath,1);
        }


        if(needStartGateway){
            startGateway();
        }
    }

    /**
     * Fills weaver-mq's RabbitMQ keys from the config-center weaver.properties, but only when the
     * live mq host is blank or the loopback address. Returns an empty string on success or when
     * nothing needs doing, and a message when weaver.properties cannot be read or has no host.
     */
    private static String setMqProp(String filePath, Map<String, Object> map) {
        String properties = PropUtil.getProperties(filePath, "spring.rabbitmq.host");
        if(StringUtils.isNotBlank(properties) && !"127.0.0.1".equals(properties)){
            LogUtil.writeLog("nacos_push","","【setMqProp】weaver-mq.properties的spring.rabbitmq.host的值为"+ properties+",不做修改");
            return "";
        }

        String propPath=null;
        try{
            propPath = NacosUtil.getProp("DEFAULT_GROUP", "weaver.properties");
        }catch (Exception e){
            e.printStackTrace();
        }

        File file = new File(propPath);
        String msg="";
        if(!file.exists()){
            msg="【setMqProp】从nacos获取weaver.properties配置失败";
            LogUtil.writeLog("nacos_push","",msg);
            return msg;
        }


        String mqHost = PropUtil.getProperties(propPath, "spring.rabbitmq.host");
        msg="【setMqProp】weaver.properties的spring.rabbitmq.host值为"+mqHost;
        LogUtil.writeLog("nacos_push","",msg);
        if(StringUtils.isBlank(mqHost)){
            return msg;
        }

        // Equal hosts mean there is nothing to copy.
        if(mqHost.equals(properties)){
            LogUtil.writeLog("nacos_push","","【setMqProp】weaver.properties和weaver-mq.properties中的spring.rabbitmq.host的值都为"+mqHost);
            return "";
        }

        map.put("spring.rabbitmq.host",mqHost);
        map.put("spring.rabbitmq.port",PropUtil.getProperties(propPath, "spring.rabbitmq.port"));
        map.put("spring.rabbitmq.username",PropUtil.getProperties(propPath, "spring.rabbitmq.username"));
        map.put("spring.rabbitmq.password",PropUtil.getProperties(propPath, "spring.rabbitmq.password"));


        return "";

    }

    /**
     * Checks a gateway file against the package copy. A stored md5 of "0" demands identical
     * properties. Any other stored value lets identical properties pass and otherwise requires the
     * live file's md5 to equal it. A mismatch throws.
     */
    private static void gatewayhandle(File file, File nacosFile, String name) {

        String md5 = Util.null2String(PropUtil.getProperties(ConfigPath.PARAM_PATH, name));

        SharedUtility.validateFile(new File(ConfigPath.PARAM_PATH), true);

        if("0".equals(md5)){
            Properties sourceProp = PropUtil.getProperties(file);
            Properties upgradeProp = PropUtil.getProperties(nacosFile);
            if(! sourceProp.equals(upgradeProp)){
                //手动抛出异常
                throw new RuntimeException(name+"网关配置与总部不一致，请联系系统架构部处理");
            }
        }else{

            String sourceMD5 = SecureUtil.md5(file);
            Properties sourceProp = PropUtil.getProperties(file);
            Properties upgradeProp = PropUtil.getProperties(nacosFile);

            if(sourceProp.equals(upgradeProp)){
                return;
            }

            if(!Objects.equals(sourceMD5, md5)){
                throw new RuntimeException(name+"网关配置与总部不一致，请联系系统架构部处理");
            }
        }

    }


    /**
     * Rewrites the value for each placeholder host it contains and reports whether any was found.
     * Each rewrite starts from the original value, so only the last matching placeholder's result
     * stays in the map.
     */
    private boolean hostConvert(Map<String, Object> propMap,String key,String value){
        if(StringUtils.isEmpty(value)){
            return false;
        }

        AtomicBoolean change = new AtomicBoolean(false);
        //值中包含域名时替换
        hostPropMap.forEach((k,v)->{
            if(value.contains(k)){
                String newHost = value.replace(k, v).replace("https://", "http://");
                propMap.put(key,newHost);
                change.set(true);
            }
        });

        return change.get();
    }

    /**
     * Picks a value for a key the customer file lacks. Anything not put here stays at the package
     * value, because the target starts as a copy of the package file. The IM API address is set
     * again for every new key of the em-msg file.
     */
    private void putNewValue(Map<String, Object> propMap,String newFile,String key,String taskId,String name,String oldFile) {

        if(newFile.contains("weaver-em-msg-service.properties")){
            //处理im地址
            String imhost = hostPropMap.get("[im]");
            if(isWindows()){
                List<Map<String, Object>> serverMap = MicroServerManager.getInstance().queryHostByProductName("weaver-im", taskId);
                if(serverMap!=null && serverMap.size()!=0){
                    Map<String, Object> map = serverMap.get(0);
                    imhost=(String)map.get("host");
                }
            }
            propMap.put("em.im.imApi", "http://"+imhost+"/sapi/im");
        }


        CustomConfigRule customConfigRule = getCustomConfigRule(key,name);

        //替换客户环境的值
        if(customConfigRule!=null && "依客户环境替换".equals(customConfigRule.getCustomModifyType())){

            // Replace-by-customer-environment ("依客户环境替换") passes the package value through the
            // surrounding-server and host maps.
            NacosConfigModel nacosConfigModel = new NacosConfigModel();
            nacosConfigModel.setConfigKey(key);

            String newValue = PropUtil.getProperties(newFile, key);
            nacosConfigModel.setConfigVal(newValue);
            convertValue(nacosConfigModel);

            propMap.put(key,nacosConfigModel.getConfigVal());
        }

        // A force-overwrite rule ("强制覆盖") puts its reference value.
        if(customConfigRule!=null && "强制覆盖".equals(customConfigRule.getCustomModifyType())){
            propMap.put(key,customConfigRule.getRefVal());
        }

        // For big-data datasource keys, while the package still points at the default local MySQL,
        // the customer's value under the counterpart key is reused when it points elsewhere.
        // Example: a new spring.datasource.url reuses the live weaver.datasource.master.url when
        // that one names a real server.
        if(newFile.contains("weaver-bigdata-platform.properties") && key.startsWith("spring.datasource.")){
            String newUrl = PropUtil.getProperties(newFile, "spring.datasource.url");
            if(newUrl.contains("jdbc:mysql://127.0.0.1:3306")){
                String oldKey = key.replace("spring.datasource.", "weaver.datasource.master.");
                String oldValue = PropUtil.getProperties(oldFile, oldKey);
                if(StringUtils.isNotBlank(oldValue) && !oldValue.contains("jdbc:mysql://127.0.0.1:3306")){
                    propMap.put(key, oldValue);
                }
            }

            // dbType is always set to the system's database type in lower case, after any value
            // reused above.
            if(key.equals("spring.datasource.dbType")){
                propMap.put(key, DBUtil.getDBType().toLowerCase());
            }
        }
        // The reverse mapping also refuses a live value that is just the
        // ${weaver.datasource.master.url} placeholder.
        if(newFile.contains("weaver-bigdata-platform.properties") && key.startsWith("weaver.datasource.master.")){
            String newUrl = PropUtil.getProperties(newFile, "weaver.datasource.master.url");
            if(newUrl.contains("jdbc:mysql://127.0.0.1:3306")){
                String oldKey = key.replace("weaver.datasource.master.", "spring.datasource.");
                String oldValue = PropUtil.getProperties(oldFile, oldKey);
                if(StringUtils.isNotBlank(oldValue) && !oldValue.contains("jdbc:mysql://127.0.0.1:3306") && !oldValue.contains("${weaver.datasource.master.url}")){
                    propMap.put(key, oldValue);
                }
            }
        }

        //没有值的不赋值
    }

    /**
     * Returns the first rule in list order that applies to this file and key, or null. A blank
     * relConfigFile applies to every file; otherwise it must contain the file name as a substring.
     * Regex rules ("正则匹配") need the whole key to match, and an invalid pattern is logged and
     * skipped.
     */
    private CustomConfigRule getCustomConfigRule(String key,String fileName){
        for (CustomConfigRule customConfigRule : customConfigRules) {
            String relConfigFile = customConfigRule.getRelConfigFile();

            if(StringUtils.isNotBlank(relConfigFile)){
                if(! relConfigFile.contains(fileName)){
                    continue;
                }
            }

            String keyMatchRule = customConfigRule.getKeyMatchRule();
            if("正则匹配".equals(keyMatchRule)){
                try{
                    if(key.matches(customConfigRule.getConfigKey())){
                        return customConfigRule;
                    }
                }catch (Exception e){
                    LogUtil.writeErrorLog("nacos_upgrade",e);
                }

            }else {
                if(key.equals(customConfigRule.getConfigKey())){
                    return customConfigRule;
                }
            }
        }

        return null;
    }

    public void editNacosProp(String propName,String taskId){
        List<NacosProp> nacosProps = NacosPropManager.getInstance().queryByName(propName);
        if(ObjectUtils.isEmpty(nacosProps)){
            return;
        }

        String nacosPath=InstallConstant.NACOS_FILE_PATH + taskId + File.separator + propName;

        Map<String,String> hostMap=new HashMap<>();
        for (NacosProp prop : nacosProps) {

        }

    }

    /**
     * Builds the service-name map across all tasks. Each server row maps itself to itself or, when
     * it hosts merged modules, maps each included module to itself. Rows whose detail has a group
     * other than "0", and rows whose task is missing or in status 0 or 5, are skipped; later rows
     * overwrite earlier ones for the same name. Example: module A merged into M gives A→M.
     */
    public Map<String,Object> getServiceMapping(){
        Map<String,Object> serviceMap=new LinkedHashMap<>();

        List<Map<String, Object>> maps = ServerMachineManager.getInstance().getServerMachineList();
        if(ObjectUtils.isEmpty(maps)){
            return serviceMap;
        }

        for (Map<String, Object> map : maps) {
            String serverName = (String)map.get("server_name");
            String taskId = (String)map.get("task_id");
            String id = (String)map.get("id");

            MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
            MicroServerDetail detail = detailService.selectByServerId(id);
            // detail为空或group为“0”时需要返回
            if(detail!=null && ! "0".equals(detail.getGroupName())){
                continue;
            }

            //安装任务存在且状态不是0或5时才处理
            ServerInstallTask serverInstallTask = ServerInstallTaskManager.getInstance().queryByTid(taskId);
            if (serverInstallTask == null || serverInstallTask.getStatus()==0 || serverInstallTask.getStatus()==5) {
                continue;
            }

            List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryByServiceName(taskId, serverName);
            if(ObjectUtils.isEmpty(mergeModuleList)){
                serviceMap.put(serverName,serverName);
            }else {
                for (MergeModule mergeModule : mergeModuleList) {
                    serviceMap.put(mergeModule.getServiceInclude(),serverName);
                }
            }
        }

        if (ObjectUtils.isEmpty(serviceMap)) {
            LogUtil.writeLog("serviceMapping", "", "没有查到服务对应关系");
        } else {
            LogUtil.writeLog("serviceMapping", "", "获取到的服务对应关系如下：");
            LogUtil.writeLog("serviceMapping", "", JSON.toJSONString(serviceMap));
        }

        return serviceMap;
    }

    /**
     * Same as getServiceMapping() but limited to one task's rows; the task status is checked once
     * per row.
     */
    public Map<String,Object> getServiceMapping(String taskId){
        Map<String,Object> serviceMap=new LinkedHashMap<>();
        List<Map<String, Object>> maps = ServerMachineManager.getInstance().getServerMachineList(taskId);
        if(ObjectUtils.isEmpty(maps)){
            return serviceMap;
        }

        for (Map<String, Object> map : maps) {
            String serverName = (String)map.get("server_name");
            String id = (String)map.get("id");

            MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
            MicroServerDetail detail = detailService.selectByServerId(id);
            // detail为空或group为“0”时需要返回
            if(detail!=null && ! "0".equals(detail.getGroupName())){
                continue;
            }

            //安装任务存在且状态不是0或5时才处理
            ServerInstallTask serverInstallTask = ServerInstallTaskManager.getInstance().queryByTid(taskId);
            if (serverInstallTask == null || serverInstallTask.getStatus()==0 || serverInstallTask.getStatus()==5) {
                continue;
            }

            List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryByServiceName(taskId, serverName);
            if(ObjectUtils.isEmpty(mergeModuleList)){
                serviceMap.put(serverName,serverName);
            }else {
                for (MergeModule mergeModule : mergeModuleList) {
                    serviceMap.put(mergeModule.getServiceInclude(),serverName);
                }
            }
        }

        if (ObjectUtils.isEmpty(serviceMap)) {
            LogUtil.writeLog("serviceMapping", "", "没有查到服务对应关系");
        } else {
            LogUtil.writeLog("serviceMapping", "", "获取到的服务对应关系如下：");
            LogUtil.writeLog("serviceMapping", "", JSON.toJSONString(serviceMap));
        }

        return serviceMap;
    }

    /**
     * 更新 weaver、网关及开放网关的配置
     */
    public void updateNacos(String taskId) {

        // Hands the three files to ConfigProcess for this task, with the final false passed
        // through as it is.
        List<String> fileNames = new ArrayList<>();
        fileNames.add("weaver.properties");
        fileNames.add("weaver-gateway.properties");
        fileNames.add("weaver-open-gateway.properties");

        ConfigProcess.getInstance().configDefinetion(fileNames, taskId, false);


    }

    /**
     * Rewrites hosts in config files and pushes them. A folder writes its results to a sibling
     * "<path>_migrate" folder, and a single file to a migrate folder beside it; subfolders are
     * skipped. Each old host from HOST_MAPPING_PATH is replaced by its new host in Properties
     * iteration order, which is hash order.
     */
    public String migrateNacos(String nacosPath){

        File file = new File(nacosPath);
        if(!file.exists()){
           LogUtil.writeLog("nacos","","文件不存在，路径："+nacosPath);
           return "文件不存在，路径："+nacosPath;
        }

        File[] files;
        String targetPath;
        if(file.isDirectory()){
            files = file.listFiles();
            if(ObjectUtils.isEmpty(files)){
                return "文件夹是空的，路径："+nacosPath;
            }

            targetPath = nacosPath + "_migrate" + File.separator;
        }else{
            files=new File[]{file};
            targetPath = file.getParentFile().getPath() + File.separator + "migrate" + File.separator;
        }


        Properties properties = PropUtil.getProperties(new File(InstallConstant.HOST_MAPPING_PATH));
        for (int i = 0; i < files.length; i++) {
            File sourceFile = files[i];

            if(!sourceFile.isDirectory()){
                String read = weaver.monitor.rule.common.util.FileUtil.getContend(sourceFile,"utf-8");
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    String oldHost=(String)entry.getKey();
                    String newHost = (String)entry.getValue();

                    if(read.contains(oldHost)){
                        read = read.replace(oldHost,newHost);
                    }

                }

                String targetFilePath = targetPath+files[i].getName();
                try {
                    FileUtils.writeStringToFile(new File(targetFilePath),read,"utf-8");
                } catch (IOException e) {
                    LogUtil.writeErrorLog("nacos","写入文件失败，原因：",e);
                }

                NacosUtil.pushConfig("DEFAULT_GROUP",files[i].getName(),targetFilePath);

            }

        }


        return "nacos更新完成";
    }

    /**
     * Read from commons-lang SystemUtils, which fixes the value when that class loads.
     */
    public boolean isWindows(){
        return SystemUtils.IS_OS_WINDOWS;
    }

    /**
     * nacos 配置修改
     * 根据一些属性配置
     *
     * @param taskId
     * @param fileName
     * @param propMap
     */
    public boolean updateFile(String taskId, String fileName, Map<String, Object> propMap) {
        // Writes propMap over the current config-center file and pushes it, returning the push
        // result. The ECOLOGY_SERVICE copy is the base, and the config-center keys overlay it so
        // no key goes missing. propMap goes last, so it wins, and it is also saved to the change
        // folder. A fetch that yields no file returns false.
        String sourcePath = InstallConstant.PACKAGE_PATH +"nacos"+ File.separator+taskId+File.separator+"source";

        String sourceFilePath = null;

        try{
            sourceFilePath=NacosUtil.getProp("DEFAULT_GROUP",fileName,sourcePath);
        }catch (Exception e){
            e.printStackTrace();
        }

        File sourceFile = new File(sourceFilePath);

        if (!sourceFile.exists()) {
            LogUtil.writeLog("nacos_push","", "没有获取到文件：" + fileName);
            return false;
        }


        // 把文件拷贝到target文件夹下
        String targetPath = InstallConstant.PACKAGE_PATH +"nacos"+ File.separator+ taskId+File.separator+"target"+File.separator+fileName;
        try {
            // A failed copy is only logged; the target then holds just the config-center keys and
            // propMap.
            FileUtils.copyFile(new File(InstallConstant.ECOLOGY_SERVICE + fileName), new File(targetPath));
        } catch (IOException e) {
            LogUtil.writeErrorLog("nacos_push", "更新"+fileName+"，复制文件失败，source="+InstallConstant.ECOLOGY_SERVICE + fileName
            +",target="+targetPath+",原因：",e);
        }

        //先写入配置中心原有的配置，防止有些key没有
        Properties oldProp = PropUtil.getProperties(sourceFile);
        Map<String, Object> map = new HashMap(oldProp);

        PropUtil.putSafeObjectProperties(targetPath,map);

        if(ObjectUtils.isNotEmpty(propMap)){
            String change = InstallConstant.PACKAGE_PATH +"nacos"+ File.separator+taskId+File.separator+"change"+File.separator+fileName;
            PropUtil.putSafeObjectProperties(change,propMap);

            PropUtil.putSafeObjectProperties(targetPath,propMap);
        }
        return NacosUtil.push(fileName,targetPath);
    }


    /**
     * Older remote upgrade flow using newNacosFile folders. Each package file is fetched from the
     * config center into source, and the package copy fills in when it is absent. The target
     * becomes the package file with the source values written over it, and gateway files must
     * match the package byte for byte. The comment-driven static updateFile then runs for all
     * files or only the named one.
     */
    @Deprecated
    public void upgradeRemoteProp(String configPath, String name) {
        String formatConfigPath = SharedUtility.formatLinuxPath(configPath);
        if (!Files.exists(Paths.get(formatConfigPath))) {
            return;
        }
        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();

        /**
         * 初始化serverDomain
         */
        String serverDomain = formatConfigPath + File.separator + "serverdomain.txt";
        initAroundPropMap();
        initHostPropMap(serverDomain, taskId);

        /**
         * 升级包nacos
         */
        Path upgradeConfigPath = Paths.get(formatConfigPath + File.separator + "configFile" + File.separator);
        if (!Files.exists(upgradeConfigPath)) {
            return;
        }
        /**
         * 源文件
         */
        Path sourcePath = Paths.get(formatConfigPath + File.separator + "newNacosFile" + File.separator + "source" + File.separator);
        if (!Files.exists(sourcePath)) {
            FileUtil.mkdir(sourcePath.toFile());
        }

        /**
         * 目标文件
         */
        Path targetPath = Paths.get(formatConfigPath + File.separator + "newNacosFile" + File.separator + "target" + File.separator);
        if (!Files.exists(targetPath)) {
            FileUtil.mkdir(targetPath.toFile());
        }
        /**
         * 变更文件
         */
        Path changePath = Paths.get(formatConfigPath + File.separator + "newNacosFile" + File.separator + "change" + File.separator);
        if (!Files.exists(changePath)) {
            FileUtil.mkdir(changePath.toFile());
        }

        String[] fileList = upgradeConfigPath.toFile().list();
        if (ArrayUtils.isEmpty(fileList)) {
            return;
        }
        /**
         * 原逻辑处理  upgradeProp --》 target
         *   如果升级包nacos源文件中不存在 --》补全
         *   从nacos 下载升级包对应的文件补充到source目录下
         */
        for (String fileName : fileList) {
            try{
                NacosUtil.getProp("DEFAULT_GROUP",fileName,sourcePath.toString());
            }catch (Exception e){
                e.printStackTrace();
            }
            /**
             * 现有文件
             */
            File nacosProfile = new File(sourcePath + File.separator + fileName);
            /**
             * 升级文件
             */
            File upgradeConfigFile = new File(upgradeConfigPath + File.separator + fileName);

            /**
             * target目录的配置文件
             */
            File targetConfigFile = new File(targetPath + File.separator + fileName);

            if (!nacosProfile.exists()) {
                FileUtil.touch(nacosProfile);
                FileUtil.copy(upgradeConfigFile, nacosProfile, true);
            }
            FileUtil.copy(upgradeConfigFile, targetConfigFile, true);

            /**
             * 网关需要校验和
             */
            if (fileName.contains("gateway")) {
                // md5 covers the raw bytes, so any difference in formatting, order or comments
                // also throws.
                String sourceMD5 = SecureUtil.md5(nacosProfile);
                String upgradeMD5 = SecureUtil.md5(upgradeConfigFile);
                if (!Objects.equals(sourceMD5, upgradeMD5)) {
                    throw new RuntimeException("网关配置与总部不一致，请联系系统架构部赵敏处理");
                }

            }
            // Writing the source values over the package copy puts the customer's live values in
            // target before the comment rules run.
            Properties properties = PropUtil.getProperties(nacosProfile);
            Map<String, String> map = new HashMap<>();
            properties.stringPropertyNames().forEach(key -> map.put(key, properties.getProperty(key)));
            // 将现有source一份，存一份到target中
            PropUtil.putSafeProperties(targetConfigFile.getAbsolutePath(), map);
        }

        /**
         * 根据source的文件
         */
        File[] sourceFiles = sourcePath.toFile().listFiles();
        if (ArrayUtils.isEmpty(sourceFiles)) {
            return;
        }
        for (File sourceFile : sourceFiles) {
            if (StringUtils.isNotBlank(name)) {
                if (Objects.equals(name, sourceFile.getName())) {
                    /**
                     * 按照配置中心的配置写入目标文件
                     */
                    updateFile(sourcePath, targetPath, changePath, upgradeConfigPath, taskId, sourceFile);
                }
            } else {
                /**
                 * 按照配置中心的配置写入目标文件
                 */
                updateFile(sourcePath, targetPath, changePath, upgradeConfigPath, taskId, sourceFile);
            }
        }
    }

    /**
     * 记录推送记录
     *
     * @param targetPath
     */
    public boolean saveConfigPush(String sourcePath, String targetPath){
        // Uses operation 0, the same value saveInstallConfigHistory records.
        return saveConfigPush("DEFAULT_GROUP",sourcePath,targetPath,0);
    }
    /**
     * Same as above, with an operation code chosen by the caller.
     */
    public boolean saveConfigPush(String sourcePath, String targetPath,int operation){
        return saveConfigPush("DEFAULT_GROUP",sourcePath,targetPath,operation);
    }
    /**
     * Saves one history row per key of the target file, compared with the same-named file in
     * sourcePath: type 0 is unchanged, 1 changed and 2 new. Example: source value a and target
     * value b give type 1 with oldValue a. A missing or empty target returns false and saves
     * nothing. Every row carries the target file's modification time.
     */
    @Transactional
    public boolean saveConfigPush(String group, String sourcePath, String targetPath,int operation){

        File file = new File(targetPath);
        String fileName = file.getName();
        LogUtil.writeLog("configPushHistory","","开始记录文件"+fileName+"的推送记录，路径："+targetPath);

        if(!file.exists()){
            LogUtil.writeLog("configPushHistory","",targetPath+"不存在，无法记录推送记录");
            return false;
        }

        Properties properties = PropUtil.getProperties(file);
        if(properties==null || properties.size()==0){
            LogUtil.writeLog("configPushHistory","",targetPath+"内容为空");
            return false;
        }

        List<ServerConfigInfo> serverConfigInfoList=new ArrayList<>();
        properties.forEach((key,value)->{
            ServerConfigInfo serverConfigInfo = new ServerConfigInfo();
            serverConfigInfo.setGroup(group);
            serverConfigInfo.setDataId(fileName);
            serverConfigInfo.setKey((String)key);
            serverConfigInfo.setValue((String)value);
            serverConfigInfo.setOperation(operation);

            String oldValue = PropUtil.getProperties(sourcePath + File.separator + fileName, (String)key);
            int type=0;
            if(oldValue==null){
                type=2;
            }else if(!oldValue.equals(value)){
                type=1;
            }

            serverConfigInfo.setOldValue(oldValue);
            serverConfigInfo.setType(type);
            serverConfigInfo.setFilePath(targetPath);
            String lastModifyTime = DateFormatUtils.format(new Date(file.lastModified()), "yyyy-MM-dd HH:mm:ss");

            serverConfigInfo.setLastModifyTime(lastModifyTime);


            serverConfigInfoList.add(serverConfigInfo);
        });

       ServerConfigInfoManager configInfoManager= ServerConfigInfoManager.getInstance();

       configInfoManager.saveHistoryBatch(serverConfigInfoList);

        LogUtil.writeLog("configPushHistory","",fileName+"推送记录完成");
        LogUtil.writeLog("configPushHistory","","");
        LogUtil.writeLog("configPushHistory","","");
        return true;
    }

    /**
     * True only when history holds a last pushed value and the customer's current value differs
     * from it, which the merge reads as a manual edit. No history or an equal value gives false.
     */
    public boolean isChanged(String fileName,String key,String customerValue){

        ServerConfigInfoManager configInfoManager = ServerConfigInfoManager.getInstance();
        String lastValue = configInfoManager.queryLastModifyValue(fileName, key);
        if(lastValue==null){
            LogUtil.writeLog("configIsChanged","","fileName="+fileName+",key="+key+",值为null，无历史修改记录");
            return false;
        }

        if(lastValue.equals(customerValue)){
            LogUtil.writeLog("configPushHistory","","");
            LogUtil.writeLog("configPushHistory","","fileName"+fileName+",key="+key+",值与最后一次修改后的值一致,值为："+lastValue);
            LogUtil.writeLog("configPushHistory","","");
            LogUtil.writeLog("configPushHistory","","");
            return false;
        }

        LogUtil.writeLog("configIsChanged","","");
        LogUtil.writeLog("configIsChanged","","【文件名称】 "+fileName);
        LogUtil.writeLog("configIsChanged","","【涉及的key】 "+key);
        LogUtil.writeLog("configIsChanged","","【文件当前使用的值】: "+customerValue);
        LogUtil.writeLog("configIsChanged","","【最后一次改后的值】: "+lastValue);
        LogUtil.writeLog("configIsChanged","","【"+fileName+"】的【"+key+"】被修改过，待确认");
        LogUtil.writeLog("configIsChanged","","");
        LogUtil.writeLog("configIsChanged","","");
        return true;
    }

    /**
     * Records history for every task in status 4, reading NACOS_FILE_PATH/<taskId> with operation
     * 0. It stops early when that base folder is missing or empty.
     */
    public void saveInstallConfigHistory(){
        long startTime =System.currentTimeMillis();

        LogUtil.writeLog("configPushHistory","","开始处理历史安装推送配置");
        List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
        if(ObjectUtils.isEmpty(serverInstallTasks)){
            LogUtil.writeLog("configPushHistory","","没有查到完成的历史安装任务");
            return;
        }

        String configBasePath=InstallConstant.NACOS_FILE_PATH;
        File file = new File(configBasePath);
        if(!file.exists()){
            LogUtil.writeLog("configPushHistory","",configBasePath+"目录不存在");
            return;
        }
        String[] list = file.list();
        if(ObjectUtils.isEmpty(list)){
            LogUtil.writeLog("configPushHistory","",configBasePath+"目录是空的");
            return;
        }

        for (ServerInstallTask serverInstallTask : serverInstallTasks) {

            String configFilePath=configBasePath+serverInstallTask.getTaskId();
            saveHistoryConfig(configFilePath,0);
        }

        LogUtil.writeLog("configPushHistory","","历史安装配置处理完毕，耗时:"+(System.currentTimeMillis()-startTime)+"毫秒");
    }

    /**
     * Records history for each upgrade folder under configed with operation 1. When useLocalConfig
     * holds, nacosFile has one subfolder per server and each is recorded; otherwise nacosFile
     * itself is recorded.
     */
    public void saveUpgradeConfigHistory(){
        long startTime = System.currentTimeMillis();

        LogUtil.writeLog("configPushHistory","","开始处理历史升级推送的配置");

        String upgradeBasePath = AnsibleConfig.E_MONITOR_ROOT_PATH +  "/app/upgradeCenter/sqlexecute/public/configed/";
        upgradeBasePath = upgradeBasePath.replace("/", File.separator);
        File file = new File(upgradeBasePath);
        if(!file.exists()){
            LogUtil.writeLog("configPushHistory","",upgradeBasePath+"目录不存在");
            return;
        }

        String[] list = file.list();
        if(ObjectUtils.isEmpty(list)){
            LogUtil.writeLog("configPushHistory","",upgradeBasePath+"目录是空的");
            return;
        }

        for (String s : list) {
            String filePath = upgradeBasePath + s + File.separator + "nacosFile";
            if(useLocalConfig()){
                File configFile = new File(filePath);
                File[] files = configFile.listFiles();
                for (File f : files) {
                    if(f.isDirectory()){
                        saveHistoryConfig(f.getAbsolutePath(), 1);
                    }
                }
            }else {
                saveHistoryConfig(filePath, 1);
            }
        }

        LogUtil.writeLog("configPushHistory","","历史升级配置处理完毕，耗时:"+(System.currentTimeMillis()-startTime)+"毫秒");
    }

    /**
     * Records each file in path/target that history does not yet hold, compared against
     * path/source. When the stored count for the folder equals its file count, the folder is
     * skipped entirely. Example: 5 files with 5 recorded are skipped, while 5 files with 3
     * recorded are checked one by one.
     */
    public void saveHistoryConfig(String path,int operation){
        File file = new File(path);
        if(!file.exists()){
            LogUtil.writeLog("configPushHistory","",path+"目录不存在");
            return;
        }

        String[] list = file.list();
        if(ObjectUtils.isEmpty(list)){
            LogUtil.writeLog("configPushHistory","",path+"目录是空的");
            return;
        }

        String source = path+ File.separator+"source"+File.separator;
        String target = path + File.separator + "target" + File.separator;

        File targetFile = new File(target);
        if(!targetFile.exists()){
            LogUtil.writeLog("configPushHistory","",target+"目录不存在");
            return;
        }

        String[] targetFileList = targetFile.list();
        if(ObjectUtils.isEmpty(targetFileList)){
            LogUtil.writeLog("configPushHistory","",target+"目录是空的");
            return;
        }



        ServerConfigInfoManager configInfoManager= ServerConfigInfoManager.getInstance();
        Integer integer = configInfoManager.countByPath(target);

        LogUtil.writeLog("configPushHistory","",
                "数据库记录的目录"+target+"有"+integer+"个文件" +
                        "，服务器上该目录下有"+targetFileList.length+"个文件");
        if(integer!=null && targetFileList.length == integer){
            LogUtil.writeLog("configPushHistory","","数据库记录的和本地文件数量一致，跳过");
            return;
        }


        for (String targetFileName : targetFileList) {

            boolean b = configInfoManager.checkFileIsExsit(target+targetFileName);
            if(b){
                LogUtil.writeLog("configPushHistory","",target+targetFileName+"之前已经记录过，本次跳过");
                continue;
            }

            saveConfigPush(source,target+targetFileName,operation);
        }
    }

    /**
     * 升级backservice配置文件中cas.ticket.registry.redis.host
     * 根据weaver-cache.properties中weaver.cache.layering-cache.redis.host
     * @param filePath
     */
    public String setBackServerProp(String filePath,Map<String, Object> propMap){
       return setBackServerProp(filePath,propMap,"");
    }

    /**
     * Points the backserver's CAS Redis keys at weaver-cache's Redis settings, only when the
     * current host is blank or one of three default literals. With a task id, the task's target
     * weaver-cache copy is read; without one, the config-center copy. Standalone Redis copies host
     * and port, and any other deploy copies the cluster key and no port. Returns a message only
     * when the source cannot be read or has no host.
     */
    public String setBackServerProp(String filePath,Map<String, Object> propMap,String taskId){
        //weaver-jwt-token-secret-key,cas.ticket.registry.redis.password,cas.single.custom.domains,cas.ticket.registry.redis.host,cas.ticket.registry.redis.port
        String properties = PropUtil.getProperties(filePath, "cas.ticket.registry.redis.host");
        if(StringUtils.isNotBlank(properties)
                && !"127.0.0.1:6379,127.0.0.1:7379,127.0.0.1:8379".equals(properties)
                && !"10.12.105.32:6379,10.12.105.32:7379,10.12.105.32:8379".equals(properties)
                && !"127.0.0.1".equals(properties)){
            LogUtil.writeLog("nacos_push","","【setBackServerProp】weaver-intunifyauth-backserver-service.properties的cas.ticket.registry.redis.host的值为"+ properties+",不做修改");
            return "";
        }

        String propPath="";
        if(StringUtils.isNotBlank(taskId)){
            propPath= InstallConstant.PACKAGE_PATH+ File.separator+"nacos"+File.separator+ taskId +File.separator+"target"+File.separator+"weaver-cache.properties";
        }else{
            try{
                propPath = NacosUtil.getProp("DEFAULT_GROUP", "weaver-cache.properties");
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        File file = new File(propPath);
        String msg="";
        if(!file.exists()){
            msg="【setBackServerProp】从nacos获取weaver-cache.properties配置失败";
            LogUtil.writeLog("nacos_push","",msg);
            return msg;
        }

        String deploy = PropUtil.getProperties(propPath, "weaver.cache.layering-cache.redis.deploy");
        String hostKey="";
        if("standalone".equals(deploy)){
            hostKey="weaver.cache.layering-cache.redis.host";
            propMap.put("cas.ticket.registry.redis.port",PropUtil.getProperties(propPath, "weaver.cache.layering-cache.redis.port"));
        }else{
            hostKey="weaver.cache.layering-cache.redis.cluster";
        }

        String redisHost = PropUtil.getProperties(propPath, hostKey);
        msg="【setBackServerProp】weaver-cache.properties的weaver.cache.layering-cache.redis.host值为"+redisHost;
        LogUtil.writeLog("nacos_push","",msg);
        if(StringUtils.isBlank(redisHost)){
            return msg;
        }

        // Equal hosts need no change.
        if(redisHost.equals(properties)){
            LogUtil.writeLog("nacos_push","","【setBackServerProp】weaver-cache.properties和weaver-intunifyauth-backserver-service.properties中的weaver.cache.layering-cache.redis.host的值都为"+redisHost);
            return "";
        }

        propMap.put("cas.ticket.registry.redis.host",redisHost);
        propMap.put("cas.ticket.registry.redis.password",PropUtil.getProperties(propPath, "weaver.cache.layering-cache.redis.password"));

        return "";
    }

    /**
     *  升级 backserver服务下的 application.properties中的内容
     */
    public String updateBackServerApplication(){

        // Uses the last successful task with type 1; any exception is logged and gives an empty
        // string.
        try {
            //获取taskId
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            return updateBackServerApplication(successTaskId,1);
        }catch (Exception e){
            LogUtil.writeErrorLog("升级backserver配置异常，原因：",e);
            return "";
        }
    }

    /**
     * Standalone only. Fetches the first backserver's application.properties, works out CAS Redis
     * changes with setBackServerProp (type 0 reads the task's target copy, other types the config
     * center), and writes them to every backserver instance. Returns an empty string when done or
     * when nothing applies, otherwise a message; the first failing instance stops the loop.
     */
    public String updateBackServerApplication(String taskId,int type) {
        LogUtil.writeLog("开始处理weaver-intunifyauth-backserver的application.properties");
        if(!isStandAlone(taskId)){
            LogUtil.writeLog("不是单体环境，无需处理weaver-intunifyauth-backserver的application.properties");
            return "";
        }
        List<Map<String, Object>> maps = ServerMachineManager.getInstance().queryByTypeAndName2(taskId, "E10_MICRO", "weaver-intunifyauth-backserver");
        if (ObjectUtils.isEmpty(maps)) {
            LogUtil.writeLog("没有查到weaver-intunifyauth-backserver服务，无需处理");
            return "";
        }

        String mid = (String) maps.get(0).get("machine_id");
        String path = (String) maps.get(0).get("install_path");
        String applicationPath = path + "/webapps/ROOT/WEB-INF/classes/application.properties";
        applicationPath = applicationPath.replace("/", File.separator);
        String localconfigPath = InstallConstant.PACKAGE_PATH + taskId + "-backserver" + File.separator + "application.properties";
        boolean b = RemoteFileUtil.getFile(applicationPath, localconfigPath, mid);
        if (!b) {
            return "获取application.properties失败，路径："+applicationPath+",machineId="+mid;
        }

        Map<String,Object> propMap=new HashMap<>();
        String s = "";
        if(type==0){
            s = setBackServerProp(localconfigPath, propMap, taskId);
        }else {
            s= setBackServerProp(localconfigPath, propMap, "");
        }

        if(StringUtils.isNotBlank(s)){
            return s;
        }
        // An empty map means the current value is not a default and is left alone.
        if(ObjectUtils.isEmpty(propMap)){
            LogUtil.writeLog("weaver-intunifyauth-backserver的application.properties中的值不是默认值，无需处理");
            return "";
        }

        String properties = PropUtil.getProperties(localconfigPath, "spring.redis.host");

        String host = (String) propMap.get("cas.ticket.registry.redis.host");
        if(StringUtils.isBlank(host)){
            LogUtil.writeLog("cas.ticket.registry.redis.host="+host+",无需处理");
            return "";
        }

        String port=(String) propMap.get("cas.ticket.registry.redis.port");

        // A port that is an env reference leaves the file untouched.
        if(NacosUtil.isEnvValue(port)){
            LogUtil.writeLog("使用的env配置，application无需处理");
            return "";
        }
        // The spring.redis keys are mirrored only when the file already has spring.redis.host.
        if (properties != null) {
            propMap.put("spring.redis.host", propMap.get("cas.ticket.registry.redis.host"));
            propMap.put("spring.redis.password", propMap.get("cas.ticket.registry.redis.password"));
            if(propMap.containsKey("cas.ticket.registry.redis.port")){
                propMap.put("spring.redis.port", propMap.get("cas.ticket.registry.redis.port"));
            }
        }
        // 更新backserver下的application.properties
        for (Map<String, Object> map : maps) {
            String machineId = (String) map.get("machine_id");
            String installPath = (String) map.get("install_path");

            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);

            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);

            String filePath = installPath + "/webapps/ROOT/WEB-INF/classes/application.properties";
            boolean flag;
            // The master monitor machine's file is written directly, and other machines' files
            // through RemoteFileUtil by ip; flag ends false if the write or either removal fails.
            if (masterMonitor) {
                flag = PropUtil.putSafeObjectProperties(filePath, propMap);
                LogUtil.writeLog("masterMonitor：修改application.properties [ " + flag + " ]");
                // 没有端口且不是集群时，删除配置文件中的端口（只需要保留host就可以）
                if (!propMap.containsKey("cas.ticket.registry.redis.port") && !host.contains(",")) {
                    boolean remove = PropUtil.remove(filePath, "cas.ticket.registry.redis.port");
                    boolean remove2 = PropUtil.remove(filePath, "spring.redis.port");
                    flag = flag && remove && remove2;
                    LogUtil.writeLog("masterMonitor：移除cas.ticket.registry.redis.port [ " + remove + " ]");
                }
            } else {
                flag = RemoteFileUtil.updatePropFileObject(filePath, propMap, machineInfoById.getIp());
                LogUtil.writeLog(machineInfoById.getIp() + "：修改application.properties [ " + flag + " ]");
                if (!propMap.containsKey("cas.ticket.registry.redis.port") && !host.contains(",")) {
                    boolean remove = RemoteFileUtil.remotePropFileKey(filePath, "cas.ticket.registry.redis.port", machineInfoById.getIp());
                    boolean remove2 = RemoteFileUtil.remotePropFileKey(filePath, "spring.redis.port", machineInfoById.getIp());
                    flag = flag && remove && remove2;
                    LogUtil.writeLog(machineInfoById.getIp() + "：移除cas.ticket.registry.redis.port [ " + remove + " ]");
                }
            }
            if (!flag) {
                LogUtil.writeLog("weaver-intunifyauth-backserver服务修改application.properties修失败:masterMonitor: " + masterMonitor + "filePath: " + filePath + ",ip: " + machineInfoById.getIp());
                return "weaver-intunifyauth-backserver服务修改application.properties修失败";
            }
        }
        LogUtil.writeLog("处理weaver-intunifyauth-backserver的application.properties完成");
        return "";
    }

    /**
     *
     * weaver.dataMap[intunifyauth.domain]处理
     */
    public String setDomainMap(String filePath,Map<String, Object> propMap){
        // Uses the last successful task with type 1.
        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        return setDomainMap(filePath,propMap ,successTaskId,1);
    }

    /**
     * Sets weaver.dataMap[intunifyauth.domain] to the backserver address. The current value comes
     * from the file, else from propMap; with neither, nothing is done. Type 0 reads the task's
     * micro-server record, other types the first installed backserver machine, and container
     * installs use a fixed service address instead.
     */
    public String setDomainMap(String filePath,Map<String, Object> propMap,String taskId,int type){
        String properties = PropUtil.getProperties(filePath, "weaver.dataMap[intunifyauth.domain]");
        if(StringUtils.isBlank(properties)){
            LogUtil.writeLog("weaver.properties原文件中不存在key：weaver.dataMap[intunifyauth.domain]");

            properties = (String) propMap.get("weaver.dataMap[intunifyauth.domain]");
            if(StringUtils.isBlank(properties)){
                LogUtil.writeLog("升级后的weaver.properties文件中也不存在key：weaver.dataMap[intunifyauth.domain]");
                return "";
            }
        }
        // e10 正常运行地址
        String e10Addr = "http://" + ServiceUtil.getWebappHost(taskId);
        LogUtil.writeLog("获取到的E10访问地址为："+e10Addr);
        if (StringUtils.isEmpty(e10Addr)) {
            return "没有获取到E10的访问地址";
        }

        // A value that is neither loopback http, nor a [weaver-...] placeholder, nor the current
        // E10 address counts as customized and is kept. For example, a value equal to the E10
        // address is still replaced, while any other real address stays.
        if(!properties.startsWith("http://127.0.0.1") && !properties.startsWith("http://[weaver-")
                && StringUtils.isNotBlank(e10Addr))
        {
            if(!properties.equals(e10Addr)){
                LogUtil.writeLog("nacos_push","","【setDomainMap】weaver.properties中weaver.dataMap[intunifyauth.domain]的值为"+ properties+",不做修改");
                return "";
            }
        }

        String host="";
        if(type==0){
            List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByTaskIdAndServerName(taskId, "weaver-intunifyauth-backserver");
            if(ObjectUtils.isEmpty(mapList)){
                LogUtil.writeLog("没有查到weaver-intunifyauth-backserver服务的信息，无需修改weaver.dataMap[intunifyauth.domain]");
                return "";
            }
            host="http://"+mapList.get(0).get("ip")+":"+mapList.get(0).get("server_port");
        }else {
            List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByServerName("weaver-intunifyauth-backserver");
            if(ObjectUtils.isEmpty(mapList)){
                LogUtil.writeLog("没有查到安装后的weaver-intunifyauth-backserver服务");
                return "";
            }

            Map<String, Object> map = mapList.get(0);
            String machineId = (String)map.get("machine_id");
            String serverPort = (String)map.get("server_port");

            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if(ObjectUtils.isEmpty(machineInfoById)){
                return "weaver-intunifyauth-backserver服务的machineId="+machineId+"，未找到对应的服务器";
            }

            host="http://"+machineInfoById.getIp()+":"+serverPort;
        }

        // Container installs use the fixed in-cluster service name regardless of type.
        if (ServiceUtil.isContainer(taskId)) {
            host = "http://weaver-intunifyauth-backserver-service:8080";
        }
        propMap.put("weaver.dataMap[intunifyauth.domain]",host);

        return "";
    }

    /**
     * True when the files differ in key count, key set or any value; false when either file is
     * missing. Once the counts match and the source has no extra key, both key sets are equal, so
     * the value loop covers every key.
     */
    public boolean configChanged(String sourceFilePath,String targetFilePath){
        File sourceFile = new File(sourceFilePath);
        if(!sourceFile.exists()){
            LogUtil.writeLog("【configChanged】 文件"+sourceFilePath+"不存在");
            return false;
        }

        File targetFile = new File(targetFilePath);
        if(!targetFile.exists()){
            LogUtil.writeLog("【configChanged】 文件"+targetFilePath+"不存在");
            return false;
        }

        Properties sourceProperties = PropUtil.getProperties(sourceFile);
        Properties targetProperties = PropUtil.getProperties(targetFile);
        if(sourceProperties.size()!=targetProperties.size()){
            LogUtil.writeLog("【configChanged】 sourceProperties的size="+sourceProperties.size()
                    +",targetProperties的size="+targetProperties.size()+"两者不一致，说明文件有变动");
            return true;
        }

        Set<Object> sourceSet = new HashSet<>(sourceProperties.keySet());
        Set<Object> targetSet = targetProperties.keySet();

        sourceSet.removeAll(targetSet);
        if(sourceSet.size()!=0){

            List<String> keys=new ArrayList<>();
            for (Object key : sourceSet) {
                keys.add((String)key);
            }
            LogUtil.writeLog("【configChanged】 sourceFile中有独有的key="+String.join(",",keys));

            return true;
        }


        for (Object key : sourceProperties.keySet()) {
            String targetVal = PropUtil.getProperties(targetFilePath, (String) key);
            if(targetVal==null || !sourceProperties.get(key).equals(targetVal)){
                LogUtil.writeLog("【configChanged】 文件变动过 fileName="+sourceFile.getName()
                        +",key="+key+",sourceVal="+sourceProperties.get(key)+",targetVal="+targetVal);
                return true;
            }
        }

        LogUtil.writeLog("【configChanged】 文件"+sourceFile.getName()+"无变动");

        return false;
    }


    /**
     * Stops every gateway instance in turn and returns false at the first failure; instances
     * stopped before it stay stopped. No instances gives true.
     */
    public static boolean stopGateway(){
        List<ServerInfo> gateways = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerNameOrServerInclude("weaver-gateway");
        for (ServerInfo gateway : gateways) {
            LogUtil.writeLog("nacos_push","","开始停止服务，serverId="+gateway.getId()+",host="+gateway.getIpPortServer());
            boolean stopResult = ServerAction.getInstance().stopServer(gateway);
            LogUtil.writeLog("nacos_push","","服务停止结果："+stopResult);
            if(!stopResult){
                return stopResult;
            }
        }

        return true;
    }

    /**
     * Starts every gateway instance in parallel on a pool sized to the instance count and waits up
     * to one hour. The result is false if any start fails, and status is refreshed after each
     * start. An interrupt restores the flag and returns the result so far.
     */
    public static boolean startGateway(){
        List<ServerInfo> gateways = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerNameOrServerInclude("weaver-gateway");
        if (ObjectUtils.isEmpty(gateways)){
            LogUtil.writeLog("nacos_push","","没有查到gateway服务，跳过重启");
            return true;
        }

        ExecutorService executorService = Executors.newFixedThreadPool(gateways.size());
        AtomicBoolean startResult=new AtomicBoolean(true);
        for (ServerInfo gateway : gateways) {
            executorService.submit(()->{

                LogUtil.writeLog("nacos_push","","开始启动服务，serverId="+gateway.getId()+",host="+gateway.getIpPortServer());
                boolean result = ServerAction.getInstance().startServer(gateway);

                LogUtil.writeLog("nacos_push","","服务启动结果："+result);
                if(!result){
                    startResult.set(false);
                }
                ServerAction.getInstance().getStatus(gateway);
            });
        }
        executorService.shutdown();
        try {
            executorService.awaitTermination(1, TimeUnit.HOURS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return startResult.get();
    }

    /**
     * 文件中是默认的数据库连接且对应服务已合并时，使用合并后服务的数据库配置
     * @param filePath
     * @param fileName
     */
    public void updateDBConfig(String filePath,String fileName,Map<String,Object> propMap){
        // Replaces the default local MySQL datasource of a merged service with the datasource of
        // the service that hosts it. A blank source file is new in this upgrade, so the target
        // copy is read instead.
        String read = weaver.monitor.rule.common.util.FileUtil.read(filePath);
        if(StringUtils.isBlank(read)){
            filePath=filePath.replace("source"+File.separator+fileName,
                    "target"+File.separator+fileName);
            LogUtil.writeLog("【updateDBConfig】 source下边的"+fileName+"内容为空，说明是新增的文件，使用target下边的文件，路径："+filePath);
        }
        String dbUrl = PropUtil.getProperties(filePath, "spring.datasource.url");
        // Only URLs still naming the default local MySQL port 3306 on the loopback host are
        // handled.
        if(StringUtils.isBlank(dbUrl) || !dbUrl.contains("127.0.0.1:3306")){
            return;
        }

        LogUtil.writeLog("【updateDBConfig】"+fileName+"包含默认的数据库连接配置："+dbUrl+",需要处理一下");

        Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByDataId(fileName);
        if(ObjectUtils.isEmpty(micro)){
            LogUtil.writeLog("【updateDBConfig】没有查到"+fileName+"对应的服务，无需处理");
            return;
        }

        //查看是否有合并
        String serverName = (String)micro.get("server_name");
        // The final service name comes from weaver.services[name] in the config-center
        // weaver.properties. A blank value or the same name means the service is not merged.
        String finaleServiceName = NacosUtil.getSingleConfigByDataId("weaver.properties", "weaver.services[" + serverName + "]");
        if(StringUtils.isBlank(finaleServiceName) || finaleServiceName.equals(serverName)){
            LogUtil.writeLog("【updateDBConfig】"+fileName+"对应的服务没有合并，无需处理");
            return;
        }

        Map<String, Object> mergeService = MicroServerManager.getInstance().queryMicroByServerName(finaleServiceName);
        if(ObjectUtils.isEmpty(mergeService)){
            LogUtil.writeLog("【updateDBConfig】"+finaleServiceName+"在micro_server中没查到");
            return;
        }
        String dataId = (String)mergeService.get("data_id");
        if(StringUtils.isBlank(dataId)){
            LogUtil.writeLog("【updateDBConfig】"+finaleServiceName+"没有dataId");
            return;
        }

        // The five datasource keys of the hosting service's data id are copied as they are.
        // Example: A merged into M copies M's url, username, password, driver and dbType.
        String url = NacosUtil.getSingleConfigByDataId(dataId, "spring.datasource.url");

        if(StringUtils.isBlank(url)){
            LogUtil.writeLog("【updateDBConfig】"+finaleServiceName+"的dataId="+dataId+",没有数据库连接配置");
            return;
        }

        propMap.put("spring.datasource.url",url);
        propMap.put("spring.datasource.username",NacosUtil.getSingleConfigByDataId(dataId, "spring.datasource.username"));
        propMap.put("spring.datasource.password",NacosUtil.getSingleConfigByDataId(dataId, "spring.datasource.password"));
        propMap.put("spring.datasource.driver-class-name",NacosUtil.getSingleConfigByDataId(dataId, "spring.datasource.driver-class-name"));
        propMap.put("spring.datasource.dbType",NacosUtil.getSingleConfigByDataId(dataId, "spring.datasource.dbType"));

        LogUtil.writeLog("【updateDBConfig】"+fileName+"处理完毕");
        LogUtil.writeLog("");

    }

}
