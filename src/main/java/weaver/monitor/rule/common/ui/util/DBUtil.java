/*
 * Resolves which physical database each logical database name or microservice uses, and derives
 * users, passwords, connections and grant scripts from that answer. Most lookups chain through
 * getFinalDB: first a merge-table lookup (getMergeByDBName), then a per-task renamed-database
 * record, then getMappingDB's scan of the per-task mapping properties files, and finally the input
 * name unchanged. Configuration comes from Nacos through NacosUtil and from local properties files
 * through PropUtil. Some properties files are also written: split flags by splitDB, generated
 * passwords by getPassWordByUser, and step flags by saveUpSqlFileLog. Other methods sync stored
 * main_db columns against Nacos config, copy executed SQL-file logs, run standalone grant scripts
 * and describe the MySQL deployment.
 */
package weaver.monitor.rule.common.ui.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.InstallStepConstant;
import weaver.monitor.rule.common.constant.PortConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.entity.install.MicroServerDetail;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.license.LicenseUtil;
import weaver.monitor.rule.common.ui.bean.DBInfo;
import weaver.monitor.rule.common.ui.bean.DbTypeInfo;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.bean.SqlFilelog;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallConfigManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallDbInfoManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.manage.SqlFileLogInfoManager;
import weaver.monitor.rule.common.ui.services.MicroServerDetailService;
import weaver.monitor.rule.common.ui.services.MyScriptRunner;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.services.impl.MicroServerDetailServiceImpl;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.output.check.CheckDbResult;

public class DBUtil {
  /**
   * Properties file holding one "<taskId>.splitdb" key per task; splitDB writes it and isSplitDB
   * reads it.
   */
  private static String configPath = InstallConstant.PACKAGE_PATH+"config"+File.separator+"split.properties";
  /**
   * Looked up once from the Spring context when the class is initialized. Only
   * shouldAttemptConnection uses it.
   */
  private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
  /**
   * Maps each database name to the last time shouldAttemptConnection returned true for an isNow=0
   * row. It lives only in memory, so it starts empty and is lost on restart.
   */
  private static Map<String,LocalDateTime> lastAttemptTime = new HashMap<>();
  // 生成数据库密码使用的安全随机数
  private static final SecureRandom SECURE_RANDOM = new SecureRandom();

  /**
   * 根据服务，查询正式库库名
   *
   * @param dbName
   * @return
   */
  public static String getFinalDB(String dbName) {
    // Passes an empty task id, which the two-argument overload treats as blank. The merge lookup
    // then scans only status-4 tasks, and the mapping falls back to the last successful task id.
    return getFinalDB("",dbName);
  }

    /**
   * 判断是否调用 getConnection,创建新途数据源链接
   * @param dbName 库名
   * @return boolean true 表示要去创建，false 表示不去创建链接
   */
  public static boolean shouldAttemptConnection(String dbName) {
    // 查询数据库以获取 isNow 字段的值
    try {
      // Spring's queryForObject throws when the query returns no row or more than one row. The
      // catch below turns either case into false, so a database with no dbSetting row is never
      // attempted.
      Integer isNow = jdbcTemplate.queryForObject("select isNow from dbSetting where db_name=?", Integer.class, new Object[]{dbName});

      if(isNow==null){
        return false;
      }else if (isNow == 0) {
        // isNow 为 0 时，判断是否满足调用条件
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime lastAttempt = lastAttemptTime.get(dbName);
        // The throttle allows one true per name per 24 hours. Example: the last true was at 10:00
        // on day one. A call at 09:59 on day two is still before lastAttempt+24h and returns
        // false. A call at 10:00 or later stores the new time and returns true. The first call for
        // a name has no entry and always returns true.
        if (lastAttempt == null || !now.isBefore(lastAttempt.plusHours(24))) {
          lastAttemptTime.put(dbName, now);
          return true;
        }
        return false;
      } else if (isNow == 1) {
        // isNow 为 1 时，允许调用
        return true;
      } else {
        // Any isNow value other than 0 or 1 means no connection is attempted.
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }



  /**
   * 根据服务，查询正式库库名
   *
   * @param taskId
   * @param dbName
   * @return
   */
  public static String getFinalDB(String taskId,String dbName) {
    // Resolution order: a merged database name replaces the requested one, and the merge row's
    // task_id replaces the caller's task id. Example: suppose "ec_i18n" is merged into "ec_base"
    // under task T2. The method then checks the renamed-db record for (T2, "ec_base"), then the
    // mapping files for "ec_base", and returns "ec_base" itself if neither has an entry.
    String mergeDBName = "";
    Map<String, Object> mergeInfo = DBUtil.getMergeByDBName(taskId,dbName);
    if (ObjectUtils.isNotEmpty(mergeInfo)) {
      mergeDBName = (String) mergeInfo.get("db_name");
      taskId = (String) mergeInfo.get("task_id");
    } else {
      mergeDBName = dbName;
    }
    // A blank id here covers both an empty argument and a merge row without task_id; in either
    // case the last successful task is used.
    if (StringUtils.isBlank(taskId)) {
      taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
    }
    // A per-task renamed-database record takes priority over the properties mapping. getMappingDB
    // repeats this same check before it scans the files.
    String newDbByDb = ServerInstallDbInfoManager.getInstance().getNewDbByDb(taskId, mergeDBName);
    if (ObjectUtils.isNotEmpty(newDbByDb)) {
      return newDbByDb;
    }
    String mappingDB = DBUtil.getMappingDB(mergeDBName, taskId);
    LogUtil.writeLog("db_util", "", "dbName=" + dbName + ",mergeDB=" + mergeDBName + ",mappingDB=" + mappingDB);
    return mappingDB;
  }

  /**
   * 根据服务名，查询合并后的正式库名
   * @param taskId
   * @param dbName
   * @return
   */
  public static Map<String, Object> getMergeByDBName(String taskId,String dbName) {
    // When a task id is given, only that task's merge rows are tried first. Otherwise, or when
    // that task has no rows, each status-4 task is tried in the order queryByStatus returns them.
    // The first row of the first non-empty list wins. Returns null when nothing matches, and
    // getFinalDB treats null as not merged.
    List<Map<String, Object>> mapList = new ArrayList<>();
    if (StringUtils.isNotEmpty(taskId)) {
      List<Map<String, Object>> mergeDBList = MergeModuleManager.getInstance().queryMergeDB(taskId, dbName);
      if (ObjectUtils.isNotEmpty(mergeDBList)) {
        return mergeDBList.get(0);
      }
    }
    List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
    for (ServerInstallTask serverInstallTask : serverInstallTasks) {
      mapList = MergeModuleManager.getInstance().queryMergeDB(serverInstallTask.getTaskId(), dbName);
      if (ObjectUtils.isNotEmpty(mapList)) {
        return mapList.get(0);
      }
    }
    return null;
  }

  /**
   * 根据服务名，获取另一个库，还有最终使用的库名
   *
   * @param serviceName
   * @return
   */
  public static DBInfo getDBInfo(String serviceName) {
    // Every service that ServiceUtil.isEbService accepts is resolved under this single service
    // name. The returned DBInfo carries the substituted name, not the caller's.
    if (ServiceUtil.isEbService(serviceName)) {
      serviceName = "weaver-ebuilder-runtime-service";
    }
    // The microservice row supplies main_db and is_merge. main_db becomes the final name on every
    // path through this method.
    Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(serviceName);
    String mainDb = (String) map.get("main_db");
    Integer isMerge = (Integer) map.get("is_merge");
    DBInfo dbInfo = new DBInfo();
    dbInfo.setFinalName(mainDb);
    dbInfo.setServiceName(serviceName);
    // Merged (combined) services use their main database as old, merge and final name, and skip
    // the relation and merge-table lookups.
    if (isMerge == 1) {
      dbInfo.setOldName(mainDb);
      dbInfo.setMergeName(mainDb);
      return dbInfo;
    }
    List<ServerRelation> serverRelations = InstallUtil.getServerRelations();
    // Every matching relation with a non-blank first main DB name overwrites oldName, so when
    // several relations match, the last one wins. When none match, oldName keeps DBInfo's default
    // value.
    for (ServerRelation serverRelation : serverRelations) {
      if (!serverRelation.getServerName().equals(serviceName) || ObjectUtils.isEmpty(serverRelation.getMainDBName())) {
        continue;
      }
      String oldDB = (String) serverRelation.getMainDBName().get(0);
      if (StringUtils.isBlank(oldDB)) {
        continue;
      }
      // 特殊处理库名
      if (DBUtil.isBeta() && oldDB.startsWith("ec_")) {
        LogUtil.writeLog("db_util", "", serviceName + "在微服务列表原库名：" + oldDB);
        oldDB = oldDB.substring(oldDB.indexOf("ec_") + 3);
        LogUtil.writeLog("db_util", "", serviceName + "替换后的原库名：" + oldDB);
      }
      dbInfo.setOldName(oldDB);
    }
    // If the service appears in a merge row's include list, that first row's db_name becomes the
    // merge name. Otherwise the merge name equals the old name found above.
    List<Map<String, Object>> maps = MergeModuleManager.getInstance().queryByServiceInlude(serviceName);
    if (ObjectUtils.isEmpty(maps)) {
      dbInfo.setMergeName(dbInfo.getOldName());
    } else {
      Map<String, Object> stringObjectMap = maps.get(0);
      String dbName = (String) stringObjectMap.get("db_name");
      dbInfo.setMergeName(dbName);
    }
    return dbInfo;
  }




  /**
   * Reverse of getMappingDB: maps a physical name back to its logical key. The reverse lookup in
   * the task's mapping file runs first, but the per-task renamed-database record takes precedence
   * when it exists. If nothing is found, dbName is returned unchanged.
   */
  public static String getOldMappingDB(String dbName, String taskId) {
    String oldDB = PropUtil.getKeyByValue(InstallConstant.DB_MAPPING_PATH + taskId, dbName);
    String dbByNewDb = ServerInstallDbInfoManager.getInstance().getDbByNewDb(taskId, dbName);
    if (ObjectUtils.isNotEmpty(dbByNewDb)) {
      return dbByNewDb;
    }
    // When ServiceUtil.isAdd accepts the task, the reverse lookup moves to the last successful
    // task and the earlier file value is discarded. A name equal to that task's final eteams
    // database maps straight back to "eteams".
    if (ServiceUtil.isAdd(taskId)) {
      String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
      String finalEteams = DBUtil.getFinalDB(successTaskId,"eteams");
      if (dbName.equals(finalEteams)) {
        oldDB = "eteams";
      } else {
        oldDB = PropUtil.getKeyByValue(InstallConstant.DB_MAPPING_PATH + successTaskId, dbName);
      }
    }
    if (StringUtils.isBlank(oldDB)) {
      oldDB = dbName;
    }
    return oldDB;
  }

  /**
   * The candidate tasks are all status-4 tasks plus a synthetic entry for the given taskId, added
   * last. So the given task's mapping file is read only after every successful task's file, and
   * the first non-blank value for key dbName wins. Example: if task T1's file maps "eteams" to
   * "eteams_x", the result is "eteams_x". queryByStatus must return a list that accepts add.
   */
  public static String getMappingDB(String dbName, String taskId) {
    String newDbByDb = ServerInstallDbInfoManager.getInstance().getNewDbByDb(taskId, dbName);
    if (ObjectUtils.isNotEmpty(newDbByDb)) {
      return newDbByDb;
    }
    List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
    ServerInstallTask task = new ServerInstallTask();
    task.setTaskId(taskId);
    serverInstallTasks.add(task);
    String dbMappingName = "";
    for(ServerInstallTask serverInstallTask:serverInstallTasks){
      dbMappingName = PropUtil.getProperties(InstallConstant.DB_MAPPING_PATH + serverInstallTask.getTaskId(), dbName);
      if(StringUtils.isNotBlank(dbMappingName)){
        break;
      }
    }
    if (StringUtils.isEmpty(dbMappingName)) {
      dbMappingName = dbName;
    }
    return dbMappingName;
  }

  /**
   * 同步mainDb到微服务列表
   */
  public static void syncMainDB(){
    // Updates the microservice list first, then the detail rows. Each step reads its own source,
    // so one step's failure does not stop the other.
    syncMainDBNew();
    syncDetailMainDb();
  }

  /**
   * 同步mainDb到微服务列表
   */
  public static void syncMainDBNew() {
    try {
      LogUtil.writeLog("syncMainDB","","");
      LogUtil.writeLog("syncMainDB", "", "=========================开始进行mainDb的同步========================");
      //所有已成功的服务器，通过最后一次成功的任务
      List<Map<String, Object>> allSuccess = ServerMachineManager.getInstance().getAllSuccess();
      // Deduplicates by server_name and keeps the first row for each name (the merge function
      // returns m1). Each server is therefore synced once, even when several successful machine
      // rows carry its name. The order of values() is unspecified.
      List<Map<String, Object>> uniqueList = allSuccess.stream()
          .collect(Collectors.toMap(m -> m.get("server_name"), m -> m, (m1, m2) -> m1))
          .values()
          .stream()
          .collect(Collectors.toList());
      // Starts one thread per distinct server, and all updates run at the same time. With no
      // successful servers the size is 0; newFixedThreadPool rejects that with
      // IllegalArgumentException, which the outer catch logs.
      ExecutorService executorService = Executors.newFixedThreadPool(uniqueList.size());
      for (Map<String, Object> success : uniqueList) {
        executorService.submit(() -> {
          updataMainDbByServer(success);
        });
      }
      // 关闭线程池
      executorService.shutdown();
      // 等待所有线程结束
      try {
        // shutdown stops new submissions. awaitTermination is then polled in one-minute slices, so
        // this method returns only after every submitted update has finished. A repeated shutdown
        // call has no further effect.
        while (!executorService.awaitTermination(1, TimeUnit.MINUTES)) {
          // 如果等待一分钟，线程仍然没有结束，那么继续关闭线程池
          executorService.shutdown();
        }
      } catch (Exception e) {
        LogUtil.writeErrorLog("等待线程结束发生异常，原因：", e);
      }
      LogUtil.writeLog("syncMainDB", "", "=========================mainDb的同步结束========================");
    } catch (Exception e) {
      LogUtil.writeErrorLog("syncMainDB", "mainDb同步发生异常，原因：", e);
      LogUtil.writeLog("syncMainDB", "", "=========================mainDb的同步结束========================");
    }
  }

  /**
   * 针对同步微服务详情
   */
  public static void syncDetailMainDb(){
    // A detail row is skipped when its server machine row is missing, its status is not 4, its
    // dataId is blank, or the Nacos-derived name is blank or already equal. Otherwise the row's
    // main_db is updated. An exception stops the remaining rows, and rows already updated stay
    // changed.
    try {
      MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
      List<MicroServerDetail> microServerDetails = detailService.selectAll();
      for(MicroServerDetail microServerDetail:microServerDetails){
        Map<String, Object> byServerId = ServerMachineManager.getInstance().getByServerId(microServerDetail.getServerId());
        if(ObjectUtils.isEmpty(byServerId)){
          continue;
        }
        Integer status = (Integer) byServerId.get("status");
        if(status!=4){
          continue;
        }
        String dataId = microServerDetail.getDataId();
        if(StringUtils.isBlank(dataId)){
          continue;
        }
        String serverName = microServerDetail.getServerName();
        String mainDbByDataId = getConfigMainDbByDataId(dataId);
        String mainDb = microServerDetail.getMainDb();
        LogUtil.writeLog("syncMainDB","",serverName+"通过dataId="+dataId+"获取到maindb="+mainDbByDataId);
        if(StringUtils.isBlank(mainDbByDataId)){
          LogUtil.writeLog("syncMainDB","",serverName+"通过dataId="+dataId+"未获取到maindb，不做同步处理");
          continue;
        }
        if(mainDbByDataId.equals(mainDb)){
          LogUtil.writeLog("syncMainDB","",serverName+"的mainDbByDataId和maindb一致，无需处理");
          continue;
        }
        // 修改数据库值
        microServerDetail.setMainDb(mainDbByDataId);
        detailService.updateDetailByServeId(microServerDetail);
        LogUtil.writeLog("syncMainDB","",serverName+"原maindb="+mainDb+",更新为"+mainDbByDataId);
      }
    } catch (Exception e){
      LogUtil.writeErrorLog("syncMainDB", "syncDetailMainDb发生异常，原因：", e);
    }
  }

  /**
   * Returns true when nothing needs to change and false when no name can be derived; the
   * submitting lambda ignores the result. get(0) expects at least one microservice row for the
   * server name, and the first row's main_db and is_merge decide the path.
   */
  private static boolean updataMainDbByServer(Map<String, Object> success) {
    String serverName = (String) success.get("server_name");
    List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryAllByServerName(serverName);
    Map<String, Object> microMap = mapList.get(0);
    String mainDb = (String) microMap.get("main_db");
    if (StringUtils.isBlank(mainDb)) {
      LogUtil.writeLog("syncMainDB", "", "");
      LogUtil.writeLog("syncMainDB", "", "【" + serverName + "】获取到的mainDb为" + mainDb + ",无需处理");
      return true;
    }
    // 通过url获取库名
    String dbName = getConfigMainDb(serverName);
    if (StringUtils.isEmpty(dbName)) {
      LogUtil.writeLog("syncMainDB", "", "【" + serverName + "】通过配置文件获取到的dbName为空，无法处理");
      return false;
    }

    // The update is skipped only when every row matches the config name. Example: rows "a","a"
    // with config "a" are skipped; rows "a","b" with config "a" go on to updateMainDBByName.
    boolean equals = true;
    for (Map<String, Object> map : mapList) {
      String db = (String) map.get("main_db");
      if (!dbName.equals(db)) {
        equals = false;
      }
    }
    if (equals) {
      LogUtil.writeLog("syncMainDB", "", "【" + serverName + "】通过配置文件获取到的dbName和maindb一致，无需处理");
      return true;
    }
    Integer isMerge = (Integer) microMap.get("is_merge");
    // For a merged service, the parent's own config name is replaced by the name its sub-services
    // agree on. If they disagree, the result is "", and the check below prevents any update.
    if (isMerge == 1) {
      // 组合子服务单独处理
      String taskId = (String) success.get("task_id");
      dbName = getConfigMainDbByMerge(serverName, taskId);
    }
    if (StringUtils.isEmpty(dbName)) {
      LogUtil.writeLog("syncMainDB", "", "【" + serverName + "】最终没有获取到库名，无法处理");
      return false;
    }
    MicroServerManager.getInstance().updateMainDBByName(dbName, serverName);
    LogUtil.writeLog("syncMainDB", "", "");
    LogUtil.writeLog("syncMainDB", "", "【" + serverName + "】 库名修改为：" + dbName + ",原库名为" + mainDb);
    return true;
  }

  /**
   * Collects the Nacos-derived database name of each included sub-service, reading at most five of
   * them. Blank results are ignored, so a single sub-service that resolves is enough. If exactly
   * one distinct name results, it is returned. Zero names or two or more distinct names return ""
   * and log the "inconsistent" details; with zero names the detail log is empty.
   */
  private static String getConfigMainDbByMerge(String serverName, String taskId) {

    try {
      List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryByServiceName(taskId, serverName);
      if (ObjectUtils.isEmpty(mergeModuleList)) {
        LogUtil.writeLog("syncMainDB", "", "没有查到组合服务的信息");
        return "";
      }
      Set<String> dbNames = new HashSet<>();
      // Holds the last non-blank name seen. When the set has exactly one element, that last name
      // is the single distinct name.
      AtomicReference<String> mainDb = new AtomicReference<>("");
      List<String> serviceList = new ArrayList<>();
      Map<String, List<String>> dbMap = new HashMap<>();
      // At most the first 5 entries of the merge list are consulted.
      List<MergeModule> needModuleList = mergeModuleList.subList(0, Math.min(5, mergeModuleList.size()));
      needModuleList.size();
      for (MergeModule mergeModule : needModuleList) {
        String serviceInclude = mergeModule.getServiceInclude();
        Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(serviceInclude);
        String dataId = (String) micro.get("data_id");
        String configMainDb = getConfigMainDbByDataId(dataId);
        LogUtil.writeLog("syncMainDB", "", serviceInclude + "获取到的dbName=" + configMainDb);
        if (StringUtils.isNotBlank(configMainDb)) {
          dbNames.add(configMainDb);
          mainDb.set(configMainDb);
          // Groups sub-service names under each database name, so a disagreement can be logged as
          // name followed by its services.
          List<String> serviceList1 = dbMap.get(configMainDb);
          if (serviceList1 == null) {
            serviceList1 = new ArrayList<>();
          }
          serviceList1.add(serviceInclude);
          dbMap.put(configMainDb, serviceList1);
        }
      }
      if (dbNames.size() == 1) {
        LogUtil.writeLog("syncMainDB", "", "");
        LogUtil.writeLog("syncMainDB", "", "所有子服务的配置数据库名一致");
        return mainDb.get();
      } else {
        LogUtil.writeLog("syncMainDB", "", "子服务的配置数据库名不一致，详情如下：");
        dbMap.forEach((k, v) -> {
          LogUtil.writeLog("syncMainDB", "", "");
          LogUtil.writeLog("syncMainDB", "", "数据库名：" + k);
          LogUtil.writeLog("syncMainDB", "", "包含的服务：" + String.join(",", v));
        });
      }
    } catch (Exception e) {
      LogUtil.writeErrorLog("获取子服务的数据库名称异常，原因：",e);
    }
    return "";
  }

  /**
   * 根据服务名获取数据库名称
   * @param serverName
   * @return
   */
  public static String getConfigMainDb(String serverName){
    // A blank dbType falls back to the installed database type only for the IM service name
    // compared here. Other services keep the blank value, and getDBNameByUrl then goes to its
    // user-name branch.
    String dbType = NacosUtil.getSingleConfigByServerName(serverName, "spring.datasource.dbType");
    if(StringUtils.isBlank(dbType) && "weaver-im".equals(serverName)){
      dbType = getDBType();
    }
    String jdbcUrl = NacosUtil.getSingleConfigByServerName(serverName, "spring.datasource.url");
    // 如果jdbcUrl中是动态变量则需要做特殊处理
    if(StringUtils.isNotBlank(jdbcUrl)&&jdbcUrl.startsWith("${")){
      String urlKey = jdbcUrl.replace("${", "").replace("}","");
     jdbcUrl = NacosUtil.getSingleConfigByServerName(serverName, urlKey);
    }
    String username = NacosUtil.getSingleConfigByServerName(serverName, "spring.datasource.username");
    if(StringUtils.isNotBlank(username)&&username.startsWith("${")){
      String usernameKey = username.replace("${", "").replace("}","");
      username = NacosUtil.getSingleConfigByServerName(serverName, usernameKey);
    }
    // Depending on dbType, the name comes from parsing the JDBC URL or is simply the username (see
    // getDBNameByUrl).
    String dbName = getDBNameByUrl(dbType, username, jdbcUrl);
    String msg = "【"+serverName+"】"+" dbType="+dbType+",jdbcUrl="+jdbcUrl+",username="+username+",dbName="+dbName;
    LogUtil.writeLog("syncMainDB","",""); // 空行
    LogUtil.writeLog("syncMainDB","",msg);
    return dbName;
  }

  /**
   * 根据dataId获取数据库名称
   * @param dataId
   * @return
   */
  public static String getConfigMainDbByDataId(String dataId) {
    // Unlike getConfigMainDb, a blank dbType ends the lookup here with "". Callers such as
    // syncDetailMainDb treat "" as "do not sync".
    String dbType = NacosUtil.getSingleConfigByDataId(dataId, "spring.datasource.dbType");
    if(StringUtils.isBlank(dbType)){
      LogUtil.writeLog("syncMainDB","","dataId="+dataId+",未获取到dbTyep");
      return "";
    }
    String jdbcUrl = NacosUtil.getSingleConfigByDataId(dataId, "spring.datasource.url");
    // 如果jdbcUrl中是动态变量则需要做特殊处理
    if(StringUtils.isNotBlank(jdbcUrl)&&jdbcUrl.startsWith("${")){
      String urlKey = jdbcUrl.replace("${", "").replace("}","");
      jdbcUrl = NacosUtil.getSingleConfigByDataId(dataId, urlKey);
    }
    String username = NacosUtil.getSingleConfigByDataId(dataId, "spring.datasource.username");
    if(StringUtils.isNotBlank(username)&&username.startsWith("${")){
      String usernameKey = username.replace("${", "").replace("}","");
      username = NacosUtil.getSingleConfigByDataId(dataId, usernameKey);
    }
    String dbName = getDBNameByUrl(dbType, username, jdbcUrl);
    String msg = "【"+dataId+"】"+" dbType="+dbType+",jdbcUrl="+jdbcUrl+",username="+username+",dbName="+dbName;
    LogUtil.writeLog("syncMainDB","",""); // 空行
    LogUtil.writeLog("syncMainDB","",msg);
    return dbName;
  }

  /**
   * 获取正式库类型
   *
   * @return
   */
  public static String getDBType() {
    // Uses the last successful task. When there is none, that blank id is still passed on, and the
    // overload returns whatever getDBInfo yields for it.
    String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
    return getDBType(taskId);
  }

  /**
   * 获取正式库类型
   *
   * @return
   */
  public static String getDBType(String taskId) {
    // Only the first row's db_type is read; all rows of a task are taken to share one database
    // type. Returns "" for no rows, and null if the column is null.
    List<Map<String, Object>> dbInfo = MicroServerManager.getInstance().getDBInfo(taskId);
    if (dbInfo == null || dbInfo.size() == 0) {
      return "";
    }
    Map<String, Object> stringObjectMap = dbInfo.get(0);
    String dbType = (String) stringObjectMap.get("db_type");
    return dbType;
  }

  /**
   * 通过任务id查询服务使用的数据库
   *
   * @param serviceName
   * @return
   */
  public static ConnectionDb getConnByName(String serviceName) {
    // Resolves the connection under the last successful task. The two-argument overload calls a
    // different manager method (getConnByNameDel) with the caller's task.
    String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
    return ServerMachineManager.getInstance().getConnByName(taskId, serviceName);

  }

  public static ConnectionDb getConnByName(String serviceName, String taskId) {
    return ServerMachineManager.getInstance().getConnByNameDel(taskId, serviceName);
  }

  /**
   * 根据数据库连接地址，截取数据库名称
   *
   * @param dbType
   * @param url
   * @return
   */
  public static String getDBNameByUrl(String dbType, String userName, String url) {
    String dbName = "";
    String useDbtype = DBTypeEnum.typeOf(dbType).dbtype();
    if (DBTypeEnum.MYSQL.dbName().equalsIgnoreCase(dbType) || DBTypeEnum.OB.dbName().equalsIgnoreCase(dbType ) || DBTypeEnum.MYSQL.dbtype().equals(useDbtype)) {
      Map<String, Object> jdbcHost = getJdbcHost(url);
      if (ObjectUtils.isNotEmpty(jdbcHost)) {
        dbName = (String) jdbcHost.get("dbName");
      }
    } else if (DBTypeEnum.SQLSERVER.dbName().equalsIgnoreCase(dbType)){
      // 13 is the length of "DatabaseName=", so the remainder starts at the value. The match is
      // case-sensitive, and the name runs up to the next ';' or to the end of the string.
      int i = url.indexOf("DatabaseName=");
      url = url.substring(i + 13);
      if (url.contains(";")) {
        dbName = url.substring(0, url.indexOf(";"));
      } else {
        dbName = url;
      }
    } else {
      dbName = userName;
    }
    return dbName;
  }

  public static Map<String, Object> getJdbcHost(String url) {
    String regex = "jdbc:(?<db>\\w+):.*((//)|@)(?<host>.+):(?<port>\\d+)/(?<dbname>[a-zA-Z0-9_-]+)?.*";
    Pattern p = Pattern.compile(regex);
    Matcher m = p.matcher(url);
    Map<String, Object> map = new HashMap<>();
    if (m.find()) {
      map.put("host", m.group("host"));
      map.put("port", m.group("port"));
      map.put("dbName", m.group("dbname"));
    }
    return map;
  }


  public static void splitDB(String taskId, int split) {
    // The split flag is stored as its decimal string. isSplitDB treats only "1" as true, so 0, any
    // other value or a missing key reads as false.
    PropUtil.putSafeProperties(configPath,taskId+".splitdb",String.valueOf(split));
  }
  
  public static boolean isSplitDB(String taskId) {
    String split = PropUtil.getProperties(configPath, taskId + ".splitdb");
    return "1".equals(split);
  }

  /**
   * 根据db_name查询dbId
   *
   * @param dbName
   * @return
   */
  public static String getDBIdByDBName(String dbName) {
    // Server-machine rows for the name come first, and the first row's db_id is returned when it
    // is non-empty. With no rows, the first detail row using that database supplies a server id,
    // and the result of getDBNameByServerId for it is returned. Returns null when neither source
    // has data or the db_id is empty.
    List<Map<String, Object>> dbIdByName = ServerMachineManager.getInstance().getDBIdByName(dbName);
    if (ObjectUtils.isEmpty(dbIdByName)) {
      MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
      List<MicroServerDetail> microServerDetails = detailService.selectByDb(dbName);
      if (ObjectUtils.isEmpty(microServerDetails)) {
        return null;
      }
      MicroServerDetail detail = microServerDetails.get(0);
      return getDBNameByServerId(detail.getServerId());
    }
    String dbId = (String) dbIdByName.get(0).get("db_id");
    if (StringUtils.isNotEmpty(dbId)) {
      LogUtil.writeLog("db_util", "", "dbName=" + dbName + "," + "没有获取到dbId=" + dbId);
      return dbId;
    }
    LogUtil.writeLog("db_util", "", "dbName=" + dbName + "," + "没有获取到dbId");
    return null;
  }

  /**
   * 替换mysql赋权脚本库名
   */
  public static boolean getGrantSqlFile(String source, String target) {
    // Rewrites a MySQL grant script line by line. "eteams." prefixes become the final eteams
    // database. "to"/"from" followed by one or more spaces and the i18n or _my short names become
    // the final ec_i18n and ec_weaver_my names. The patterns are case-sensitive and also hit
    // prefixes: "to i18n_x" becomes "to <final i18n>_x".
    List<String> lineContend = FileUtil.getLineContend(new File(source), "utf-8");
    String eteams = getFinalDB("eteams");
    String my = getFinalDB("ec_weaver_my");
    String i18n = getFinalDB("ec_i18n");
    List<String> sqlList = new ArrayList<>();
    for (String s : lineContend) {
      String replace = s.replace("eteams.", eteams + ".");
      replace = replace.replaceAll("to\\s{1,}i18n", "to " + i18n).replaceAll("to\\s{1,}weaver_my", "to " + my).replaceAll("from\\s{1,}i18n", "from " + i18n).replaceAll("from\\s{1,}weaver_my", "from " + my);
      sqlList.add(replace);
    }
    // A blank target writes next to the source with ".new" appended. The result is true only if
    // the file exists after writing, and false on an IOException.
    if (StringUtils.isBlank(target)) {
      target = source + ".new";
    }
    try {
      FileUtil.writeToFile(target, sqlList);
    } catch (IOException e) {
      LogUtil.writeErrorLog("生成特殊权限文件失败,原因：", e);
      return false;
    }
    File file = new File(target);
    return file.exists();
  }

  /**
   * 替换mysql赋权脚本库名
   */
  public static boolean getGrantSqlFile(String source, String target, String taskId) {
    // Same rewrite as the two-argument version, but the _my and i18n names are resolved against
    // taskId. eteams is still resolved without a task id, through the merge scan and the last
    // successful task.
    List<String> lineContend = FileUtil.getLineContend(new File(source), "utf-8");
    String eteams = getFinalDB("eteams");
    String my = getFinalDB(taskId,"ec_weaver_my");
    String i18n = getFinalDB(taskId, "ec_i18n");
    List<String> sqlList = new ArrayList<>();
    for (String s : lineContend) {
      String replace = s.replace("eteams.", eteams + ".");
      replace = replace.replaceAll("to\\s{1,}i18n", "to " + i18n).replaceAll("to\\s{1,}weaver_my", "to " + my).replaceAll("from\\s{1,}i18n", "from " + i18n).replaceAll("from\\s{1,}weaver_my", "from " + my);
      sqlList.add(replace);
    }
    if (StringUtils.isBlank(target)) {
      target = source + ".new";
    }
    try {
      FileUtil.writeToFile(target, sqlList);
    } catch (IOException e) {
      LogUtil.writeErrorLog("生成特殊权限文件失败,原因：", e);
      return false;
    }
    File file = new File(target);
    return file.exists();
  }

  public static boolean isAutoMysql(){
    String autoMysql = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "useAutoMysql");
    // Only the exact value "1" enables this; a missing key or any other value means false.
    if(StringUtils.isNotBlank(autoMysql) && "1".equals(autoMysql)){
      return true;
    }
    return false;
  }
  public static boolean isBeta(){
    // Reads fusion.env from the web application's config directory; only "1" counts. getDBInfo
    // uses this to strip the "ec_" prefix from old names.
    String properties = PropUtil.getProperties(RuntimeUtil.getWebAppRootPath()+"/config/fusion-server.properties", "fusion.env");
    return "1".equals(properties);
  }
  
  // 获取当前记录中，所有数据库的数据库名与ID的映射关系map
  public static Map<String, Object> getAllDBMap(){
    // Maps main_db to db_id across all status-4 tasks in query order. A later task overwrites an
    // earlier one for the same database name, and rows missing either value are skipped.
    List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
    Map<String, Object> dbMap = new HashMap<>();
    for (ServerInstallTask serverInstallTask: serverInstallTasks) {
      List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryAllDBNames(serverInstallTask.getTaskId());
      if(ObjectUtils.isEmpty(mapList)) continue;
      for(Map<String, Object> map:mapList){
        String mainDb = (String) map.get("main_db");
        String dbId = (String) map.get("db_id");
        if(StringUtils.isNotBlank(mainDb) && StringUtils.isNotBlank(dbId)){
          dbMap.put(mainDb, dbId);
        }
      }
    }
    return dbMap;
  }

  public static List<String> getDBInclude(String taskId, String dbName){
    // Lists the old (pre-merge) names of the services that use dbName in the task, through
    // getDBInfo. Merged service rows are skipped. Duplicates are kept, and an empty list means no
    // rows or no old names.
    List<String> dbInlude = new ArrayList<>();
    List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByDB(taskId,dbName);
    if(ObjectUtils.isEmpty(mapList)){
      return dbInlude;
    }
    for(Map<String, Object> map:mapList){
      String serverName = (String) map.get("server_name");
      // 判断是否是合并服务
      Integer isMerge = (Integer) map.get("is_merge");
      if(isMerge == 1){
        continue;
      }
      DBInfo dbInfo = DBUtil.getDBInfo(serverName);
      if(StringUtils.isNotBlank(dbInfo.getOldName())){
        dbInlude.add(dbInfo.getOldName());
      }
    }
    return dbInlude;
  }

  /**
   * The detail table wins whenever a row exists, and its main db is returned as is, even when
   * null. Otherwise the path goes server machine row → (task_id, server_name) → microservice
   * main_db. Returns "" when either lookup is empty.
   */
  public static String getDBNameByServerId(String serverId){
    MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
    MicroServerDetail detail = detailService.selectByServerId(serverId);
    if(detail!=null){
      return detail.getMainDb();
    }
    Map<String, Object> byServerId = ServerMachineManager.getInstance().getByServerId(serverId);
    if(ObjectUtils.isEmpty(byServerId)){
      LogUtil.writeLog("db_util","","没有查到该serverId相关的服务信息，serverId="+serverId);
      return "";
    }
    String serverName = (String) byServerId.get("server_name");
    String taskId = (String) byServerId.get("task_id");
    Map<String, Object> microBySid = MicroServerManager.getInstance().queryByTidAndSName(taskId, serverName);
    if(ObjectUtils.isEmpty(microBySid)){
      LogUtil.writeLog("db_util","","没有查到该serverId相关的micro服务信息，serverId="+serverId+",serverName="+serverName+",taskId="+taskId);
      return "";
    }
    return (String) microBySid.get("main_db");
  }

  public static String getDBIdByServerId(String serverId){
    Map<String, Object> byServerId = ServerMachineManager.getInstance().getByServerId(serverId);
    if(ObjectUtils.isEmpty(byServerId)){
      LogUtil.writeLog("db_util","","没有查到该serverId相关的服务信息，serverId="+serverId);
      return "";
    }
    // Returns "" when the server id is unknown, and the stored db_id (possibly null) otherwise.
    return (String) byServerId.get("db_id");
  }

  /**
   * 获取任务中所有使用到的备份库名（正式库名）
  */

  public static List<String> getAllDB(String taskId) {
    // An empty dbId selects every server machine of the task.
    return getAllDB(taskId, "");
  }

  public static List<String> getAllDB(String taskId, String dbId){
    // With a dbId, only the servers bound to that connection are read. The set removes duplicate
    // names, so the list order follows HashSet iteration and is unspecified. Servers whose name
    // cannot be resolved are logged and left out.
    List<Map<String, Object>> serverMachineList = new ArrayList<>();
    // 查询该任务下所有服务器id
    if (StringUtils.isNotBlank(dbId)) {
      serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId, dbId);
    } else {
      serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId);
    }
    Set<String> dbSet = new HashSet<>();
    List<String> dbList = new ArrayList<>();
    for(Map<String, Object> map:serverMachineList){
      String id = (String) map.get("id");
      String serverName = (String) map.get("server_name");
      String dbNameByServerId = getDBNameByServerId(id);
      if(StringUtils.isBlank(dbNameByServerId)){
        LogUtil.writeLog("db_util","","serverId="+id+",serverName="+serverName+"，没有获取到dbName");
        continue;
      }
      dbSet.add(dbNameByServerId);
    }
    dbList.addAll(dbSet);
    LogUtil.writeLog("db_util","","本次任务taskId="+taskId+",涉及到的数据库为"+String.join(",",dbList));
    return dbList;
  }

  /**
   * Takes the union of the databases of all successful tasks. It then removes the final eteams
   * database and the main dbs of detail rows whose group name is not "0", and drops duplicates at
   * the end.
   */
  public static List<String> getExsitDB(){
    // 终态的所有成功任务
    List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
    List<String> exsitDbList = new ArrayList<>();
    for(ServerInstallTask serverInstallTask:serverInstallTasks){
      List<String> allDB = getAllDB(serverInstallTask.getTaskId());
      if(ObjectUtils.isNotEmpty(allDB)){
        exsitDbList.addAll(allDB);
      }
    }
    String finalDB = DBUtil.getFinalDB("eteams");
    exsitDbList.remove(finalDB);
    MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
    List<MicroServerDetail> microServerDetails = detailService.selectAll();
    List<String> ebDbs = new ArrayList<>();
    for (MicroServerDetail microServerDetail : microServerDetails) {
      if (microServerDetail.getGroupName().equals("0")) {
        continue;
      }
      ebDbs.add(microServerDetail.getMainDb());
    }
    if(ObjectUtils.isNotEmpty(ebDbs)){
      exsitDbList.removeAll(ebDbs);
    }
    List<String> collect = exsitDbList.stream().distinct().collect(Collectors.toList());
    return collect;
  }

  /**
   * Static synchronized, so concurrent calls run one after another on the class lock. Returns
   * false when there are no status-4 tasks or when any exception occurs; databases already
   * finished keep their step flags. The elapsed time is logged only on success.
   */
  public static synchronized boolean syncSqlFile() {
    LogUtil.writeLog("syncUpSqlFile","","开始同步sqlFile.....");
    long start = System.currentTimeMillis();
    List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
    if(ObjectUtils.isEmpty(serverInstallTasks)){
      LogUtil.writeLog("syncUpSqlFile","","没有查到安装成功的任务");
      return false;
    }
    try {
      String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
      for (ServerInstallTask serverInstallTask:serverInstallTasks){
        // 判断如果更新时间在2023-07-01以前的不做处理
        Date updateTime = serverInstallTask.getUpdateTime();
        // The cutoff is parsed again on each iteration. compareTo > 0 means the task's update time
        // is before the cutoff, so that task is skipped. A null update time throws and ends the
        // whole run with false.
        Date date = DateUtils.parseDate("2023-07-01 00:00:00", new String[]{"yyyy-MM-dd HH:ss:mm"});
        int i = date.compareTo(updateTime);
        if(i>0){
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String dateString = sdf.format(updateTime);
          LogUtil.writeLog("syncUpSqlFile","","taskId="+serverInstallTask.getTaskId()+"的更新日期为"+dateString+",不需要同步sqlfile");
          continue;
        }
        // Of the NORMAL-type tasks, only the last successful one is synced; tasks of any other
        // install type are synced whatever their id.
        if(DeployEnum.NORMAL.getType().equals(serverInstallTask.getInstallType()) && !serverInstallTask.getTaskId().equals(successTaskId)){
          LogUtil.writeLog("syncUpSqlFile","","taskId="+serverInstallTask.getTaskId()+"的安装类型为"+serverInstallTask.getInstallType()+",最后一次成功的normal任务的taskId="+successTaskId+",两者不一致，无需同步此次任务");
          continue;
        }
        LogUtil.writeLog("syncUpSqlFile","","开始同步taskId="+serverInstallTask.getTaskId()+"的执行过的sqlfile");
        // Lists each database that has SQL-file log rows with flag 1 for this task; each database
        // is then copied separately.
        List<Map<String, Object>> maps = SqlFileLogInfoManager.getInstance().queryAllDB(serverInstallTask.getTaskId(), 1);
        if(maps==null || maps.size()==0){
          LogUtil.writeLog("syncUpSqlFile","","taskId="+serverInstallTask.getTaskId()+"没有查到涉及的数据库");
          continue;
        }
        for(Map<String, Object> map:maps){
          String dbName = (String) map.get("db_name");
          saveUpSqlFileLog(serverInstallTask.getTaskId(),dbName);
        }
      }
    } catch (Exception e){
      LogUtil.writeErrorLog("syncUpSqlFile","同步执行过的sql异常，原因：",e);
      return false;
    }
    LogUtil.writeLog("syncUpSqlFile","","同步sqlFile完成，耗时：" + (System.currentTimeMillis()-start) + "毫秒");
    return true;
  }

  /**
   * Idempotent per (task, database). If the step file holds "<taskId>.<dbName>"=1 and up-log rows
   * exist for the database, nothing is done. If rows exist but the flag is missing, only files not
   * yet logged for that database are inserted, with one query per file. The flag is written only
   * after the batch save, so a failure before that leaves it unset, and the next run filters
   * again.
   */
  public static void saveUpSqlFileLog(String taskId,String dbName){
    String stepStatus = PropUtil.getProperties(InstallStepConstant.STEP_PATH + taskId, taskId+"."+dbName);
    boolean exsits = SqlFileLogInfoManager.getInstance().checkUpSqlFileIsExsits(dbName);
    if("1".equals(stepStatus) && exsits){
      LogUtil.writeLog("syncUpSqlFile", "", "taskId=" + taskId +",dbName="+dbName+ ",已同步过sql执行数据，跳过");
      return;
    }
    List<SqlFilelog> sqlFilelogs = SqlFileLogInfoManager.getInstance().queryFileByDBName(taskId, dbName);
    if(exsits){
      sqlFilelogs = sqlFilelogs.stream().filter(s -> {
        List<Map<String, Object>> mapList = SqlFileLogInfoManager.getInstance().queryUpSqlFileLog(dbName, s.getSqlFileName());
        if(mapList == null || mapList.size() == 0){
          return true;
        }
        return false;
      }).collect(Collectors.toList());
    }
    SqlFileLogInfoManager.getInstance().saveUpSqlFileLogBatch(dbName,sqlFilelogs);
    LogUtil.writeLog("syncUpSqlFile","","taskId="+taskId+",dbName="+dbName+",同步sql执行数据成功");
    PropUtil.putSafeProperties(InstallStepConstant.STEP_PATH + taskId, taskId+"."+dbName, "1");
  }

  public static List<String> emptyDataDB(){
    // Five built-in logical names, plus any comma-separated extras from emptyDataDB in the DB
    // config, each mapped through getFinalDB. Extras are not trimmed, so "a, b" looks up " b".
    // Duplicates stay in the list.
    String emptyDb = "ec_component_upgrade,ec_frontmonitor,ec_relevance,ec_fna_voucher,ec_secondev";
    String otherEmptyDataDB = PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, "emptyDataDB");
    if(StringUtils.isNotBlank(otherEmptyDataDB)){
      emptyDb = emptyDb +"," + otherEmptyDataDB;
    }
    List<String> dbList = new ArrayList<>();
    String[] split = emptyDb.split(",");
    for(String s:split){
      dbList.add(DBUtil.getFinalDB(s));
    }
    return dbList;
  }

  public static String getPassWordByDB(String dbName,String taskId){
    // For tasks that ServiceUtil.isAdd accepts, users and passwords come from the last successful
    // task. The user is always resolved with MySQL rules, so logical users such as "ecology" apply
    // whatever the real database type is.
    if (ServiceUtil.isAdd(taskId)){
      taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
    }
    String userName = DBUtil.getUserName(dbName, taskId, DBTypeEnum.MYSQL.orgindbType());
    return getPassWordByUser(userName, taskId);
  }

  /**
   * Precedence: install config "db.password.<user>" for the task, then the per-task db-info
   * record, then the DB config file keyed by user name. If all are blank, a 24-character password
   * is generated and written to the DB config file. Repeated calls therefore return the same
   * value.
   */
  public static String getPassWordByUser(String userName,String taskId){
    // 先从配置中取
    String valueByKey = ServerInstallConfigManager.getInstance().getValueByKey("db.password." + userName, taskId);
    if(StringUtils.isNotBlank(valueByKey)){
      return valueByKey;
    }
    // 从映射中取
    String passwordByUser = ServerInstallDbInfoManager.getInstance().getPasswordByUser(taskId, userName);
    if(StringUtils.isNotBlank(passwordByUser)){
      return passwordByUser;
    }
    String properties = PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, userName);
    // For the nacos user, a stored value is kept only if it is exactly 24 characters long.
    // Otherwise the stored "ecology" password is returned. If that is blank too, properties is now
    // blank, so a new password is generated and stored under "nacos", and the shorter or longer
    // nacos value is dropped.
    if("nacos".equals(userName)){
      // 判断是否是24位
      if(StringUtils.isNotBlank(properties) && properties.length()==24){
        return properties;
      }
      properties = PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, "ecology");
      if(StringUtils.isNotBlank(properties)){
        return properties;
      }
    }
    if(StringUtils.isBlank(properties)){
      // 生成新密码
      String random = getRundomPwd(24);
      PropUtil.putSafeProperties(InstallConstant.DB_CONFIG_PATH, userName, random);
      properties = random;
    }
    return properties;
  }


  public static String getRundomPwd(int length){
    // Uses letters and digits only.
    return getRundomPwd(length,false);
  }

  /**
   * Draws length characters from the alphabet with SecureRandom. It retries up to 1000 times until
   * the string has at least one digit, one lower- and one upper-case letter, and one of ~%^* when
   * hasSpecial is set. A length outside 8–48 can never match, so the 1000th draw comes back
   * unchecked.
   */
  public static String getRundomPwd(int length,boolean hasSpecial){
    String random = "";
    String s = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    String regex = "";
    if(hasSpecial){
      s = s + "%^*";
      regex = "^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[~%^*])[\\da-zA-Z~%^*]{8,48}$";
    }else {
      regex = "^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])[\\da-zA-Z~]{8,48}$";
    }
    for (int i = 0; i < 1000; i++) {
      // start=end=0 with an explicit char array makes RandomStringUtils pick only from that array;
      // the letters/numbers flags are ignored when chars are given.
      random = RandomStringUtils.random(length, 0, 0, false, false, s.toCharArray(), SECURE_RANDOM);
      if (random.matches(regex)) {
        break;
      }
    }
    return random;
  }

  public static String getUserName(String dbName,String taskId,String dbType){
   // conn=false, so OceanBase tenant suffixes are never appended by this overload.
   return getUserName(dbName,taskId,dbType,false);
  }

  /**
   * The per-task renamed-db user comes first. For MySQL, SQL Server, OB and GoldenDB original
   * types, the final eteams database maps to "eteams", the final db_im to "imapp", the nacos
   * database to the nacos user and anything else to "ecology". getDbMappingUser may then override
   * that. Every other type uses the database name as the user.
   */
  public static String getUserName(String dbName,String taskId,String dbType,boolean conn ){
    String userByDb = ServerInstallDbInfoManager.getInstance().getUserByNewDb(taskId, dbName);
    if (ObjectUtils.isNotEmpty(userByDb)) {
      return userByDb;
    }
    // 替换老库使用老库名
    String userName = null;
    userName = dbName;
    String[] useUserName = {DBTypeEnum.MYSQL.orgindbType(), DBTypeEnum.SQLSERVER.orgindbType(), DBTypeEnum.OB.orgindbType(), DBTypeEnum.GOLDENDB.orgindbType()};
    if (Arrays.asList(useUserName).contains(dbType)) {
      // eteams is resolved through getMappingDB only, with no merge lookup, while db_im goes
      // through getFinalDB, which includes merges.
      String eteams = getMappingDB("eteams", taskId);
      String dbIm = getFinalDB(taskId,"db_im");
      String nacosDb = getNacosDbName(taskId);
      if (eteams.equals(dbName)) {
        userName = "eteams";
      } else if (dbIm.equals(dbName)){
        userName = "imapp";
      } else if(nacosDb.equals(dbName)){
        userName = getNacosUserName(taskId);
      } else {
        userName = "ecology";
      }
      // 如果配置文件中有配置该库名，则使用配置的
      userName = getDbMappingUser(userName, taskId);
    }
    String dbtenant = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "dbtenant");
    // Only when conn is true, a dbtenant is configured and the type is OB or OBORACLE (ignoring
    // case): "ecology" becomes "ecology@<tenant>".
    if(conn && dbtenant!=null && (dbType.equalsIgnoreCase("OB") ||dbType.equalsIgnoreCase("OBORACLE"))){
      userName = userName+"@"+dbtenant;
    }
    return userName;
  }

  /**
   * First an install-config override "db.user.<user>", then the per-task user record for a
   * database named like the user, where imapp is looked up as db_im. Example: with
   * db.user.imapp="im_u" set, userName becomes "im_u", the imapp check no longer matches, and the
   * record is looked up under "im_u".
   */
  public static String getDbMappingUser(String userName,String taskId){
    String newDbUser = ServerInstallConfigManager.getInstance().getValueByKey("db.user." + userName, taskId);
    if (ObjectUtils.isNotEmpty(newDbUser)) {
      userName = newDbUser;
    }
    // 如果配置文件中有配置该库名，则使用配置的
    String dbName = userName;
    if ("imapp".equals(userName)) {
      // 处理imapp
      dbName = "db_im";
    }
    String userByDb = ServerInstallDbInfoManager.getInstance().getUserByDb(taskId, dbName);
    if(StringUtils.isNotBlank(userByDb)){
      return userByDb;
    }
    return userName;
  }




  /**
   * 执行新途公共库的单体授权命令
   */
  public static JsonResponse runStandAloneRightSql() {
    // Runs against the last successful task. A missing task and any exception both become failed
    // responses; the exception response points to right.log.
    try {
      String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
      if(StringUtils.isEmpty(successTaskId)){
        LogUtil.writeLog("right", "", "没有获取到安装成功的任务");
        return failed("执行授权脚本，没有获取到安装成功的任务");
      }
      return runStandAloneRightSql(successTaskId);
    }catch (Exception e){
      LogUtil.writeErrorLog("right", "执行授权语句发生异常，原因：" , e);
      return failed("执行单体授权语句发生异常,报错详情见日志文件"+InstallConstant.PACKAGE_PATH+"logs"+File.separator+"right"+".log");
    }
  }

  /**
   * Early exits come first. rightSql=0 returns success and skips; a non-standalone task returns
   * success; a passing checkStandAloneRight returns success. A missing placeholder, one without
   * publicdb/, or a missing dbType returns failed. Otherwise the upper-case and then the
   * lower-case grant scripts run on one connection, and the counts are checked again.
   */
  public static JsonResponse runStandAloneRightSql(String taskId) {
    String msg = "";
    String rightSql = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "rightSql");
    if("0".equals(rightSql)){
      msg = "配置了rightSql=0,跳过rightSql执行";
      LogUtil.writeLog("right", "", msg);
      return successed(msg);
    }
    // 判断是否是单体
    if (!NacosService.isStandAlone(taskId)) {
      msg="不是单体环境，无需特殊授权";
      LogUtil.writeLog("right", "", msg);
      return successed(msg);
    }
    // 检查eteams和ecology数据库的用户授权语句
    if(checkStandAloneRight()){
      msg="权限检测通过，无需执行权限脚本";
      LogUtil.writeLog("right", "", msg);
      return successed(msg);
    }
    // 获取weaver.properties,公共数据库配置
    String publicDb = NacosUtil.getSingleConfigByDataId("weaver.properties","database.placeholder");
    if(StringUtils.isBlank(publicDb)){
      msg ="没有获取到公共数据库名称";
      LogUtil.writeLog("right", "", msg);
      return failed(msg);
    }
    if(!publicDb.contains("publicdb/")){
      msg="公共数据库的值中不包含publicdb/,值为"+publicDb;
      LogUtil.writeLog("right", "", msg);
      return failed(msg);
    }
    // Only the first comma-separated entry is used, and removing "publicdb/" leaves the owner
    // name. Example: "publicdb/ETEAMS,publicdb/X" gives "ETEAMS".
    String[] split = publicDb.split(",");
    String eteamsPublicDb = split[0];
    String eteamsName = split[0].replace("publicdb/","");
    String ecology = getFinalDB(taskId,"ecology");
    // 库类型
    String dbType = NacosUtil.getSingleConfigByDataId("weaver.properties","spring.datasource.dbType");
    if(StringUtils.isNotBlank(dbType)){
      dbType = dbType.toUpperCase();
    }else {
      msg ="weaver.properties中未获取到数据库类型";
      LogUtil.writeLog("right", "", msg);
      return failed(msg);
    }
    // 执行脚本
    MyScriptRunner runner = null;
    // try-with-resources closes the shared connection when the block ends, on both the success and
    // the failure paths.
    try (Connection eteamsConn = DBUtil.getEteamsConn()){
      if(eteamsConn==null){
        msg = "没有获取到公共数据库链接失败";
        LogUtil.writeLog("right", "", msg);
        return failed(msg);
      }
      runner = new MyScriptRunner(eteamsConn);
      runner.setSendFullScript(false);
      runner.setSendFullScript(true);
      LogUtil.writeLog("right","","开始执行大写的授权语句：");
      // 执行大写语句
      String upperRightSqlPath = getStandAloneRightSql(eteamsName,dbType,ecology,true);
      // Each script gets its own error log next to it, named "<script path>.log".
      runner.setErrorLogPath(upperRightSqlPath+".log");
      //整个SQL执行完毕
      Reader reader2 = new FileReader(upperRightSqlPath);
      runner.runScript(reader2);
      LogUtil.writeLog("right","",upperRightSqlPath+"执行结束");
      // 执行小写语句
      LogUtil.writeLog("right","","开始执行小写的授权语句：");
      String lowerRightSqlPath = getStandAloneRightSql(eteamsName,dbType,ecology,false);
      runner.setErrorLogPath(lowerRightSqlPath+".log");
      //整个SQL执行完毕
      Reader reader4 = new FileReader(lowerRightSqlPath);
      runner.runScript(reader4);
      LogUtil.writeLog("right","",lowerRightSqlPath+"执行结束");
      // 检测授权情况
      LogUtil.writeLog("right","","开始检测授权情况");
      // The response depends on this recount, not on the script runs, unless runScript throws, in
      // which case the catch returns failed.
      boolean checkReuslt = DBUtil.checkStandAloneRight(eteamsConn,ecology,dbType);
      LogUtil.writeLog("right","","检测授权结果："+checkReuslt);
      if(!checkReuslt){
        return failed("授权语句执行后，检测不通过，详情见"+InstallConstant.PACKAGE_PATH+"logs" +File.separator+"right"+".log");
      }
      return successed("授权语句执行成功，且检测通过");

    } catch (Exception e) {
      LogUtil.writeErrorLog("right", "执行权限语句异常，原因：", e);
      return failed("执行授权语句发生异常,报错详情见"+InstallConstant.PACKAGE_PATH+"logs" +File.separator+"right"+".log");
    } finally {
      if(runner != null){
        runner.closeConnection();
      }
    }

  }

  /**
   * Reads the commondb.* datasource keys from the shared properties data id. Returns null when any
   * of the four is blank, and the caller owns closing the returned connection.
   */
  public static Connection getEteamsConn() {
    String driver = NacosUtil.getSingleConfigByDataId("weaver.properties","commondb.spring.datasource.driver-class-name");
    String url = NacosUtil.getSingleConfigByDataId("weaver.properties","commondb.spring.datasource.url");
    String username = NacosUtil.getSingleConfigByDataId("weaver.properties","commondb.spring.datasource.username");
    String password = NacosUtil.getSingleConfigByDataId("weaver.properties","commondb.spring.datasource.password");
    if(StringUtils.isAnyBlank(driver,url,username,password)){
      // A non-blank password is logged only as asterisks; a blank one is logged as is.
      LogUtil.writeLog("right","","获取到公共数据库的信息有问题，driver="+driver+",url="+url+",username="+username+",password="+(StringUtils.isBlank(password) ? password : "******"));
      return null;
    }
    Connection eteamsConn = JdbcUtil.getConnection(driver, username, password, url);
    return eteamsConn;
  }

  public static Connection getConnByDataId(String dataId) {
    // Same as getEteamsConn, but reads the spring.datasource.* keys of the given data id.
    String driver = NacosUtil.getSingleConfigByDataId(dataId,"spring.datasource.driver-class-name");
    String url = NacosUtil.getSingleConfigByDataId(dataId,"spring.datasource.url");
    String username = NacosUtil.getSingleConfigByDataId(dataId,"spring.datasource.username");
    String password = NacosUtil.getSingleConfigByDataId(dataId,"spring.datasource.password");
    if(StringUtils.isAnyBlank(driver,url,username,password)){
      LogUtil.writeLog("conn","","获取到数据库的信息有问题，driver="+driver+",url="+url+",username="+username+",password="+(StringUtils.isBlank(password) ? password : "******"));
      return null;
    }
    Connection connection = JdbcUtil.getConnection(driver, username, password, url);
    return connection;
  }
  public static Connection getConnByDataId(String dataId,String taskId) {
    String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
    // For the current successful task, live Nacos config is read. For any other task, the rendered
    // target files under that task's Nacos directory are used instead.
    if(StringUtils.isNotBlank(successTaskId) && successTaskId.equals(taskId)){
      return getConnByDataId(dataId);
    }
    String dataIdPath = InstallConstant.NACOS_FILE_PATH+taskId+ File.separator + "target" + File.separator + dataId;
    String driver = PropUtil.getProperties(dataIdPath,"spring.datasource.driver-class-name");
    String url = PropUtil.getProperties(dataIdPath,"spring.datasource.url");
    String username = PropUtil.getProperties(dataIdPath,"spring.datasource.username");
    String password = PropUtil.getProperties(dataIdPath,"spring.datasource.password");
    // Only the driver value is tested for an environment placeholder. When it is one, all four
    // values are resolved from weaver-env.properties in the same directory, each through
    // NacosUtil.getEnvKey.
    if(NacosUtil.isEnvValue(driver)){
      String envPropPath = InstallConstant.NACOS_FILE_PATH+taskId+ File.separator + "target" + File.separator + "weaver-env.properties";
      driver = PropUtil.getProperties(envPropPath,NacosUtil.getEnvKey(driver));
      url = PropUtil.getProperties(envPropPath,NacosUtil.getEnvKey(url));
      username = PropUtil.getProperties(envPropPath,NacosUtil.getEnvKey(username));
      password = PropUtil.getProperties(envPropPath,NacosUtil.getEnvKey(password));
    }
    if(StringUtils.isAnyBlank(driver,url,username,password)){
      LogUtil.writeLog("conn","","获取到数据库的信息有问题，driver="+driver+",url="+url+",username="+username+",password="+(StringUtils.isBlank(password) ? password : "******"));
      return null;
    }
    Connection connection = JdbcUtil.getConnection(driver, username, password, url);
    return connection;

  }

  // 返回true表示没有问题不需要执行语句
  public static boolean checkStandAloneRight(){
    // 获取weaver.properties,公共数据库配置
    // 库类型
    String dbType = NacosUtil.getSingleConfigByDataId("weaver.properties","spring.datasource.dbType");
    String msg ="";
    String useDbType = DBTypeEnum.typeOf(dbType).dbtype();
    if(!DBTypeEnum.ORACLE.dbtype().equals(useDbType)){
      msg = "dbType="+dbType+"，useDbType="+useDbType+",无需特殊授权";
      LogUtil.writeLog("right","",msg);
      return true;
    }
    String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
    String ecology = getFinalDB(successTaskId,"ecology");
    try (Connection eteamsConn = DBUtil.getEteamsConn()){
      if(eteamsConn==null){
        msg = "【checkStandAloneRight】 获取公共数据库连接失败";
        LogUtil.writeLog("right", "", msg);
        return false;
      }
      boolean checkStandAloneRight = checkStandAloneRight(eteamsConn, ecology, dbType);
      return checkStandAloneRight;
    }catch (Exception e){
      msg = "【checkStandAloneRight】 检测公共数据库权限发生异常";
      LogUtil.writeErrorLog("right",msg+"，原因：" , e);
      return false;
    }
  }

  /**
   * Counts the tables owned by the connected user, and the distinct tables granted to dbName in
   * lower or upper case, leaving out views and "BIN$%" names where the SQL does. Passes only when
   * both counts are equal as strings. Example: 120 owned and 118 granted gives false, which
   * triggers the grant scripts.
   */
  public static boolean checkStandAloneRight(Connection connection,String dbName,String dbType){
    String eteamsCountSql = "";
    String otherCountSql = "";
    // The PG queries are chosen by original type or by typeOf mapping, and YAS by name ignoring
    // case. Every other type uses Oracle dictionary views.
    if (DBTypeEnum.PG.orgindbType().equals(dbType) || DBTypeEnum.PG.dbtype().equals(DBTypeEnum.typeOf(dbType).dbtype())) {
      //eteams中的表数量
      eteamsCountSql = "select count(*) eteamsCount from pg_tables where schemaname = current_user";
      otherCountSql = "select count(distinct table_name) as otherCount "
          + "FROM information_schema.role_table_grants a "
          + "left join pg_views b on a.grantor = b.schemaname and a.table_name = b.viewname "
          + "where a.grantor=current_user and (a.grantee = ? or a.grantee = ?) and b.viewname is null;";
    }else if(DBTypeEnum.YAS.orgindbType().equalsIgnoreCase(dbType)){
      eteamsCountSql = "select count(table_name) eteamsCount from user_tables";
      otherCountSql = "select count(distinct table_name ) otherCount  from all_tab_privs " +
          "where  (grantee= ? or grantee= ?) and table_name not like 'BIN$%'";
    }else {
      // oracle 中视图的查询权限也可能授予了 ecology，属于正常情况，统计授权数量时排除视图
      //eteams中的表数量
      eteamsCountSql ="select count(table_name) eteamsCount from user_tables";
      //oracle这边用到的是排除视图来做的。
      otherCountSql = "select count(distinct a.table_name ) otherCount from user_tab_privs a left join user_views b on a.table_name=b.view_name " +
          "where (a.grantee=? or a.grantee=?) " +
          "and a.table_name not like 'BIN$%' and b.view_name is null";
    }
    //eteams中的表数量
    String eteamsCount = "";
    String otherCount = "";
    try {
      ResultSet resultSet = JdbcUtil.executeQuery(connection, eteamsCountSql);
      if (resultSet == null) {
        LogUtil.writeLog("right", "",
            "sql=" + eteamsCountSql + ",执行结果为null,url=" + connection.getMetaData().getURL() + ",username="
                + connection.getMetaData().getUserName());
        return false;
      }
      // JDBC column labels are matched case-insensitively, so the upper-case labels find the
      // aliases. The last row wins, and a count query returns a single row.
      while (resultSet.next()) {
        eteamsCount = resultSet.getString("ETEAMSCOUNT");
      }
      // The two placeholders receive dbName in lower and in upper case, matching grantees stored
      // in either case.
      ResultSet rightResult = JdbcUtil.executeQuery(connection, otherCountSql, dbName.toLowerCase(), dbName.toUpperCase());
      if (rightResult == null) {
        LogUtil.writeLog("right", "",
            "sql=" + otherCountSql + ",执行结果为null,url=" + connection.getMetaData().getURL() + ",username="
                + connection.getMetaData().getUserName());
        return false;
      }
      while (rightResult.next()) {
        otherCount = rightResult.getString("OTHERCOUNT");
      }
      LogUtil.writeLog("right", "", "checkRightSql=" + otherCountSql);
      LogUtil.writeLog("right", "", "eteamsCount=" + eteamsCount + ",otherCount=" + otherCount);
      if (!eteamsCount.equals(otherCount)) {
        return false;
      }
      return true;
    } catch (SQLException e){
      LogUtil.writeErrorLog("right","读取eteams表权限异常，原因：",e);
      return false;
    }
  }

  /**
   * Templates: the PG family (by typeOf) grants on all tables plus default privileges. ST loops
   * over tables not yet granted in the dba views. YAS checks each table's existing grants. Any
   * other type loops over all_tables and grants every table. A later if overrides an earlier one.
   * Placeholders take the owner and grantee in the requested case, and the file name uses dbName
   * as given.
   */
  public static String getStandAloneRightSql(String eteams, String dbType,String dbName,boolean isUpper) {
    String sql = "declare\n" +
        "v_tablename varchar2(100);\n" +
        "v_sql varchar2(2000);\n" +
        "cursor c1 is select table_name from all_tables where owner='[eteams]';\n" +
        "begin\n" +
        "for r1 in c1 LOOP\n" +
        "  V_tablename:=r1.table_name;\n" +
        "  v_sql :='GRANT SELECT,INSERT,UPDATE,DELETE ON [eteams].\"'||r1.table_name||'\" TO '||' [ecology] '||'';\n" +
        "  execute immediate v_sql;\n" +
        "end loop ;\n" +
        "end;";
    String pgSql = "grant usage on schema [eteams] to [ecology];\n"  +
        "grant select,insert,update,delete on all tables in schema [eteams] to [ecology];\n" +
        "alter default privileges for user [eteams]  in schema [eteams] grant select,insert,update,delete on tables to [ecology];";
    String stSql = "declare\n" +
        "v_tablename varchar2(100);\n" +
        "v_sql varchar2(2000);\n" +
        "cursor c1 is SELECT a.table_name from dba_tables a LEFT JOIN (SELECT distinct table_name FROM dba_tab_privs WHERE grantee = '[ecology]' AND OWNER = '[eteams]') b ON a.table_name = b.table_name where a.owner='[eteams]' AND b.table_name IS NULL;\n" +
        "begin\n" +
        "for r1 in c1 LOOP\n" +
        "  V_tablename:=r1.table_name;\n" +
        "  v_sql :='GRANT SELECT,INSERT,UPDATE,DELETE ON [eteams].\"'||r1.table_name||'\" TO '||' [ecology] '||'';\n" +
        "  execute immediate v_sql;\n" +
        "end loop ;\n" +
        "end;";
    String yassql="declare\n" +
        "    v_tablename varchar2(100);\n" +
        "    v_sql varchar2(1000);\n" +
        "    v_count number;\n" +
        "    cursor c1 is select table_name from all_tables where owner='[eteams]';\n" +
        "begin\n" +
        "    for r1 in c1 LOOP\n" +
        "        V_tablename:=r1.table_name;\n" +
        "        SELECT COUNT(*) INTO v_count\n" +
        "        FROM all_tab_privs\n" +
        "        WHERE grantee = '[ecology]'\n" +
        "          AND owner = '[eteams]'\n" +
        "          AND table_name = r1.table_name\n" +
        "          AND privilege IN ('SELECT','INSERT','UPDATE','DELETE');\n" +
        "        IF v_count = 0 THEN\n" +
        "            v_sql :='GRANT SELECT,INSERT,UPDATE,DELETE ON [eteams].\"'||r1.table_name||'\" TO [ecology] ';\n" +
        "            execute immediate v_sql;\n" +
        "        END IF;\n" +
        "    end loop;\n" +
        "end;\n";
    LogUtil.writeLog("right", "", "dbType="+dbType+",useDbtype="+DBTypeEnum.typeOf(dbType).dbtype());
    if(DBTypeEnum.PG.dbtype().equals(DBTypeEnum.typeOf(dbType).dbtype())){
      sql = pgSql;
    }
    if(dbType.equals(DBTypeEnum.ST.orgindbType())){
      sql = stSql;
    }
    if(dbType.equals(DBTypeEnum.YAS.orgindbType())){
      sql = yassql;
    }
    String replace = "";
    String sqlPath = "";
    if(isUpper){
      replace = sql.replace("[eteams]",eteams.toUpperCase()).replace("[ecology]",dbName.toUpperCase());
      sqlPath = InstallConstant.SQL_PATH+"right"+File.separator+"standAloneRight_"+dbName+"_upper.sql";
    }else {
      replace = sql.replace("[eteams]",eteams.toLowerCase()).replace("[ecology]",dbName.toLowerCase());
      sqlPath = InstallConstant.SQL_PATH+"right"+File.separator+"standAloneRight_"+dbName+"_lower.sql";
    }
    FileUtil.write(sqlPath, replace);
    LogUtil.writeLog("right","",replace);
    return sqlPath;
  }


  /**
   * On the master monitor, a direct connection is opened through UpDBHelper. Success carries the
   * first SQL warning message, if any; failure carries the message, the cause's message and the
   * stack trace. Any other machine's check is posted to the robot agent at its IP with 1,800,000
   * ms timeouts. A reply with status 1 is unpacked; anything else throws RobotStatusException.
   */
  public static CheckDbResult remoteCheckDbConnection(String machineId, Map<String, String> dbparamsMap) throws RobotStatusException {
    // 根据机器id获取远程机器信息
    MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
    if(MachineInfoManager.getInstance().isMasterMonitor(machineId)){
      Connection conn = null;
      String msg = null;
      try {
        conn = UpDBHelper.getConnection(dbparamsMap);
        try{
          // A SQLException from reading warnings is swallowed, so the check still reports success
          // with msg left null.
          if(conn.getWarnings()!=null && conn.getWarnings().getMessage() != null ){
            msg = conn.getWarnings().getMessage();
          }
        }catch (SQLException ex){ }
      }catch (SQLException e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String stackTrace = sw.toString();
        msg = e.getMessage();
        if(e.getCause()!=null){
          msg = msg + ";原因:"+e.getCause().getMessage();
        }
        return CheckDbResult.builder().success(false).msg(msg).stackTrace(stackTrace).build();
      }finally {
        if(conn!=null){
          try {
            conn.close();
          } catch (Exception e) {
          }
        }
      }
      return CheckDbResult.builder().success(true).msg(msg).build();
    }else{
      // 走代理
      Map<String, Object> rq = new HashMap<>(dbparamsMap);
      String response = HttpClient.doPostSecurity("getConnection", "e-monitor-robot-e10", machineInfo.getIp(), rq, 1800000, 1800000);
      if(StringUtils.isNotEmpty(response)){
        JSONObject result = JSON.parseObject(response);
        Integer status = (Integer) result.get("status");
        if(status!=null && status == 1){
          try {
            return (CheckDbResult) JSONObject.toJavaObject(result.getJSONObject("data"),CheckDbResult.class);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      throw new RobotStatusException("检查数据库异常，代理异常");
    }
  }



  /**
   * Failure responses carry code -2 and success=false; successed below uses code 0.
   */
  protected static JsonResponse failed(Object data){
    JsonResponse jsonResp = new JsonResponse();
    jsonResp.setSuccess(false);
    jsonResp.setData(data);
    jsonResp.setCode(-2);
    return jsonResp;
  }

  protected static JsonResponse successed(Object data){
    JsonResponse jsonResp = new JsonResponse();
    jsonResp.setSuccess(true);
    jsonResp.setData(data);
    jsonResp.setCode(0);
    return jsonResp;
  }
  public static boolean isSqlserverByWinUser(){
    // Only the exact value "1" in the DB config turns this on.
    String sqlserverByWinUser = PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, "sqlserverByWinUser");
    return "1".equals(sqlserverByWinUser);
  }

  public static String getDbMode(){
    String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
    // The dbMode setting is read from the install config of the last successful task.
    return InstallConfigUtil.getConfig(successTaskId, "dbMode");
  }

  public static boolean isInnerMysql(){
    return "inner".equals(getDbMode());
  }

  public static boolean isInnerMysql(String ip,String port){
    MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
    if(machineInfoByIp==null && !"127.0.0.1".equals(ip)){
      return false;
    }
    if(!"3308".equals(port) && !"3382".equals(port)){
      return false;
    }
    return "inner".equals(getDbMode());
  }

  /**
   * Requires a successful task, a MySQL common-db URL that parses, the inner rules above, a
   * non-Windows host and a docker probe that confirms the port.
   */
  public static boolean isInnerContainerMysql(){
    String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
    if(StringUtils.isBlank(taskId)){
      return false;
    }
    Map<String, Object> jdbcHost = getMysqlInfo();
    if(ObjectUtils.isEmpty(jdbcHost)){
      return false;
    }
    String ip = (String) jdbcHost.get("host");
    String port = (String) jdbcHost.get("port");
    if(!isInnerMysql(ip,port)){
      return false;
    }
    if(SystemUtils.IS_OS_WINDOWS){
      return false;
    }
    if (isContainerMysql(ip,port)){
      return true;
    }
    return false;
  }

  /**
   * Returns null when the shared dbType is not MySQL, compared ignoring case. Otherwise returns
   * the host/port/dbName map of the common-db URL, which is empty if the URL does not parse.
   */
  public static Map<String, Object> getMysqlInfo() {
    String dbType = NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.datasource.dbType");
    if(!DBTypeEnum.MYSQL.orgindbType().equalsIgnoreCase(dbType)){
      return null;
    }
    String url = NacosUtil.getSingleConfigByDataId("weaver.properties", "commondb.spring.datasource.url");
    return DBUtil.getJdbcHost(url);
  }

  /**
   * Loopback is first replaced by this node's intranet IP, so the machine record can be found.
   * "docker inspect <container> | grep <port>" then runs on that machine for two container names.
   * Output containing HostPort counts as the port being published by that container.
   */
  private static boolean isContainerMysql(String mysqlIp, String port) {
    if ("127.0.0.1".equals(mysqlIp)) {
      mysqlIp = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
    }
    String machineId = MachineInfoManager.getInstance().getMachineIdByIp(mysqlIp);
    if (StringUtils.isBlank(machineId)) {
      return false;
    }
    String cmd = "docker inspect mysql |grep " + port;
    String s = ServiceUtil.doLinuxNew(machineId, "", "", cmd, "", "");
    if (StringUtils.isNotBlank(s) && s.contains("HostPort")) {
      return true;
    }
    String cmd2 = "docker inspect weaver_mysql |grep " + port;
    String s2 = ServiceUtil.doLinuxNew(machineId, "", "", cmd2, "", "");
    if (StringUtils.isNotBlank(s2) && s2.contains("HostPort")) {
      return true;
    }
    return false;
  }

  /**
   * Builds the map for display. dbType and dbMode are always set, along with both deploy labels.
   * The MySQL ip and port are added whenever the common-db URL parses, and the monitor-db flag and
   * install path only for inner databases. monitorDbDeploy always probes the local port 3308,
   * whichever database the application uses.
   */
  public static Map<String, Object> getE10DbInfo() {
    // 执行依赖检查,返回正式库的类型
    Map<String, Object> dbMap = new HashMap<>();
    dbMap.put("dbType", getDBType());
    String dbMode = "";
    Map<String, Object> jdbcHost = getMysqlInfo();
    if(ObjectUtils.isEmpty(jdbcHost)){
      dbMode = "外联数据库";
    }else {
      String ip = (String) jdbcHost.get("host");
      String port = (String) jdbcHost.get("port");
      if(isInnerMysql(ip,port)){
        dbMode = "内置数据库";
        dbMap.put("isUseMonitorDb", isUseMonitorDb(ip, port));
        dbMap.put("mysqlInstallPath", getMysqlPath(ip));
      }else {
        dbMode = "外联数据库";
      }
      dbMap.put("mysqlIp", ip);
      dbMap.put("mysqlPort", port);
    }
    dbMap.put("dbMode", dbMode);
    String deploy = "";
    if(isInnerContainerMysql()){
      deploy = "容器内部署";
    }else {
      deploy = "容器外部署";
    }
    dbMap.put("deploy", deploy);
    if(isContainerMysql("127.0.0.1","3308")){
      dbMap.put("monitorDbDeploy", "容器内部署");
    }else {
      dbMap.put("monitorDbDeploy", "容器外部署");
    }
    return dbMap;
  }

  /**
   * 获取nacos的库名
   * @param taskId
   * @return
   */
  public static String getNacosDbName(String taskId){
    // With a task id, the task's final "nacos" mapping is returned when it is non-blank. Otherwise
    // the nacos.dbname setting is used if present. Both remaining branches return "nacos".
    if(StringUtils.isNotBlank(taskId)){
      String nacos = getFinalDB(taskId, "nacos");
      if (StringUtils.isNotBlank(nacos)) {
        return nacos;
      }
    }
    String properties = PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, "nacos.dbname");
    if(StringUtils.isNotBlank(properties)){
      return properties;
    }
    String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
    if(StringUtils.isNotBlank(successTaskId)){
      return "nacos";
    } else {
      String localIp = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
      String dbName = "nacos_" + localIp.replace(".", "");
      return "nacos";
    }
  }

  /**
   * 获取任务对应的nacos库用户名
   * @param taskId
   */
  public static String getNacosUserName(String taskId){
    // Precedence: "db.user.nacos" for the task, then nacos.username in the DB config, then the
    // nacos database name itself.
    if(StringUtils.isNotBlank(taskId)){
      String newUser = ServerInstallConfigManager.getInstance().getValueByKey("db.user.nacos", taskId);
      if (StringUtils.isNotBlank(newUser)) {
        return newUser;
      }
    }
    String userName = PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, "nacos.username");
    if(StringUtils.isBlank(userName)){
      userName = getNacosDbName(taskId);
    }
    return userName;
  }

  public static String getNacosPassword(){
    return PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, "nacos.password");
  }

  public static Object checkInnerMysql() {
    return checkInnerMysql ("");
  }
  /**
   * Null means no warning. A failed result is returned only when the check is not disabled
   * (checkInnerMysql=0), the database is an inner container MySQL and a successful task exists. A
   * non-blank type gets a plain-text message, and an empty type gets one with a download link.
   */
  public static Object checkInnerMysql(String type) {
    String logName = "checkInnerMysql";
    int linetoKeep = 1000;
    String checkInnerMysql = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "checkInnerMysql");
    if("0".equals(checkInnerMysql)){
      return null;
    }
    if (!isInnerContainerMysql()) {
      return null;
    }
    String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
    if (StringUtils.isBlank(successTaskId)) {
      return null;
    }
    if(StringUtils.isNotBlank(type)){
      return LicenseUtil.failed("检测到应用当前使用的数据库是内置容器化数据库，有宕机风险，建议更换数据库，如有疑问请联系张三、李四");
    }
    String docUrl = "/cd/downloadFile?fileName=应用内置容器Mysql数据库迁移.docx";
    return LicenseUtil.failed("检测到应用当前使用的数据库是内置容器化数据库，有宕机风险，建议更换数据库，参考 <a href=" + docUrl + " download=\"" + "应用内置容器MySql数据库迁移.docx" + "\"> <u>" + "应用内置容器Mysql数据库迁移.docx" + "</u></a>");
  }

  public static boolean isUseMonitorDb(String ip, String port) {
    String localIp = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
    // True only for loopback or this node's intranet IP, on the Linux MySQL port from
    // PortConstant.
    if ("127.0.0.1".equals(ip) || localIp.equals(ip)){
      if(String.valueOf(PortConstant.MYSQL_PORT_LINUX).equals(port)){
        return true;
      }
    }
    return false;
  }

  /**
   * On the master monitor machine under Windows, the path is "<install path>/mysql/WeaverMonDB",
   * or the monitor root's parent instead of the install path. On other systems the master returns
   * the monitor root itself. Non-master machines use the stored mysqlInstallPath, then the install
   * path, then the parent of the machine's monitor dir. normalize collapses doubled separators:
   * "D:\app" gives "D:\app\mysql\WeaverMonDB".
   */
  public static String getMysqlPath(String ip) {
    if ("127.0.0.1".equals(ip)) {
      ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
    }
    String mysqlInstallPath = "";
    boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
    String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
    if (masterMonitor){
      if (SystemUtils.IS_OS_WINDOWS) {
        String installPath = InstallConfigUtil.getConfig(successTaskId, "e10_install_path");
        if (StringUtils.isNotBlank(installPath)) {
          mysqlInstallPath = installPath + File.separator + "mysql" + File.separator;
        } else {
          String monitorPath = AnsibleConfig.E_MONITOR_ROOT_PATH;
          File file = new File(monitorPath);
          mysqlInstallPath = file.getParentFile().getAbsolutePath() + File.separator + "mysql" + File.separator;
        }
        mysqlInstallPath = mysqlInstallPath + File.separator + "WeaverMonDB";
        return Paths.get(mysqlInstallPath).normalize().toString();
      } else {
        return AnsibleConfig.E_MONITOR_ROOT_PATH;
      }
    }
    // 非主机读取任务中存储的路径
    mysqlInstallPath = InstallConfigUtil.getConfig(successTaskId, "mysqlInstallPath");
    if(StringUtils.isNotBlank(mysqlInstallPath)){
      return mysqlInstallPath;
    }
    String installPath = InstallConfigUtil.getConfig(successTaskId,"e10_install_path");
    if(StringUtils.isNotBlank(installPath)){
      mysqlInstallPath = installPath+File.separator+"mysql"+File.separator;
    }else {
      MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
      String monitorPath = machineInfoById.getMonitorDir();
      File file = new File(monitorPath);
      mysqlInstallPath = file.getParentFile().getAbsolutePath() + File.separator + "mysql" + File.separator;
    }
    if (SystemUtils.IS_OS_WINDOWS) {
      mysqlInstallPath = mysqlInstallPath + File.separator + "WeaverMonDB";
    }
    return Paths.get(mysqlInstallPath).normalize().toString();
  }

  /**
   * An existing JSON file is the only source, and the enum is ignored. Otherwise the list is built
   * from DBTypeEnum and written to that file, so it becomes authoritative on later calls. Write
   * errors are only logged, and the built list is still returned.
   */
  public static List<DbTypeInfo> getDbTypeInfo() {
    List<DbTypeInfo> dbTypeInfoList = new LinkedList<>();
    File file = new File(InstallConfigConstant.DBTYPE_INFO_PATH);
    if (file.exists()){
      String contend = FileUtil.getContend(file, "utf-8");
      dbTypeInfoList = JSONObject.parseArray(contend, DbTypeInfo.class);
      return dbTypeInfoList;
    }
    DBTypeEnum[] enumList = DBTypeEnum.values();
    for (DBTypeEnum enumInstance: enumList) {
      DbTypeInfo dbTypeInfo = new DbTypeInfo();
      dbTypeInfo.setDbType(enumInstance.dbtype());
      dbTypeInfo.setOrgindbType(enumInstance.orgindbType());
      dbTypeInfo.setDbName(enumInstance.dbName());
      dbTypeInfo.setShowName(enumInstance.showName());
      dbTypeInfo.setDriver(enumInstance.driver());
      dbTypeInfo.setScriptbreak(DBTypeEnum.getScriptbreak(enumInstance.dbtype()));
      dbTypeInfo.setUrl(DBTypeEnum.getBaseUrl(enumInstance));
      dbTypeInfo.setColumStart(DBTypeEnum.columStart(enumInstance));
      dbTypeInfo.setValidationQuery(DBTypeEnum.getValidationQuery(enumInstance));
      dbTypeInfoList.add(dbTypeInfo);
    }
    try (FileWriter writer = new FileWriter(file)){
      String jsonString = JSON.toJSONString(dbTypeInfoList, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteNullStringAsEmpty, SerializerFeature.SortField);
      // Moves each object of the pretty-printed array onto its own indented block, so that "[{"
      // and "},{" become separate, two-space indented lines.
      jsonString = jsonString.replace("},{\n", "  },\n  {\n").replace("[{\n", "[\n  {\n").replace("}]", "  }\n]");
      writer.write(jsonString);
    } catch (Exception e){
      LogUtil.writeErrorLog("生成dbTypeInfo发生异常，原因：",e);
    }
    return dbTypeInfoList;
  }

  /**
   * Returns showName/orgindbType pairs. Entries with a blank showName are left out of the list.
   */
  public static List<Map<String, String>> getDbTypeList(){
    List<Map<String, String>> dbTypeList = new LinkedList<>();
    List<DbTypeInfo> dbTypeInfoList = getDbTypeInfo();
    if (ObjectUtils.isEmpty(dbTypeInfoList)) {
      return dbTypeList;
    }
    dbTypeInfoList.stream().filter(dbTypeInfo -> StringUtils.isNotBlank(dbTypeInfo.getShowName())).forEach(dbTypeInfo -> {
      Map<String, String> map = new HashMap<>();
      map.put("showName", dbTypeInfo.getShowName());
      map.put("dbType", dbTypeInfo.getOrgindbType());
      dbTypeList.add(map);
    });
    return dbTypeList;
  }

  /**
   * IM使用的数据库信息
   * @return
   */
  public static Map<String, Object> getIMDbInfo(String taskId){
    // Builds the IM connection settings for a task. It reads the IM service row, its connection
    // record, the imapp password and the final db_im, then a type-specific connection string with
    // the user and password slots left as literal "%s". The standard JDBC url and driver come from
    // DBTypeEnum. Returns null when the task has no IM row.
    List<Map<String, Object>> driverMaps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im", taskId);
    if(driverMaps == null || driverMaps.size() == 0) return null;
    String dbId = (String) driverMaps.get(0).get("dbId");
    String installPath = (String) driverMaps.get(0).get("installPath");
    if (StringUtils.isBlank(installPath)) {
      installPath = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "e10_install_path");
      installPath = installPath+ File.separator+"weaver-im";
    }
    // After normalizing, the path is made to end in the IM directory. Example: "/opt/app/" becomes
    // "/opt/app/weaver-im", while "/opt/app/weaver-im" is left unchanged.
    installPath = Paths.get(installPath).normalize().toString();
    if (!installPath.endsWith("weaver-im")) {
      installPath = installPath + File.separator + "weaver-im";
    }
    Map<String, Object> connInfoById = ConnectionDbManager.getInstance().getConnInfoById(dbId);
    String dbType = (String) connInfoById.get("db_type");
    String dbInstance = (String) connInfoById.get("db_instance");
    String dbIp = (String) connInfoById.get("ip");
    Integer port = (Integer) connInfoById.get("port");
    String pwd = DBUtil.getPassWordByUser(DBUtil.getDbMappingUser("imapp", taskId),taskId);
    String dbIm = DBUtil.getFinalDB(taskId,"db_im");
    Map<String, String> urlAndDriver = DBTypeEnum.getUrlAndDriver(dbType, dbIp, String.valueOf(port), dbIm, dbInstance);
    String baseUrl = "";
    String url = "";
    String user = "";
    String sqlName = dbType.toLowerCase();
    String driverName = "";
    if (DBTypeEnum.MYSQL.orgindbType().equals(dbType)) {
      baseUrl = "%s:%s@tcp(%s:%s)/%s?charset=utf8mb4&clientFoundRows=true&autocommit=true";
      url = String.format(baseUrl, "%s", "%s", dbIp, port, dbIm);
      user = DBUtil.getDbMappingUser("imapp", taskId);
    }
    if(DBTypeEnum.GOLDENDB.orgindbType().equals(dbType)){
      baseUrl = "%s:%s@tcp(%s:%s)/%s?charset=utf8mb4&clientFoundRows=true&autocommit=true";
      url = String.format(baseUrl, "%s", "%s", dbIp, port, dbIm);
      user = DBUtil.getDbMappingUser("imapp", taskId);
      sqlName = DBTypeEnum.MYSQL.orgindbType().toLowerCase();
    }
    if (DBTypeEnum.ORACLE.orgindbType().equals(dbType)) {
      baseUrl = "user=\"%s\" password=\"%s\" connectString=\"%s:%s/%s\" libDir=\"%s/bin/oracle/centos/instantclient_19_15\"";
      // 适配oracle
      if(SystemUtils.IS_OS_WINDOWS){
        baseUrl = baseUrl.replace("oracle/centos/instantclient_19_15","oracle/windows/instantclient_21_9");
        installPath = installPath.replace("\\","/");
      }
      url = String.format(baseUrl, "%s", "%s", dbIp, port, dbInstance,installPath);
      user = dbIm;
    }
    if(DBTypeEnum.SQLSERVER.orgindbType().equals(dbType)){
      baseUrl = "server=%s;user id=%s;password=%s;port=%s;Database=%s;encrypt=disable";
      url = String.format(baseUrl, dbIp.replace("[","").replace("]",""),"%s","%s",port,dbIm);
      user = DBUtil.getDbMappingUser("imapp", taskId);
    }
    if (DBTypeEnum.PG.orgindbType().equals(dbType)) {
      // The database name in this template is fixed; a pgDbName setting replaces it further down.
      baseUrl = "host=%s port=%s user=%s password=%s dbname=ecology10 sslmode=disable";
      url = String.format(baseUrl, dbIp.replace("[","").replace("]",""),port,"%s","%s",dbInstance);
      user = dbIm;
      sqlName = "postgresql";
    }
    if(DBTypeEnum.OG.orgindbType().equals(dbType)){
      baseUrl = "host=%s port=%s user=%s password=%s dbname=ecology10 sslmode=disable";
      url = String.format(baseUrl, dbIp.replace("[","").replace("]",""),port,"%s","%s",dbInstance);
      user = dbIm;
      sqlName = "postgresql";
      driverName = "opengauss";
    }
    if(DBTypeEnum.DM.orgindbType().equals(dbType)){
      baseUrl = "dm://%s:%s@%s:%s";
      url = String.format(baseUrl, "%s","%s",dbIp,port);
      user = dbIm;
    }
    if(DBTypeEnum.ST.orgindbType().equals(dbType)){
      baseUrl = "%s:%s@%s:%s/osrdb";
      url = String.format(baseUrl, "%s","%s",dbIp.replace("[","").replace("]",""),port, dbInstance);
      user = dbIm;
    }
    if(DBTypeEnum.OB.orgindbType().equals(dbType)){
      baseUrl = "%s:%s@tcp(%s:%s)/%s?charset=utf8mb4&clientFoundRows=true&autocommit=true";
      url = String.format(baseUrl, "%s", "%s", dbIp, port, dbIm);
      user = DBUtil.getDbMappingUser("imapp", taskId);
      // With a dbtenant configured, the OB user gets "@<tenant>", as getUserName does for
      // connections.
      String dbtenant = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "dbtenant");
      if(dbtenant!=null){
        user = user+"@"+dbtenant;
      }
    }
    // 特殊处理PG
    String pgDbName = PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, "pgDbName");
    // Any occurrence of the fixed name in the url is replaced, whatever the type; only the PG and
    // OG templates contain it.
    if(weaver.monitor.rule.common.util.StringUtils.isNotBlank(pgDbName)){
      url = url.replace("ecology10", pgDbName);
    }
    Map<String, Object> map = new HashMap<>();
    map.put("sqlName",sqlName);
    map.put("url",url);
    map.put("user",user);
    map.put("pwd",pwd);
    map.put("dbIm",dbIm);
    // eteams is resolved through getMappingDB only, with no merge lookup.
    String eteams = DBUtil.getMappingDB("eteams",taskId);
    map.put("dbEteams",eteams);
    map.put("dbIp",dbIp);
    map.put("port",String.valueOf(port));
    map.put("driverName",driverName);
    map.put("dbType",dbType);
    map.put("driver",urlAndDriver.get("driver"));
    map.put("jdbcUrl",urlAndDriver.get("url"));
    return map;
  }

}
