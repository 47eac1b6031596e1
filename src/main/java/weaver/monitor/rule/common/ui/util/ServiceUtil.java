/*
 * Answers deployment and installation questions for the monitoring UI by reading install-task,
 * micro-server, server-machine and around-server records through manager singletons, plus several
 * properties files and install configs. The class keeps no state of its own, and every method is
 * static. Many methods first settle on a task id: they fall back to the latest successful task, or
 * to the last install task, when the given one is an add task, blank or missing. Merge checks run
 * checkMergeInfo, then isMergeService and getMergeService, then checkMergeProp. Deploy-type
 * lookups run getServerDeployType, which caches what getdeployType computes into a properties
 * file. The e-builder sync methods repair micro_server_detail rows and report through the failed
 * and successed helpers.
 */
package weaver.monitor.rule.common.ui.util;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.mongodb.client.MongoClient;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.net.SocketException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SystemUtils;
import org.elasticsearch.common.util.set.Sets;

import redis.clients.jedis.Jedis;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.FrameworkEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.InstallStepConstant;
import weaver.monitor.rule.common.constant.PortConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.entity.install.MicroServerDetail;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.bean.FrontInfo;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.constant.InstallStatus;
import weaver.monitor.rule.common.ui.constant.ServerDeployTypeEnum;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallConfigManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.AddMergeService;
import weaver.monitor.rule.common.ui.services.MicroServerDetailService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.services.impl.AddMergeServiceImpl;
import weaver.monitor.rule.common.ui.services.impl.MicroServerDetailServiceImpl;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.UtilShell;

/**
 * All members are static, and the only fields are two constants, so calls can come from any thread
 * without sharing mutable state held here.
 */
public class ServiceUtil {
	
	/**
	 * Relative to a service's install_path and written with forward slashes; getMergeService and
	 * getMergeServiceForkey swap them for File.separator. For install_path "/opt/svc" the result
	 * is "/opt/svc/webapps/ROOT/WEB-INF/classes/allinone-merge-metadata.properties", with
	 * backslashes on Windows.
	 */
	private static final String mergeDataPath = "/webapps/ROOT/WEB-INF/classes/allinone-merge-metadata.properties";
	/**
	 * Log channel name shared by every merge-check log line, so one check run lands in a single
	 * log.
	 */
	private static final String logName = "serviceUtil";

	/**
	 * 校验所有服务的合并信息
	 *
	 * @param
	 * @return
	 * @Description
	 */
	public static boolean checkMergeInfo() {
		// Each service row is checked even after a failure, so the log lists every mismatch rather
		// than stopping at the first one.
		LogUtil.writeLog(logName, "","===========================开始校验===========================");
		List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryAllService();
		boolean result = true;
		List<String> serviceList = new ArrayList<>();
		List<String> failedList = new ArrayList<>();
		int failed = 0;
		for (Map<String, Object> map : mapList) {
			String serverName =(String)map.get("server_name");
			serviceList.add(serverName);
			// The per-service overload writes its own start and result lines, so this loop only
			// keeps the tally.
			boolean b = checkMergeInfo(serverName);
			if (!b) {
				result = false;
				failed++;
				failedList.add(serverName);
			}
		}
		// The passed count is derived rather than counted. With 10 services and 3 failures the
		// line reports 10 checked, 7 passed and 3 failed.
		LogUtil.writeLog(logName, "","本次检测的服务共计"+serviceList.size()+"个，检测通过的为"+(serviceList.size()-failed) + "个，不通过的为"+failed+"个");
		if (ObjectUtils.isNotEmpty(failedList)) {
			LogUtil.writeLog(logName, "","检测不通过的服务为"+String.join(",",failedList));
		}

		LogUtil.writeLog(logName, "","===========================校验结束===========================");
		return result;

	}

	/**
	 * Returns false when the service has no micro_server row, and true when it is not a merge
	 * service because there is nothing to compare. Otherwise the result is whatever checkMergeProp
	 * decides after comparing the platform's and the merge tool's lists of sub-services.
	 */
	public static boolean checkMergeInfo(String serviceName) {
		LogUtil.writeLog(logName, "","");
		LogUtil.writeLog(logName, "","【"+serviceName+"】 开始校验");
		// ObjectUtils.isEmpty treats both a null map and an empty map as "not found".
		Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(serviceName);
		if (ObjectUtils.isEmpty(map)) {
			LogUtil.writeLog(logName, "","【"+serviceName + "】没有查到该服务，请确认");
			return false;
		}
		// isMergeService reads the metadata file itself, so for a merge service the file is read
		// twice: once here and again inside checkMergeProp.
		boolean mergeService = isMergeService(serviceName);
		if (!mergeService) {
			LogUtil.writeLog(logName, "","【"+serviceName + "】不是合并服务，不需要校验");
			return true;
		}
		// 校验维护平台跟合并工具记录的合并子服务
		boolean checkResult = checkMergeProp(serviceName);
		if (!checkResult) {
			return false;
		}

		return checkResult;
	}

	/**
	 * Compares two sets of sub-service names: merge_module rows from the database and the comma
	 * list in the merge tool's metadata file. They match only when both sets have the same size
	 * and removing the file's names leaves the database set empty. For example, {a,b} against
	 * "a,b" passes, "a,c" fails because b remains, and "a,b,c" fails on size.
	 */
	private static boolean checkMergeProp(String serviceName) {
		// 维护平台记录的合并子服务
		List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryByServiceName(serviceName);
		Set<String> mergeMouleSet = new HashSet<>();
		for (MergeModule mergeModule : mergeModuleList) {
			// Duplicate serviceInclude values collapse in the set, so two rows naming the same
			// sub-service count once.
			mergeMouleSet.add(mergeModule.getServiceInclude());
		}
		LogUtil.writeLog(logName, "","【"+serviceName + "】运维平台记录的子服务:" + String.join(",", mergeMouleSet));
		String mergeServices = getMergeService(serviceName);
		LogUtil.writeLog(logName, "","【"+serviceName + "】合并工具记录的子服务:" + mergeServices);
		// The split does not trim, so "a, b" yields the entry " b", which does not equal "b". On
		// the path from checkMergeInfo, isMergeService has already ensured the value is non-blank.
		Set<String> mergeServiceSet = Sets.newHashSet(mergeServices.split(","));
		boolean checkResult = false;
		if (mergeMouleSet.size() == mergeServiceSet.size()) {
			// removeAll changes the platform set in place, which is why it is logged before this
			// step.
			mergeMouleSet.removeAll(mergeServiceSet);
			if (mergeMouleSet.size() == 0) {
				checkResult = true;
			}
		}
		if (checkResult) {
			LogUtil.writeLog(logName, "","【"+serviceName + "】校验通过");
		} else {
			LogUtil.writeLog(logName, "","【"+serviceName + "】包含的服务运维平台跟合并工具记录的不一致");
		}
		return checkResult;
	}


	/**
	 * 判断是否是一个合并服务
	 *
	 * @param serviceName 服务名称
	 * @Description 判断是否是一个合并服务
	 */
	public static boolean isMergeService(String serviceName) {
		// A service counts as merged only when both sources agree: the is_merge column equals 1
		// and the metadata file holds a non-blank merge_metadata_services value.
		Map<String, Object> map = MicroServerManager.getInstance().queryAllMicroByServerName(serviceName);
		Integer isMerge = (Integer)map.get("is_merge");
		if (isMerge != null && isMerge == 1) {
			String mergeService = getMergeService(serviceName);
			if (StringUtils.isNotBlank(mergeService)) {
				return true;
			}
		}

		return false;

	}

	/**
	 * Uses the first row returned for the service name, and returns "" when there are no rows. The
	 * properties file is read directly when that row's machine is the master monitor. Otherwise it
	 * is fetched from the row's ip through RemoteFileUtil, since the file lives on that other
	 * machine.
	 */
	public static String getMergeService(String serviceName) {
		List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByServerName(serviceName);
		String mergeServices = "";
		if (ObjectUtils.isNotEmpty(mapList)) {
			Map<String, Object> serverMap = mapList.get(0);
			String machineId = (String)serverMap.get("machine_id");
            String ip = (String)serverMap.get("ip");
            String installPath = (String)serverMap.get("install_path");
            String filePath = installPath + mergeDataPath;
            // 将路径分隔符替换为当前平台的分隔符
            filePath = filePath.replace("/", File.separator);
            // This choice decides the read path: a local properties read for the master monitor,
            // and a remote read by ip for any other machine.
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);

            if(masterMonitor){
                mergeServices = PropUtil.getProperties(filePath, "merge_metadata_services");
            }else{
                mergeServices = RemoteFileUtil.getPropValue(filePath, "merge_metadata_services", ip);
            }
		}
		return mergeServices;



	}

	/**
	 * Same lookup as getMergeService, but it reads any key from the merge metadata file instead of
	 * only merge_metadata_services.
	 */
	public static String getMergeServiceForkey(String serviceName, String key) {
		List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByServerName(serviceName);
		String mergeServices = "";
		if (ObjectUtils.isNotEmpty(mapList)) {
			Map<String, Object> serverMap = mapList.get(0);
			String machineId = (String)serverMap.get("machine_id");
			String ip = (String)serverMap.get("ip");
			String installPath = (String)serverMap.get("install_path");
			String filePath = installPath + mergeDataPath;
			// 将路径分隔符替换为当前平台的分隔符
			filePath = filePath.replace("/", File.separator);
			boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
			if(masterMonitor){
				mergeServices = PropUtil.getProperties(filePath, key);
			}else{
				mergeServices = RemoteFileUtil.getPropValue(filePath, key, ip);
			}
		}
		return mergeServices;



	}

	/**
	 * Builds "host[:port]" with no scheme from the task's E10 row. Port 80 is dropped: host "h"
	 * with port "8080" gives "h:8080", while "h" with "80" gives "h". Returns "" when either part
	 * is blank or null.
	 */
	public static String getE10Addr(String taskId) {
		String e10Host = getE10Host(taskId);
		String e10Port = getE10Port(taskId);
		if(StringUtils.isNotBlank(e10Host) && StringUtils.isNotBlank(e10Port)){
			if (e10Port.equals("80")) {
				return e10Host;
			}else{
				return e10Host + ":"+ e10Port;
			}

		}
		return "";

	}

	/**
	 * Returns null, not "", when the task has no E10 row; getE10Addr treats that the same as a
	 * blank host.
	 */
	public static String getE10Host(String taskId) {
		List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTaskIdAndServerName(taskId,"E10");
		if(maps == null || maps.size() == 0){
			return null;
		}
		Map<String, Object> stringObjectMap = maps.get(0);
		String ip = (String)stringObjectMap.get("ip");
		return ip;
	}

	/**
	 * Runs the same query as getE10Host and reads server_port from the first row, kept as a String
	 * so getE10Addr can compare it with "80".
	 */
	public static String getE10Port(String taskId) {
		List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTaskIdAndServerName(taskId,"E10");
		if (maps == null || maps.size() == 0) {
			return null;
		}
		Map<String, Object> stringObjectMap = maps.get(0);
		String serverPort = (String)stringObjectMap.get("server_port");
		return serverPort;

	}

	/**
	 * 获取所有已经安装成功的服务
	 *
	 * @param
	 * @return
	 * @Description
	 */
	public static List<String> getAllInstalledService() {
		// Starts from tasks whose status is 4. For each task it adds the task's installed
		// services, then removes the IM pair or the backserver when that task has no E10_MICRO row
		// for them with status 4. removeAll acts on the whole list built so far, so the removal
		// also drops matching names added by earlier tasks, together with every duplicate of them.
		List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance()
				.queryByStatus(4);
		List<String> installedServiceList = new ArrayList<>();
		for (ServerInstallTask serverInstallTask : serverInstallTasks) {
			List<String> services = ServerInstallManager.getInstance()
					.queryAllInstalledService(serverInstallTask.getTaskId());
			if (ObjectUtils.isNotEmpty(services)) {
				installedServiceList.addAll(services);
			}
			List<String> notInstallService = new ArrayList<>();
			List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName2(
					serverInstallTask.getTaskId(), "E10_MICRO",
					"weaver-im");
			// String.valueOf makes the status match whether the column comes back as Integer 4 or
			// String "4".
			List<Map<String, Object>> successImList =
					mapList.stream().filter(map -> "4".equals(String.valueOf(map.get("status"))))
							.collect(Collectors.toList());
			if (ObjectUtils.isEmpty(successImList)) {
				// weaver-im-leveldb is removed together with weaver-im; only weaver-im's rows are
				// checked.
				notInstallService.add("weaver-im");
				notInstallService.add("weaver-im-leveldb");
			}
			List<Map<String, Object>> backserverList =
					ServerMachineManager.getInstance().queryByTypeAndName2(serverInstallTask.getTaskId(),
							"E10_MICRO", "weaver-intunifyauth-backserver");
			List<Map<String, Object>> successBackserverList = backserverList.stream()
					.filter(map -> "4".equals(String.valueOf(map.get("status"))))
					.collect(Collectors.toList());
			if (ObjectUtils.isEmpty(successBackserverList)) {
				notInstallService.add("weaver-intunifyauth-backserver");
			}
			if (ObjectUtils.isNotEmpty(notInstallService)) {
				installedServiceList.removeAll(notInstallService);
			}
		}
		return installedServiceList;
	}

	/**
	 * 获取数据库里的e-builder服务
	 *
	 * @param
	 * @return
	 * @Description
	 */
	public static List<String> getEBService() {
		// Always returns a list, empty when nothing is found, so callers can iterate without a
		// null check.
		List<String> ebServices = new ArrayList<>();
		List<Map<String, Object>> ebServiceList = MicroServerManager.getInstance().getEbServiceList();
		if (ObjectUtils.isEmpty(ebServiceList)) {
			return ebServices;
		}

		for (Map<String, Object> map : ebServiceList) {
			ebServices.add((String)map.get("server_name"));
		}
		return ebServices;
	}

	/**
	 * 校验某个服务是否是特殊的
	 *
	 * @param serviceName 服务名称
	 * @return
	 * @Description
	 */
	public static boolean isSpecial(String serviceName) {
		// A missing micro_server row means not special, and so does any project_type other than
		// the exact string "special".
		Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(serviceName);
		if (ObjectUtils.isEmpty(micro)) {
			return false;
		}
		String projectType = (String)micro.get("project_type");
		return "special".equals(projectType);
	}

	/**
	 * 校验某个服务是否是e-builder的
	 *
	 * @param serviceName 服务名称
	 * @return
	 * @Description
	 */
	public static boolean isEbService(String serviceName) {
		// A service's own micro_server row decides when it exists, and include_eb must be exactly
		// 1. Without such a row, the first micro_server_detail record for the name gives a parent
		// service, and the parent's include_eb decides. For example, child x has no row, its
		// detail names parent y, and y has include_eb 1, so the result is true.
		Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(serviceName);
		if (ObjectUtils.isNotEmpty(micro)) {
			// If the service's own row exists, its include_eb is final: a 0 here returns false
			// without consulting the parent.
			Integer includeEb = (Integer)micro.get("include_eb");
			return includeEb != null && includeEb == 1;
		}

		// 去micro_server_detail查数据
		MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
		List<MicroServerDetail> microServerDetails = detailService.selectByServerName(serviceName);
		if (ObjectUtils.isEmpty(microServerDetails)) {
			return false;
		}
		String parentServerName = microServerDetails.get(0).getServerNameParent();
		if (StringUtils.isBlank(parentServerName)) {
			return false;
		}
		Map<String, Object> parentMicro =
				MicroServerManager.getInstance().queryMicroByServerName(parentServerName);
		if (ObjectUtils.isEmpty(parentMicro)) {
			return false;
		}
		Integer includeEb = (Integer)parentMicro.get("include_eb");
		return includeEb != null && includeEb == 1;
	}

	/**
	 * 【新增合并服务】 将服务加入合并
	 *
	 * @param path 包路径
	 * @return
	 * @Description
	 */
	public static boolean addServiceToMerge(String path) {
		// Delegates with an empty pgId.
		return addServiceToMerge(path, "");
	}

	/**
	 * 【新增合并服务】 将服务加入合并
	 *
	 * @param path 包路径
	 * @return
	 * @Description
	 */
	public static boolean addServiceToMerge(String path, String pgId) {
		// Front-end-only packages short-circuit to success before the merge service is called. Any
		// exception from the check or the merge becomes false, with the cause written to the error
		// log.
		AddMergeService addMergeService = new AddMergeServiceImpl();
		boolean result = true;
		try{
			if(AddMergeServiceImpl.onlyAddFront(path)){
				LogUtil.writeLog(path + "是一个仅补充前端的包，跳过处理addServiceToMerge");
				return true;
			}
			result = addMergeService.addServiceToMerge(path, pgId);
		} catch (Exception e) {
			result = false;
			LogUtil.writeErrorLog("addServiceToMerge异常，原因：", e);
		}
		return result;
	}

	/**
	 * 【新增合并服务】 检测合并服务问题
	 *
	 * @param path 包路径
	 * @return
	 * @Description
	 */
	public static HttpResponse checkMergeAdd(String path) {
		// Delegates with an empty pgId.
		return checkMergeAdd(path, "");
	}

	/**
	 * 【新增合并服务】 检测合并服务问题
	 *
	 * @param path 包路径
	 * @param pgId
	 * @return
	 * @Description
	 */
	public static HttpResponse checkMergeAdd(String path, String pgId) {
		// Mirrors addServiceToMerge. A front-end-only package returns an empty message with code
		// "200". An exception returns code "500" with a fixed message, so callers always receive a
		// response object.
		AddMergeService addMergeService = new AddMergeServiceImpl();
		try{
			if(AddMergeServiceImpl.onlyAddFront(path)){
				LogUtil.writeLog(path + "是一个仅补充前端的包，跳过checkMergeAdd");
				return HttpResponse.createInstance("", "200");
			}
			HttpResponse httpResponse = addMergeService.checkMergeAdd(path, pgId);
			return httpResponse;
		}catch (Exception e) {
			LogUtil.writeErrorLog("checkMergeAdd异常，原因：", e);
			return HttpResponse.createInstance("新增服务检测异常", "500");

		}
	}

	public static boolean updateAddConfig(String path,String pgId) {
		boolean result = true;
		return result;
	}

	/**
	 * For an add task it switches to the last successful task id, which only matters for the
	 * fallback. The first nginx around_server row gives ip[:port], with port 80 omitted as in
	 * getE10Addr. With no nginx row it falls back to getE10Addr; with a blank ip or port the
	 * result is "".
	 */
	public static String getWebappHost(String taskId) {
		if (ServiceUtil.isAdd(taskId)) {
			taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
		}
		List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");
		String webHost = "";
		if (ObjectUtils.isEmpty(mapList)) {
			webHost = ServiceUtil.getE10Addr(taskId);
			return webHost;
		}
		String ip = (String)mapList.get(0).get("ip");
		String port = (String)mapList.get(0).get("port");
		if (StringUtils.isNotBlank(ip)&&StringUtils.isNotBlank(port)){
			if (port.equals("80")) {
				webHost = ip;
			}else{
				webHost = ip+":"+port;
			}
		}
		return webHost;
	}

	/**
	 * leveldb是否独立部署
	 *
	 * @param
	 * @return
	 * @Description
	 */
	public static boolean levelDBIsalone(String taskId){
		// Only the presence of an E10_MICRO weaver-im-leveldb row for the task counts; its status
		// is not examined.
		List<Map<String, Object>> mapList =
				ServerMachineManager.getInstance().queryByTypeAndName2(taskId, "E10_MICRO",
						"weaver-im-leveldb");
		return ObjectUtils.isNotEmpty(mapList);
	}

	/**
	 * 获取技术升级选项
	 *
	 * @param
	 * @return
	 * @Description
	 */
	public static String getTechUpgradeOptions(){
		// Uses the latest successful task's configuration.
		String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
		return getTechUpgradeOptions(successTaskId);
	}

	/**
	 * Looks up each FrameworkEnum type as a config key for the task, in declaration order, and
	 * joins the non-blank values with commas. If two types hold "a" and "b" the result is "a,b";
	 * with none set it returns "".
	 */
	public static String getTechUpgradeOptions(String taskId){
		FrameworkEnum[] frameworkEnums = FrameworkEnum.values();
		List<String> options = new ArrayList<>();
		for(FrameworkEnum frameworkEnum : frameworkEnums){
			String valueByKey =
					ServerInstallConfigManager.getInstance().getValueByKey(frameworkEnum.getType(), taskId);
			if (StringUtils.isNotBlank(valueByKey)){
					options.add(valueByKey);
			}
		}
		if (options.size() != 0) {
			return String.join(",", options);
		}
		return "";
	}

	/**
	 * 是否是加服
	 *
	 * @param
	 * @return
	 * @Description
	 */
	public static boolean isAdd(String taskId){
		// An unknown task id is not an add task. Otherwise the task's installType must equal
		// DeployEnum.ADD's type.
		ServerInstallTask serverInstallTask = ServerInstallTaskManager.getInstance().queryByTid(taskId);
		if (ObjectUtils.isEmpty(serverInstallTask)){
			return false;
		}
		if (DeployEnum.ADD.getType().equals(serverInstallTask.getInstallType())) {
			return true;
		}
		return false;
	}

	/**
	 * 是否是一次安装
	 *
	 * @param
	 * @return
	 * @Description
	 */
	public static boolean isNormal(String taskId) {
		// Same test as isAdd against DeployEnum.NORMAL. A task matching neither, or a missing
		// task, makes both methods return false.
		ServerInstallTask serverInstallTask = ServerInstallTaskManager.getInstance().queryByTid(taskId);
		if (ObjectUtils.isEmpty(serverInstallTask)){
			return false;
		}
		if (DeployEnum.NORMAL.getType().equals(serverInstallTask.getInstallType())) {
			return true;
		}
		return false;
	}


	/**
	 * 是否已经部署了消息组件
	 *
	 * @param taskId 任务id
	 * @return
	 * @Description
	 */
	public static boolean haveIm(String taskId){
		// Presence of an E10_MICRO weaver-im row for the task is enough; status is ignored.
		List<Map<String, Object>> mapList =
				ServerMachineManager.getInstance().queryByTypeAndName2(taskId, "E10_MICRO",
						"weaver-im");
		return ObjectUtils.isNotEmpty(mapList);
	}

	/**
	 * 大服务器上是否有leveldb
	 *
	 * @param
	 * @return boolean
	 * @Description
	 */
	public static boolean haveLeveldb() {
		// Searches machine rows by name alone, across all tasks.
		List<Map<String, Object>> mapList =
				ServerMachineManager.getInstance().queryByServerName("weaver-im-leveldb");
		return ObjectUtils.isNotEmpty(mapList);
	}


	/**
	 * 大服务器上是否有nacos
	 *
	 * @param
	 * @return boolean
	 * @Description
	 */
	public static boolean haveNacos(String taskId) {
		// Nacos is recorded as an around_server row, not as E10_MICRO.
		List<Map<String, Object>> mapList =
				ServerMachineManager.getInstance().queryByTypeAndName2(taskId, "around_server",
						"nacos");
		return ObjectUtils.isNotEmpty(mapList);
	}

	/**
	 * 是否是容器化安装
	 *
	 * @param
	 * @return boolean
	 * @Description
	 */
	public static boolean isContainer() {
		// Prefers the latest successful task and falls back to the last install task when no task
		// has succeeded yet.
		String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
		if(StringUtils.isBlank(taskId)){
			taskId = ServerInstallTaskManager.getInstance().getLastInstallTaskId();
		}
		return isContainer(taskId);
	}

	/**
	 * Only a container flag equal to 1 counts; a null flag or a missing task means not
	 * containerized.
	 */
	public static boolean isContainer(String taskId) {
		ServerInstallTask task =  ServerInstallTaskManager.getInstance().queryByTid(taskId);
		if (ObjectUtils.isEmpty(task)) {
			return false;
		}
		if ((task.getContainer()) != null&&task.getContainer() == 1) {
			return true;
		}
		return false;
	}

	/**
	 * 同步micro_server_detail相关的数据
	 *
	 * @param
	 * @return
	 * @Description
	 */
	public static JsonResponse syncEbServerId() {
		// Wraps syncMicroServerDetail so that an unexpected exception becomes a failed response
		// pointing at the ebuilder log file. Normal success and failure responses pass through
		// unchanged.
		JsonResponse jsonResponse = null;
		try {
			jsonResponse = syncMicroServerDetail();
		} catch (Exception e) {
			LogUtil.writeErrorLog("ebuilder", "eb数据处理异常，原因：", e);
			return failed(
					"micro_server_detail数据处理异常,详情见" + InstallConstant.PACKAGE_PATH + "logs" + File.separator + "ebuilder" + ".log");
		}
		return jsonResponse;
	}

	/**
	 * 检查安装成功的服务在micro_server_detail中是否都有数据
	 *
	 * @param
	 * @return
	 * @Description
	 */
	public static JsonResponse syncMicroServerDetail() {
		// 获取到所有安装成功的服务

		LogUtil.writeLog("ebuilder", "", "开始处理micro_server_detail相关的数据");

		// Setting syncDetail to "0" turns the whole check into an immediate success; any other
		// value, including a missing key, runs it.
		String syncDetail =
				PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "syncDetail");
		if ("0".equals(syncDetail)) {
			return successed(true);
		}

		// Having no successful rows at all is reported as a failure, because every later check
		// depends on them.
		List<Map<String, Object>> allSuccess = ServerMachineManager.getInstance().getAllSuccess();
		String msg = "";
		if (ObjectUtils.isEmpty(allSuccess)) {
			msg = "没有查到安装成功的服务，需确认下数据";
			LogUtil.writeLog("ebuilder", "", msg);
			return failed(msg);
		}
		MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
		// Each successful row is classified in turn. Rows with include_eb null or 0 are skipped,
		// as are rows that already have a detail by server id. weaver-secondev-service gets
		// missing details created. Any other eb service without a detail, or a row found in
		// neither table, stops the loop with a failure. Details inserted before such a stop are
		// kept.
		for (Map<String, Object> success : allSuccess) {
			String serverId = (String)success.get("id");
			String serverName = (String)success.get("server_name");
			Map<String, Object> micro =
					MicroServerManager.getInstance().queryMicroByServerName(serverName);
			if (micro != null) {
				Integer includeEb = (Integer)micro.get("include_eb");
				if (includeEb == null || includeEb == 0) {
					// 该服务不需要
					continue;
				}

				MicroServerDetail detail = detailService.selectByServerId(serverId);
				if (detail != null) {
					// 该服务有数据，不需要处理
					continue;
				}
				if ("weaver-secondev-service".equals(serverName)) {
					// 这里说明是特殊服务
					msg = "检测到" + serverName + "的include_eb=1，但在micro_server_detail中没有数据，需要补充一条";
					LogUtil.writeLog("ebuilder", "", msg);
					List<Map<String, Object>> secondList =
							ServerMachineManager.getInstance().queryByServerName("weaver-secondev-service");
					// Fills in every weaver-secondev-service machine row at once, skipping rows
					// that already have a detail. When the outer loop later reaches another
					// secondev row, the check above finds its detail and continues.
					for (Map<String, Object> map : secondList) {
						String id = (String)map.get("id");
						MicroServerDetail detailServiceById = detailService.selectByServerId(id);
						if(ObjectUtils.isNotEmpty(detailServiceById)){
							continue;
						}
						// The secondev detail uses the same name for parent and child and an empty
						// group, which routes saveMicroDetail to the main_db branch.
						saveMicroDetail(id, "weaver-secondev-service", "weaver-secondev-service", "",
								(String)map.get("task_id"));

					}

				} else {
					msg =
							"检测到" + serverName + "的include_eb=1，但在micro_server_detail中没有数据，数据异常，需要手动修复";
					LogUtil.writeLog("ebuilder", "", msg);
					return failed(msg);
				}
			} else {
				// 特殊服务肯定会在上边，如果在下边找不到 说明这个服务有毛病
				// 去micro_server_detail中查找该数据
				MicroServerDetail detail = detailService.selectByServerId(serverId);
				if (detail == null) {
					msg = serverName + "在micro_server和micro_server_detail中都没有数据，数据异常，需要手动修复";
					LogUtil.writeLog("ebuilder", "", msg);
					return failed(msg);
				}

			}
		}
		LogUtil.writeLog("ebuilder", "", "micro_server_detail相关的数据处理完成");

		return successed(true);
	}


	/**
	 * 保存micro_server_detail表
	 *
	 * @param
	 * @return
	 * @Description
	 */
	public static boolean saveMicroDetail(String serverId, String parentServerName, String serverName,
	                                      String groupName, String taskId) {
		// Builds a detail record whose dataId is "<serverName>.properties". For a
		// weaver-secondev-service parent, mainDb comes from that service's main_db. Otherwise it
		// is the parent relation's first main DB name plus "_" plus the group, so "db" and group
		// "g1" give "db_g1". Any exception, such as a parent missing from parseServer, returns
		// false.
		try {
			MicroServerDetail microServerDetail = new MicroServerDetail();
			microServerDetail.setServerId(serverId);
			microServerDetail.setTaskId(taskId);
			microServerDetail.setGroupName(groupName);
			microServerDetail.setServerName(serverName);
			microServerDetail.setShowName(serverName);
			microServerDetail.setServerNameParent(parentServerName);
			microServerDetail.setDataId(serverName + ".properties");
			String mainDb = "";
			if ("weaver-secondev-service".equals(parentServerName)) {
				Map<String, Object> micro =
						MicroServerManager.getInstance().queryMicroByServerName("weaver-secondev-service");
				mainDb = (String)micro.get("main_db");
			} else {
				Map<String, ServerRelation> serverRelationMap = InstallUtil.parseServer();
				ServerRelation serverRelation = serverRelationMap.get(parentServerName);
				mainDb = serverRelation.getMainDBName().get(0) + "_" + groupName;
			}
			microServerDetail.setMainDb(mainDb);
			MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
			// Clears any record for this server id before saving, so repeated calls replace the
			// server's detail instead of adding to it.
			detailService.deltedByServerId(serverId);
			detailService.saveDetail(microServerDetail);

		} catch (Exception e) {
			LogUtil.writeErrorLog("保存micro_server_detail发生异常，原因：", e);
			return false;
		}

		return true;
	}


	/**
	 * 更新库里的serverid
	 *
	 * @param allSuccess 所有安装成功的数据
	 * @return
	 * @Description
	 */
	public static JsonResponse syncEbServerId(List<Map<String, Object>> allSuccess) {
		// 查库里相关数据
		MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
		String msg = "";
		LogUtil.writeLog("ebuilder", "", "开始检测includ_eb=1的服务是否在micro_detail里边都有数据");
		for (Map<String, Object> success : allSuccess) {
			String id = (String)success.get("id");
			String serverName = (String)success.get("server_name");
			LogUtil.writeLog("ebuilder", "", "");
			LogUtil.writeLog("ebuilder", "", "服务名：" + serverName + ",serverId=" + id);
			Map<String, Object> micro =
					MicroServerManager.getInstance().queryMicroByServerName(serverName);
			if (ObjectUtils.isEmpty(micro)) {
				msg = "【syncEbServerId】 " + serverName + "在micro_server表中未找到，需检查micro_server中的数据";
				LogUtil.writeLog("ebuilder", "", msg);
				return failed(msg);
			}
			Integer includeEb = (Integer)micro.get("include_eb");
			if (includeEb == null || includeEb == 0) {
				// 这个服务不用处理
				LogUtil.writeLog("ebuilder", "",
						"server_name=" + serverName + ",serverId=" + id + "在micro_server中include_eb=" + includeEb + ",无需处理");
				continue;
			}

			// 去micro_server_detail中查数据
			MicroServerDetail detail = detailService.selectByServerId(id);
			if (detail != null) {
				// 通过serverId能查到，不需要操作
				LogUtil.writeLog("ebuilder", "",
						"server_name=" + serverName + ",serverId=" + id + "在micro_server_detail中通过serverId可以查到,无需处理");
				continue;
			}
			List<MicroServerDetail> microServerDetails =
					detailService.selectByServerName(serverName);
			if (ObjectUtils.isEmpty(microServerDetails)) {
				LogUtil.writeLog("ebuilder", "",
						"server_name=" + serverName + ",serverId=" + id + "在micro_server_detail中通过serverName查不到数据,但是include_eb=1,将include_eb改为0");
				// micro_server_detail里没有相关数据 需要将微服务器表里的include_eb改为0
				MicroServerManager.getInstance().cancelEB(serverName);
				continue;
			}
			// sql里查到这个serverName相关的数据
			if (microServerDetails.size() == 1) {
				// 将其更改为这个id
				MicroServerDetail updateDetail = microServerDetails.get(0);
				updateDetail.setServerId(id);
				// With a single candidate the binding is unambiguous, so the detail's stored
				// server id is overwritten with the current one.
				detailService.updateDetailServeId(updateDetail);
				continue;

			}
			// Reached only when two or more details share the name, so no single one can be
			// chosen.
			String s = detailService.queryLastGroup();
			if (StringUtils.isNotBlank(s)&&"0".equals(s)) {
				MicroServerManager.getInstance().cancelEB(serverName);
				continue;
			}

		}
		msg = "eb数据处理成功";
		LogUtil.writeLog("ebuilder", "", msg);
		return successed(msg);
	}


	/**
	 * Resets e-builder data in two passes. First, include_eb is cancelled on every service except
	 * the exact name weaver-ebuilder-runtime-service. Then every micro_server_detail record is
	 * deleted, except those whose machine row's server name starts with weaver-ebuilder-runtime. A
	 * record whose server id has no machine row is deleted.
	 */
	public static JsonResponse syncEb() {
		MicroServerDetailService detailService = new MicroServerDetailServiceImpl();

		// 更新服务表的开关
		// 查到所有include_eb=1的服务
		List<Map<String, Object>> includeEbServiceList = MicroServerManager.getInstance().getIncludeEbServiceList();
		// Returning here also skips the detail cleanup below, so details are removed only when
		// some service still has include_eb set.
		if (ObjectUtils.isEmpty(includeEbServiceList)) {
			return successed("没有查到include_eb=1的服务");
		}
		for (Map<String, Object> map : includeEbServiceList) {
			String serverName = (String)map.get("server_name");
			if ("weaver-ebuilder-runtime-service".equals(serverName)) {
				continue;
			}
			MicroServerManager.getInstance().cancelEB(serverName);
			LogUtil.writeLog("ebuilder", "", "将服务" + serverName + "改为include_eb=0");

		}
		// 同时删除micro-server-detail表的数据
		List<MicroServerDetail> microServerDetails = detailService.selectAll();
		if (ObjectUtils.isEmpty(microServerDetails)) {
			LogUtil.writeLog("ebuilder", "", "eb数据是空的，无需处理");
			return successed("eb数据是空的，无需处理");
		}
		for (MicroServerDetail microServerDetail : microServerDetails) {
			Map<String, Object> byServerId =
					ServerMachineManager.getInstance().getByServerId(microServerDetail.getServerId());
			if (ObjectUtils.isNotEmpty(byServerId)) {
				String serverName = (String)byServerId.get("server_name");
				// The prefix match keeps any weaver-ebuilder-runtime* service, while the first
				// pass exempted only one exact name.
				if (serverName.startsWith("weaver-ebuilder-runtime")) {
					// ebuilder-runtime相关的服务不删除
					continue;
				}
			}
			detailService.deltedByServerId(microServerDetail.getServerId());
			LogUtil.writeLog("ebuilder", "", "将服务" + microServerDetail.getServerName() + ",serverId="
					+ microServerDetail.getServerId() + "逻辑删除掉");

		}
		return successed("eb数据处理完成");

	}


	// 失败和成功的提示
	protected static JsonResponse failed(Object data) {
		// Code -2 marks failure; callers read success, code and data from the JsonResponse.
		JsonResponse jsonResp = new JsonResponse();
		jsonResp.setSuccess(false);
		jsonResp.setData(data);
		jsonResp.setCode(-2);
		return jsonResp;
	}

	/**
	 * Code 0 marks success.
	 */
	protected static JsonResponse successed(Object data) {
		JsonResponse jsonResp = new JsonResponse();
		jsonResp.setSuccess(true);
		jsonResp.setData(data);
		jsonResp.setCode(0);
		return jsonResp;
	}


	/**
	 * 获取所有特殊服务列表
	 *
	 * @param
	 * @return
	 * @Description
	 */
	public static List<String> getSpecialServiceList(){
		return MicroServerManager.getInstance().getSpecialList();
	}

	/**
	 * 是否校验其他的步骤
	 *
	 * @param
	 * @return
	 * @Description
	 */
	public static boolean isCheckOtherStep() {
		// Requires a successful task and reads the otherStep key from that task's step file, where
		// only "1" enables the extra checks.
		String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
		if (StringUtils.isBlank(successTaskId)) {
			return false;
		}
		String properties = PropUtil.getProperties(InstallStepConstant.STEP_PATH + successTaskId, "otherStep");
		if ("1".equals(properties)) {
			return true;
		}
		return false;
	}


	/**
	 * 是否单独部署了mysql
	 *
	 * @param machineId
	 * @return
	 * @Description
	 */
	public static Map<String, Object> getMysqlService(String machineId) {
		// 1.校验是否单独部署了mysql
		String lastInstallTaskId = ServerInstallTaskManager.getInstance().getLastInstallTaskId();
		if (StringUtils.isBlank(lastInstallTaskId)) {
			return null;
		}
		return getMysqlService(lastInstallTaskId,machineId);
	}

	/**
	 * Returns a map shaped like a micro-service row only when the task's mysqlIp config exactly
	 * equals the given machine's ip. Any blank config, unknown machine or different ip yields
	 * null. The port comes from a Windows-specific or a Linux-specific constant. server_port is
	 * stored as a String, while status 4 and enable 1 are Integers, matching how other code reads
	 * those columns.
	 */
	public static Map<String, Object> getMysqlService(String taskId,String machineId) {
		// 1.校验是否单独部署了mysql
		String config = InstallConfigUtil.getConfig(taskId, "mysqlIp");
		if (StringUtils.isBlank(config)) {
			return null;
		}
		// 2.校验这个ip跟节点上节点的ip是否相同
		MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
		if(machineInfoById == null){
			return null;
		}
		if(!config.equals(machineInfoById.getIp())){
			return null;
		}

		// 3.将这个节点上的mysql 伪装成一个正常的微服务
		Map<String, Object> map = new HashMap<>();
		map.put("ip",config);
		String port = "";
		if (SystemUtils.IS_OS_WINDOWS) {
			port = String.valueOf(PortConstant.MYSQL_PORT);
		}else{
			port = String.valueOf(PortConstant.MYSQL_PORT_LINUX);
		}
		map.put("server_port", port);
		map.put("server_name", "mysql");
		map.put("status", 4);
		map.put("enable", 1);
		return map;
	}


	/**
	 * 获取单独安装了mysql的机器id
	 *
	 * @param
	 * @return
	 * @Description
	 */
	public static String getMysqlMachineId(String taskId){
		// 1.校验是否单独部署了mysql
		String config = InstallConfigUtil.getConfig(taskId, "mysqlIp");
		if (StringUtils.isBlank(config)) {
			return null;
		}
		// 2.根据ip查找对应的机器
		MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoByIp(config);
		if (machineInfoById == null) {
			return null;
		}
		return machineInfoById.getId();
	}


	/**
	 * 检测机器是否是可用的
	 *
	 * @param serverName
	 * @param ip
	 * @param port
	 * @param userName
	 * @param password
	 * @param dbName
	 * @return
	 * @Description 检测机器是否是可用的
	 */
	public static boolean checkServer(String serverName, String ip, String port, String userName, String password, String dbName) {
		String msg = "开始检测服务s%,ip=" + ip + ",port=" + port + ",userName=" + userName + ",password=******" + ",dbName=" + dbName;
		LogUtil.writeLog("checkAround", "",msg);
		boolean result = false;
		switch (serverName) {
			case "nacos":
				result = checkNacos(ip, port);
				break;
			case "elasticsearch":
				result = checkElasticsearch(ip, port);
				break;
			case "rabbitmq":
				result = checkRabbitmq(ip, port, userName, password);
				break;
			case "redis":
				result = checkRedis(ip, port, userName, password);
				break;
			case "mongodb":
				result = checkMongodb(ip, port, userName, password, dbName);
				break;
			default:
				LogUtil.writeLog("checkAround", "",serverName + "尚未支持检测");
				break;
		}
		LogUtil.writeLog("checkAround", "",serverName + "检测结果：" + result);
		return result;
	}

	private static boolean checkElasticsearch(String ip, String port) {
		String esHealth = ip + ":" + port + "/_cluster/health";
		if (!esHealth.startsWith("http")) {
			esHealth = "http://" + esHealth;
		}
		LogUtil.writeLog("checkAround", "","【checkElasticsearch】开始请求，url=" + esHealth);
		String esResult;
		try {
			esResult = HttpUtil.get(esHealth, 5000);
		} catch (Exception e) {
			LogUtil.writeErrorLog("checkAround", "elasticsearch请求异常，原因：", e);
			return false;
		}
		LogUtil.writeLog("checkAround", "","【checkElasticsearch】请求结果：" + esResult);

		if (StringUtils.isBlank(esResult)) {
			return false;
		}
		com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSON.parseObject(esResult);
		String status = (String)jsonObject.get("status");
		if ("green".equals(status)) {
			return true;
		}
		return false;
	}

	/**
	 * Requests the readiness endpoint with the same scheme handling and 5000 ms timeout; only a
	 * body exactly equal to "OK" passes.
	 */
	private static boolean checkNacos(String ip, String port) {
		String nacosHealth = ip + ":" + port + "/nacos/v1/console/health/readiness";
		if (!nacosHealth.startsWith("http")) {
			nacosHealth = "http://" + nacosHealth;
		}
		LogUtil.writeLog("checkAround", "","【checkNacos】开始请求，url=" + nacosHealth);

		String result;
		try {
			result = HttpUtil.get(nacosHealth, 5000);
		} catch (Exception e) {
			LogUtil.writeErrorLog("checkAround", "nacos请求异常，原因：", e);
			return false;
		}

		LogUtil.writeLog("checkAround", "","【checkNacos】请求结果: " + result);
		if ("OK".equals(result)) {
			return true;
		}
		return false;
	}

	private static boolean checkRabbitmq(String ip, String port, String userName, String password) {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(ip);
		// parseInt runs outside the try, so a non-numeric port throws NumberFormatException to the
		// caller instead of returning false.
		factory.setPort(Integer.parseInt(port));
		factory.setUsername(userName);
		factory.setPassword(password);
		try {
			// Opening a connection is the check itself; it is closed at once when open, and any
			// connection error returns false.
			Connection connection = factory.newConnection();
			if (connection != null && connection.isOpen()) {
				connection.close();
				return true;
			}
		} catch (Exception e) {
			LogUtil.writeErrorLog("checkAround", "rabbitmq获取连接异常，原因：",e);
			return false;
		}
		return false;
	}

	private static boolean checkRedis(String ip, String port, String userName, String password) {
		// Here the port is parsed inside the try-with-resources header, so a bad port is caught
		// and logged as a failed check, and the client is closed on every path.
		try (Jedis jedis = new Jedis(ip, Integer.parseInt(port))) {
			// 如果 Redis 服务设置了密码，验证密码
			jedis.auth(password);
			LogUtil.writeLog("checkAround", "","开始请求redis的ping");
			String ping = jedis.ping();
			LogUtil.writeLog("checkAround", "","请求redis的ping的结果："+ping);
			// Any non-blank PING reply counts as reachable.
			if (StringUtils.isNotBlank(ping)) {
				return true;
			}
		} catch (Exception e) {
			LogUtil.writeErrorLog("checkAround", "redis获取连接异常，原因：", e);
			return false;
		}
		return false;
	}

	/**
	 * The check passes whenever MongodbUtil hands back a client; it is closed immediately because
	 * only its existence matters.
	 */
	private static boolean checkMongodb(String ip, String port, String userName, String password,
	                                    String dbName) {
		MongoClient conn = MongodbUtil.getConn(ip, port, userName, password, dbName);
		if (conn != null) {
			conn.close();
			return true;
		}
		return false;
	}

	/**
	 * 是否是单节点部署
	 *
	 * @param taskId 任务id
	 * @return
	 * @Description
	 */
	public static boolean isQuickSingleAlone(String taskId){
		// True only when the task's sub_mode config is exactly "single".
		String subMode =
		InstallConfigUtil.getConfig(taskId, "sub_mode");
		return "single".equals(subMode);
	}

	/**
	 * 是否是快速单机部署
	 *
	 * @param taskId 任务id
	 * @return
	 * @Description
	 */
	public static boolean isQuickAlone(String taskId) {
		// True only when the task's mode config is exactly "singletonServer_quick".
		String mode =
				InstallConfigUtil.getConfig(taskId, "mode");
		return "singletonServer_quick".equals(mode);
	}

	/**
	 * 中间件是否是容器部署
	 *
	 * @param serverName
	 * @return boolean
	 * @Description
	 */
	public static boolean isContainerServer(String serverName) {
		// Rules apply in order. Windows never counts. Under the newer container layout, filebeat,
		// any E10_MICRO server (type matched case-insensitively) and names flagged "1" in the
		// around-deploy config count. Outside that layout filebeat never counts. After that, an
		// around_server install_type of 2 counts, and finally a global aroundContainer setting of
		// "1" makes every name count.
		if (SystemUtils.IS_OS_WINDOWS) {
			return false;
		}
		// 处理容器标识
		if (ContainerUtil.isNewContainerDeploy()) {
			if ("filebeat".equals(serverName)) {
				return true;
			}
			Map<String, Object> serverMachine = ServerMachineManager.getInstance().getByServerName(serverName);
			if (serverMachine != null
					&& org.apache.commons.lang3.StringUtils.equalsIgnoreCase((String)serverMachine.get("server_type"), "E10_MICRO")) {
				// 微服务都是容器化部署
				return true;
			}
			String isContainerDeploy = PropUtil.getProperties(InstallConfigConstant.AROUND_DEPLOY_CONFIG_PATH, serverName);
			if (org.apache.commons.lang3.StringUtils.isNotBlank(isContainerDeploy)
					&& org.apache.commons.lang3.StringUtils.equalsIgnoreCase("1", isContainerDeploy)) {
				return true;
			}
		}

		// 其余情况下filebeat按进程部署处理
		if ("filebeat".equals(serverName)) {
			return false;
		}
		List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType(serverName);
		Integer installType = null;
		if (ObjectUtils.isNotEmpty(mapList)) {
			installType = (Integer)mapList.get(0).get("install_type");
			// Only the first around_server row for the type is consulted.
			if (installType != null&&installType == 2) {
				// install_type=2 表示容器部署
				return true;
			}
		}

		// 周边服务整体是否容器化部署
		if(isAroundServerContainerEnv()){
			return true;
		}

		return false;
	}


	/**
	 * 获取服务部署类型
	 *
	 * @param
	 * @return
	 * @Description
	 */
	public static List<Map<String, String>> getServerDeployType() {
		// Pairs each row from getAllSuccessNew with its deploy type, using string keys id,
		// serverName and serverDeployType for the UI.
		List<Map<String, Object>> allSuccessNew = ServerMachineManager.getInstance().getAllSuccessNew();
		List<Map<String, String>> serverList = new ArrayList<>();
		for (Map<String, Object> map : allSuccessNew) {
			String serverName = (String)map.get("server_name");
			String serverDeployType = getServerDeployType(serverName);
			Map<String, String> newMap = new HashedMap();
			newMap.put("id", (String)map.get("id"));
			newMap.put("serverName", serverName);
			newMap.put("serverDeployType", serverDeployType);
			serverList.add(newMap);
		}
		return serverList;
	}

	/**
	 * 获取某个服务的部署方式
	 *
	 * @param
	 * @return
	 * @Description
	 */
	public static String getServerDeployType(String serverName) {
		// Reads a cached type from the server-deploy config first. On a miss it computes one and
		// writes it back only when non-blank, so a "" result is recomputed on every call. Any
		// exception returns "".
		try {
			String serverDeployType = PropUtil.getProperties(InstallConfigConstant.SERVER_DEPLOY_CONFIG_PATH, serverName);
			if (ObjectUtils.isNotEmpty(serverDeployType)) {
				return serverDeployType;
			}
			// 根据规则判断部署类型
			String deployType = getdeployType(serverName);
			if (StringUtils.isNotBlank(deployType)) {
				PropUtil.putSafeProperties(InstallConfigConstant.SERVER_DEPLOY_CONFIG_PATH, serverName, deployType);
			}
			return deployType;
		} catch (Exception e) {
			LogUtil.writeErrorLog("serverDeployType", "getServerDeployType发生异常，原因：", e);
			return "";
		}
	}

	/**
	 * Compares with the literal "docker", which getdeployType produces through
	 * ServerDeployTypeEnum.DOCKER or the cache holds.
	 */
	public static boolean isDockerDeploy(String serverName) {
		return getServerDeployType(serverName).equals("docker");
	}

	public static boolean isK8sDeploy(String serverName) {
		return getServerDeployType(serverName).equals("k8s");
	}

	/**
	 * Windows is always NORMAL, and an unknown server yields "". An explicit deploy_type column
	 * wins over everything. E10_MICRO is K8S for a container install and NORMAL otherwise.
	 * around_server and E10_ELK use their own rules below, and every other type is NORMAL.
	 */
	private static String getdeployType(String serverName) {
		if (SystemUtils.IS_OS_WINDOWS) {
			return ServerDeployTypeEnum.NORMAL.getDeployType();
		}
		List<Map<String, Object>> resultList =
				ServerMachineManager.getInstance().queryByServerNameNew(serverName);
		if (ObjectUtils.isEmpty(resultList)) {
			LogUtil.writeLog("serverDeployType", "", "没有查到服务部署类型，serverName=" + serverName);
			return "";
		}
		Map<String, Object> map = resultList.get(0);
		String deployType = (String)map.get("deploy_type");
		if (StringUtils.isNotBlank(deployType)) {
			return deployType;
		}

		String serverType = (String)map.get("server_type");
		if ("E10_MICRO".equals(serverType)) {
			if (isContainer()) {
				// 容器化部署的微服务都是k8s部署
				return ServerDeployTypeEnum.K8S.getDeployType();
			}
			return ServerDeployTypeEnum.NORMAL.getDeployType();
		}

		if ("around_server".equals(serverType)) {
			// Read before the e10-front rename, because it is a global flag that does not depend
			// on the name.
			String properties = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "aroundContainer");
			// The front end is recorded under nginx in the around-config and around_server lookups
			// below, so those lookups use that name.
			if ("e10-front".equals(serverName)) {
				// serverName=e10-front 要转成nginx去查安装类型
				serverName = "nginx";
			}
			// With container-based middleware, a service not flagged "1" in the around config is
			// one the installer deployed, so it is reported as DOCKER.
			if ("1".equals(properties)) {
				// 判断一把部署的中间件是否是已安装
				String aroundType = PropUtil.getProperties(InstallConstant.AROUND_CONFIG_PATH, serverName);
				if (!"1".equals(aroundType)) {
					return ServerDeployTypeEnum.DOCKER.getDeployType();
				}
			}

			List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType(serverName);
			Integer aroundInstallType = null;
			if (ObjectUtils.isEmpty(mapList) ) {
				LogUtil.writeLog("serverDeployType", "", "在around_server没有查到周边服务，serverName=" + serverName);
				return "";
			}
			aroundInstallType = (Integer)mapList.get(0).get("install_type");


			// install_type 0 maps to NORMAL and 2 to DOCKER.
			if (aroundInstallType == 0) {
				return ServerDeployTypeEnum.NORMAL.getDeployType();
			}
			if (aroundInstallType == 2) {
				return ServerDeployTypeEnum.DOCKER.getDeployType();
			}

			// Only nginx in a container install becomes K8S here; other around services, or nginx
			// outside containers, drop to the final NORMAL return.
			if (aroundInstallType == 1 || isServerHadInstall(serverName)) {
				if(isContainer() && "nginx".equals(serverName)){
					// 容器化部署的以k8s去部署
					return ServerDeployTypeEnum.K8S.getDeployType();
				}
			}
		}

		// filebeat is always NORMAL. Other ELK services become DOCKER only when the global
		// aroundContainer flag is "1".
		if ("E10_ELK".equals(serverType)) {
			// 特殊服务
			if ("filebeat".equals(serverName)) {
				return ServerDeployTypeEnum.NORMAL.getDeployType();
			}
			if (isAroundServerContainerEnv()) {
				// 所有容器化默认是容器化部署
				return ServerDeployTypeEnum.DOCKER.getDeployType();
			}
			return ServerDeployTypeEnum.NORMAL.getDeployType();
		}
		return ServerDeployTypeEnum.NORMAL.getDeployType();
	}


	/**
	 * 判断中间件是否手动安装
	 *
	 * @Description 判断中间件是否手动安装
	 */
	public static boolean isServerHadInstall(String serverName) {
		// Only the exact value "1" under the service name in the around config means installed; a
		// missing key or any other value means not.
		String hadInstall = PropUtil.getProperties(InstallConstant.AROUND_CONFIG_PATH, serverName);
		return hadInstall != null && "1".equals(hadInstall);
	}


	/**
	 * 判断周边服务是否容器化部署
	 *
	 * @Description 判断周边服务是否容器化部署
	 * @return boolean
	 */
	public static boolean isAroundServerContainerEnv() {
		String properties = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "aroundContainer");
		return "1".equals(properties);
	}


	/**
	 * 获取e10内网地址
	 *
	 * @param taskId
	 * @Description
	 */
	public static String getInnerE10Addr(String taskId) {
		if (isAdd(taskId) || StringUtils.isBlank(taskId)) {
			taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
		}
		List<Map<String, Object>> mapList =
				MicroServerManager.getInstance().queryByTaskIdAndServerName(taskId,"nginx");
		if (mapList == null || mapList.size() ==0) {
			mapList = MicroServerManager.getInstance().queryInfoByServerName("nginx");
		}
		if(mapList == null || mapList.size() == 0){
			return "";
		}
		Map<String, Object> objectMap = mapList.get(0);
		String ip = (String)objectMap.get("ip");
		String serverPort = (String)objectMap.get("server_port");
		if (!StringUtils.isEmpty(ip) && !StringUtils.isEmpty(serverPort)) {
			return "http://" + ip + ":" + serverPort;
		}
		return "";
	}

	/**
	 * 获取e10外网地址
	 *
	 * @param taskId
	 * @Description 获取e10外网地址
	 */
	public static String getOuterE10Addr(String taskId) {
		if (ServiceUtil.isAdd(taskId)) {
			taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
		}
		List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");
		if (ObjectUtils.isEmpty(mapList)) {
			return "";
		}
		String port = (String)mapList.get(0).get("port");
		String ip = (String)mapList.get(0).get("ip");

		String e10Ip = getE10Ip(taskId);
		if(StringUtils.isNotBlank(e10Ip)){
			ip = e10Ip;
		}
		if (ip.startsWith("http")) {
			return ip+":"+port;
		}
		return "http://"+ip+":"+port;
	}

	/**
	 * 获取单节点nginx的ip
	 *
	 * @param taskId
	 * @return
	 * @Description
	 */
	private static String getE10Ip(String taskId) {
		// Returns "" unless the task is single-node. A configured protocolAndIp is used unless it
		// is blank or contains 127.0.0.1. Otherwise the first local IPv4 address from NacosService
		// is used. If listing local addresses throws SocketException, the configured value is
		// returned as it was.
		if(!ServiceUtil.isQuickSingleAlone(taskId)){
			return "";
		}
		String ip = InstallConfigUtil.getConfig(taskId, "protocolAndIp");

		if(StringUtils.isNotBlank(ip) && !ip.contains("127.0.0.1")){
			return ip;
		}

		try {
			List<String> localIPv4List = NacosService.getLocalIPv4List();
			if (ObjectUtils.isEmpty(localIPv4List)) {
				LogUtil.writeLog("没有获取到符合要求的本机ip");
				return "";
			}
			LogUtil.writeLog("获取到的本机ip为" + String.join(",", localIPv4List));
			ip = localIPv4List.get(0);
			LogUtil.writeLog("最终使用的本机ip为：" + ip);
		} catch (SocketException e) {
			LogUtil.writeErrorLog("获取本机ip异常，原因：", e);
		}
		return ip;
	}

	/**
	 * Runs the hostname command on the machine that owns the ip, passing its id as both target
	 * machine and targetPage. A reply containing "status" is treated as a JSON envelope and yields
	 * data only when status is 1. Any other reply is raw command output. Newlines are stripped
	 * either way, so "node1\n" becomes "node1".
	 */
	public static String getHostName(String ip) {
		MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
		if (ObjectUtils.isEmpty(machineInfoByIp)) {
			return "";
		}
		String machineId = machineInfoByIp.getId();
		String hostname = ServiceUtil.doLinuxNew(machineInfoByIp.getId(), machineId, "", "hostname", "", "");
		if (StringUtils.isBlank(hostname)) {
			return "";
		}
		if (hostname.contains("status")) {
			com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSON.parseObject(hostname);
			Integer status = (Integer)jsonObject.get("status");
			if (status != null&&status == 1) {
				String data = (String)jsonObject.get("data");
				data = data.replace("\n", "");
				return data;
			}
			return "";
		}
		hostname = hostname.replace("\n", "");
		return hostname;
	}

	/**
	 * Runs cmds under bash -c. On the master monitor this happens locally through UtilShell, with
	 * a 600000 ms (10 minute) timeout and an optional working directory. Elsewhere the arguments
	 * are joined with a split marker and posted to the robot server on the target machine's ip.
	 * For example, "hostname" becomes "bash##monitor-split##-c##monitor-split##hostname". Blank
	 * cmds return null before anything runs.
	 */
	public static String doLinuxNew(String targetMachineId, String targetPage, String dataType, String cmds, String mark, String director) {
		boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
		if (org.apache.commons.lang3.StringUtils.isBlank(cmds)) {
			return null;
		}
		String response;
		if (isMonitorMaster) {
			File excPath = null;
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(director)) { // 路径不为空，指定路径执行命令
				excPath = new File(director);
			}
			List<String> list = new ArrayList<>();
			list.add("bash");
			list.add("-c");
			list.add(cmds);
			response = UtilShell.getInstance().doLinuxShell(list, excPath, System.lineSeparator(), 600 * 1000L, "", "utf-8");
		} else {
			// 1800 * 1000 is 1,800,000 ms, or 30 minutes; it fits in an int before widening to
			// long.
			long overTime = 1800 * 1000;
			String monitorSplit = "##monitor-split##";

			cmds = "bash" + monitorSplit + "-c" + monitorSplit + cmds;
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("shellPath", cmds);
			paramMap.put("overTime", overTime);
			paramMap.put("mark", mark);
			paramMap.put("execPath", director);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);
			MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
			response = HttpClient.doPostSecurity("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", targetMachine.getIp(), paramMap, 30 * 60 * 1000, 15000);
		}
		return response;
	}


	/**
	 * Counts only desktop Windows: os.name must start with "Windows" but not with "Windows
	 * Server". A "Windows Server ..." name and a "Linux" name both return false.
	 */
	public static boolean isWinPc() {
		String osName = System.getProperty("os.name");
		//判断是否以Windows开头
		if (!osName.startsWith("Windows")) {
			return false;
		}
		//Windows Server 不是桌面版，不算是个人电脑
		if (osName.startsWith("Windows Server")) {
			return false;
		}
		return true;
	}

	/**
	 * windows本地安装 并且是单节点部署的情况下才会使用本机ip
	 *
	 * @param taskId
	 * @return boolean
	 * @Description
	 */
	public static boolean useLocalhost(String taskId){
		// Needs both a desktop Windows host and a single sub_mode task.
		return isWinPc() && ServiceUtil.isQuickSingleAlone(taskId);
	}

	/**
	 * 获取安装状态
	 *
	 * @param
	 * @return int
	 * @Description
	 */
	public static int getInstallStatus() {
		// No current task gives NONE. Any successful task forces STARTED, whatever the current
		// task's status. Otherwise the current task's status column is returned as is, and an
		// exception returns the literal 5.
		try {
			// 获取当前最新任务
			Map<String, Object> currentTask = ServerInstallTaskManager.getInstance().getCurrentTask();
			if (ObjectUtils.isEmpty(currentTask)) {
				return InstallStatus.NONE.getStatus();
			}
			String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
			if (StringUtils.isNotBlank(successTaskId)) {
				// 有成功的数据说明肯定安装开始了
				return InstallStatus.STARTED.getStatus();
			}
			return (Integer)currentTask.get("status");
		} catch (Exception e) {
			e.printStackTrace();
			return 5;
		}
	}



	/**
	 * 获取docker的内网ip
	 *
	 * @param
	 * @return java.lang.String
	 * @Description
	 */
	public static String getDockerIp() {
		// Passes an empty task id to the config lookup and falls back to a built-in default
		// address when nothing is configured.
		String dockerIp = InstallConfigUtil.getConfig("","dockerIp");
		if (StringUtils.isNotBlank(dockerIp)) {
			return dockerIp;
		}
		return "172.17.0.1";
	}


	/**
	 * 获取部署类型
	 *
	 * @param taskId
	 * @return java.lang.String
	 * @Description
	 */
	public static String getDeployment(String taskId){
		// Checked in priority order: a containerized task gives "containerized", then peripheral
		// container middleware gives "peripheral_containerized", otherwise "non_containerized".
		// isContainerServer receives an empty server name here.
		boolean container = isContainer(taskId);
		String deploy = "";
		if (container){
			return "containerized";
		}
		boolean containerServer = isContainerServer("");
		if (containerServer) {
			return "peripheral_containerized";
		}
		return "non_containerized";
	}



	/**
	 * 获取前台服务的路径
	 *
	 * @param
	 * @return java.util.List<weaver.monitor.rule.common.ui.bean.FrontInfo>
	 * @Description
	 */
	public static List<FrontInfo> getFrontInfoList() {
		// Logs the found entries as JSON, or notes that nothing was found. It returns null both
		// when no front service exists and when an exception occurs.
		try {
			List<FrontInfo> frontInfos = getFrontInfos();
			if (ObjectUtils.isNotEmpty(frontInfos)) {
				LogUtil.writeLog("frontInfo","", "获取到的前端信息为："+JSON.toJSONString(frontInfos));
			}else{
				LogUtil.writeLog("frontInfo","", "获取到的前端信息为空");
			}
			return frontInfos;
		} catch (Exception e) {
			LogUtil.writeErrorLog("frontInfo", "获取前端服务信息异常，原因：", e);
			return null;
		}
	}

	/**
	 * Prefers e10-front rows with status 4 and falls back to nginx rows with status 4, recording
	 * which one was used. Each install path is normalized. The build directory is
	 * installPath/nginx/build for e10-front and installPath/build for nginx, so "/a/./f" becomes
	 * "/a/f" with build "/a/f/nginx/build". The status cast needs an Integer column.
	 */
	private static List<FrontInfo> getFrontInfos() {

		List<Map<String, Object>> frontList =
				ServerMachineManager.getInstance().queryByServerNameNew("e10-front");
		List<Map<String, Object>> frontCollect =
				frontList.stream().filter(s -> (int)s.get("status") == 4).collect(Collectors.toList());

		boolean haveFront = true;
		if (ObjectUtils.isEmpty(frontCollect)) {
			haveFront = false;
			// 去查询nginx相关的信息
			List<Map<String, Object>> nginxList =
					ServerMachineManager.getInstance().queryByServerNameNew("nginx");
			frontCollect =
					nginxList.stream().filter(s -> (int)s.get("status") == 4).collect(Collectors.toList());
		}

		if(ObjectUtils.isEmpty(frontCollect)){
			LogUtil.writeLog("frontInfo","没有获取到前端服务的信息");
			return null;
		}
		List<FrontInfo> frontInfos = new ArrayList<>();
		if (ObjectUtils.isNotEmpty(frontCollect)) {
			for (Map<String, Object> map : frontCollect) {
				FrontInfo frontInfo = new FrontInfo();
				frontInfo.setServerId((String)map.get("id"));
				frontInfo.setMachineId((String)map.get("machine_id"));
				// 根据machineid查ip
				MachineInfo machineInfoById =
						MachineInfoManager.getInstance().getMachineInfoById(frontInfo.getMachineId());
				if(machineInfoById != null){
					frontInfo.setIp(machineInfoById.getIp());
				}
				// 去把/./这种冗余去除
				// 定义源字符串路径
				String pathString = (String)map.get("install_path");

				// 将字符串转换为Path对象
				Path path = Paths.get(pathString);

				// 使用normalize()方法将路径规范化
				Path normalizedPath = path.normalize();
				frontInfo.setInstallPath(normalizedPath.toString());
				String buildPath = "";
				if (haveFront) {
					buildPath = frontInfo.getInstallPath() + File.separator + "nginx" + File.separator + "build";
				}else{
					buildPath = frontInfo.getInstallPath() + File.separator  + "build";
				}
				frontInfo.setBuildPath(Paths.get(buildPath).normalize().toString());
				// getPodName does not depend on the row, so every entry receives the same value;
				// it is set only when non-blank.
				String podName = getPodName();
				LogUtil.writeLog("获取到的podName为："+podName);
				if (StringUtils.isNotBlank(podName)) {
					frontInfo.setPodName(podName);
				}
				frontInfos.add(frontInfo);

			}
		}
		return frontInfos;
	}

	/**
	 * Takes the first ServerInfo recorded for e10-front and returns its machine's machine name, or
	 * "" when either is missing.
	 */
	private static String getPodName() {
		ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
		List<ServerInfo> serverInfos = serverInfoManager.getServerInfosByServerName("e10-front");
		if (ObjectUtils.isEmpty(serverInfos)) {
			LogUtil.writeLog("从serverInfo没有查到e10-front相关的信息");
			return "";
		}
		ServerInfo serverInfo = serverInfos.get(0);
		if(ObjectUtils.isEmpty(serverInfo.getMachineInfo()) ){
			LogUtil.writeLog("从serverInfo没有查到e10-front的serverInfo.getMachineInfo()相关的信息");
			return "";
		}
		return serverInfo.getMachineInfo().getMachineName();
	}


	/**
	 * 打开监控升级的入口
	 *
	 * @return
	 * @Description
	 */
	public static boolean isOpenMonitorUpgrade(){
		// 1.本地开关确认下 1表示打开
		String openMonitorUpgrade =
				PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "openMonitorUpgrade");
		// A local switch of "1" opens the entry unconditionally; the checks below apply only
		// without it.
		if ("1".equals(openMonitorUpgrade)) {
			return true;
		}
		// 2.没有安装任务则不打开
		List<String> allTask =
				ServerInstallTaskManager.getInstance().queryAllTaskId();
		if (ObjectUtils.isEmpty(allTask)) {
			return false;
		}

		// 3.查询最新成功的任务
		String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
		if (StringUtils.isBlank(successTaskId)) {
			return false;
		}
		String config =
				InstallConfigUtil.getConfig(successTaskId, "autoInstall");
		// An autoInstall task keeps the entry closed unless that task is containerized.
		if (StringUtils.isNotBlank(config)&&"1".equals(config)) {
			if (!isContainer(successTaskId)) {
				return false;
			}
		}
		// successTaskId was already checked non-blank above, so reaching this line returns true.
		return ObjectUtils.isNotEmpty(successTaskId);
	}

	/**
	 * 是否加载了license
	 *
	 * @param
	 * @return boolean
	 * @Description
	 */
	public static boolean isLoadLicense(){
		// Requires a successful task whose license config is exactly "1".
		String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
		if (StringUtils.isBlank(successTaskId)){
			return false;
		}
		String loadLicense = InstallConfigUtil.getConfig(successTaskId, "license");
		return "1".equals(loadLicense);
	}


	/**
	 * 获取所有服务的目录，不传参获取所有，传参只去单独服务的
	 *
	 * @param
	 * @return
	 * @Description 获取所有服务的目录，
	 */
	public static List<Map<String, Object>> getE10ServerInfo(){
		return getE10ServerInfo("");
	}
	/**
	 * Returns null unless Nacos runs standalone. Otherwise it builds one entry per successful row,
	 * or only rows whose server_name equals name when name is non-blank. Each entry holds
	 * serverName, a config-center path when setConfigPath sets one, and the machine's ip when
	 * known.
	 */
	public static List<Map<String, Object>> getE10ServerInfo(String  name){

		if(!NacosService.isStandAlone()){
			return null;
		}
		List<Map<String, Object>> allSuccess = ServerMachineManager.getInstance().getAllSuccess();

		List<Map<String, Object>> newList = new ArrayList<>();
		for (Map<String, Object> success : allSuccess) {
			String serverName = (String)success.get("server_name");
			if(StringUtils.isNotBlank(name)&&!name.equals(serverName)){
				continue;
			}
			Map<String, Object> map = new HashMap<>();
			map.put("serverName", serverName);
			String installPath = (String)success.get("install_path");
			setConfigPath(map, serverName, installPath);
			String machineId = (String)success.get("machine_id");

			MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
			if (machineInfoById != null&&StringUtils.isNotBlank(machineInfoById.getIp())) {
				map.put("ip", machineInfoById.getIp());
			}
			newList.add(map);
		}
		return newList;

	}

	/**
	 * ecode-ide, weaver-serverless and weaver-intunifyauth-backserver get no configPath key.
	 * weaver-im-leveldb uses the parent of its install path, so "/x/im/leveldb" gives
	 * "/x/im/webapps/ROOT/WEB-INF/classes/weaver/config/config-center". The path keeps forward
	 * slashes.
	 */
	private static void setConfigPath(Map<String, Object> success, String serverName, String installPath) {


		// 这几个服务不设置配置路径
		if ("ecode-ide".equals(serverName) || "weaver-serverless".equals(serverName)|| "weaver-intunifyauth-backserver".equals(serverName)) {
			return;
		}
		String configPath = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center";
		if ("weaver-im-leveldb".equals(serverName)) {
			configPath = new File(installPath).getParent() + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center";
		}
		success.put("configPath", configPath);


	}
	/**
	 * 是否是单机安装
	 *
	 * @param
	 * @return boolean
	 * @Description
	 */
	public static boolean checkDeploy(){
		// Requires a successful task, then accepts either a single sub_mode install or any Windows
		// host.
		String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
		// 轻量化单节点 或 windows中安装的才去配置对应的nginx地址
		if (StringUtils.isBlank(successTaskId)) {
			return false;
		}
		return isQuickSingleAlone(successTaskId) || SystemUtils.IS_OS_WINDOWS;
	}

	/**
	 * 根据serverName 获取nginx的地址
	 *
	 * @param serverName
	 * @param taskId
	 * @return java.lang.String
	 * @Description
	 */
	public static String getServerNginxAddr(String serverName, String taskId) {
		List<Map<String, Object>> mapList =
				ServerMachineManager.getInstance().queryByTypeAndName(taskId, "E10_MICRO", serverName);
		if (ObjectUtils.isEmpty(mapList)) {
			LogUtil.writeLog("【getServerNginxAddr】" + "serverName=" + serverName + ",未查到相关信息");
			return "";
		}
		// 查询nginx是否安装
		if (isServerHadInstall("nginx")) {

		}
		return "";

	}

	/**
	 * 获取E10版本号
	 *
	 * @param
	 * @return
	 * @Description
	 */
	public static String getE10Version() {
		// Uses the latest successful task, or the current install task when none has succeeded. It
		// returns "" when that task's step file does not show init_db as "1". A failed connection,
		// a null result, a blank version or an exception returns null. Otherwise the version from
		// the last row read is returned.
		String dataId = "weaver-security-framework-service.properties";
		String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
		if(StringUtils.isBlank(taskId)){
			taskId = ServerInstallTaskManager.getInstance().getCurrentInstallTaskId();
		}
		String initDb = PropUtil.getProperties(InstallConstant.PACKAGE_PATH + "step" + File.separator + taskId, "init_db");
		if(!"1".equals(initDb)){
			return "";
		}

		String sql = "select * from ec_version";
		// The connection comes from the configuration identified by the security-framework data id
		// and is closed by try-with-resources.
		try (java.sql.Connection conn = DBUtil.getConnByDataId(dataId,taskId)) {
			if (conn == null) {
				return null;
			}
			ResultSet resultSet = JdbcUtil.excuteQuery(conn, sql);
			if (resultSet == null){
				LogUtil.writeLog("sql = " + sql + ", 执行结果为null, url = " + conn.getMetaData().getURL() + ", username = "
						+ conn.getMetaData().getUserName());
				return null;
			}
			String version = "";
			// Every row overwrites version, so with several rows the last one read wins.
			while (resultSet.next()) {
				version = resultSet.getString("version");
			}
			if (StringUtils.isBlank(version)) {
				LogUtil.writeLog("从OA数据库获取到E10的版本信息为空");
				return null;
			}
			return version;
		} catch (Exception e) {
			LogUtil.writeErrorLog("getE10Version发生异常，原因：", e);
			return null;
		}

	}


	/**
	 * 获取服务的访问地址，容器化部署时返回weaver-im的地址
	 *
	 * @param taskId
	 * @return
	 * @Description
	 */
	public static String getDomainAddr(String taskId,String serverName) {
		// 判断nginx是否已经安装
		boolean serverHadInstall = ServiceUtil.isServerHadInstall("nginx");
		List<Map<String, Object>> mapList =
				MicroServerManager.getInstance().queryByServerNameAndTid(serverName, taskId);
		// The service must have a micro-server row for the task, or no address is built.
		if (ObjectUtils.isEmpty(mapList)) {
			return "";
		}
		// Any container install, whether the given task or the default one, returns the fixed
		// in-cluster weaver-im address for every service name.
		if (ServiceUtil.isContainer(taskId) || ServiceUtil.isContainer()) {
			return "http://weaver-im:29090";
		}

		String ip = "";
		String port = "";
		// 已安装，或者在windows上安装，直接通过微服务表取ip+port
		if (serverHadInstall || cn.hutool.system.SystemUtil.getOsInfo().isWindows()) {
			// 取ip+port
			Map<String, Object> map = mapList.get(0);
			ip = (String)map.get("ip");
			port = (String)map.get("serverPort");
		} else {
			// 未安装，在around表中查ip，从nginx的安装配置中读取端口
			List<Map<String, Object>> nginxMaps =
					AroundServerManager.getInstance().queryByType("nginx");
			if (ObjectUtils.isEmpty(nginxMaps)) {
				return "";
			}
			Map<String, Object> map = nginxMaps.get(0);
			ip = (String)map.get("ip");
			String nginxConfigPath =
					InstallConstant.PACKAGE_PATH + "ansible-" + "nginx" + File.separator + "nginx" + ".yml";
			// 去文件中取端口
			String portKey = getNginxPortKey(serverName);
			port = PropUtil.getProperties(nginxConfigPath, portKey);
		}
		return "http://" + ip + ":" + port;
	}

	/**
	 * weaver-im and weaver-intunifyauth-backserver have their own port keys; every other name uses
	 * the front-end port key.
	 */
	private static String getNginxPortKey(String projectName) {
		if ("weaver-im".equals(projectName)) {
			return "IM_SERVER_PORT";
		}
		if ("weaver-intunifyauth-backserver".equals(projectName)) {
			return "E10_WEAVER_INTUNIFYAUTH_BACKSERVER_PORT";
		}
		return "E10_FRONT_PORT";
	}

	/**
	 * 是否是ipv6
	 *
	 * @param ip
	 * @return boolean
	 * @Description
	 */
	public static boolean isIpv6(String ip){
		// Recognizes only the bracketed form, so "[::1]" is true and a bare "::1" is false.
		return ip.startsWith("[");
	}


	/**
	 * 获取特殊应用集成了什么内容
	 *
	 * @param
	 * @return java.lang.String
	 * @Description 获取特殊应用集成了什么内容 本地读取InstallationType.json文件
	 */
	public static String getSpecialApp(){

		// Joins the file's lines and parses them as JSON. A missing file or an empty object gives
		// "", while a missing specialApp key gives null.
		String filePath = InstallConstant.ECOLOGY_INSTALL +  "InstallationType.json";
		File file = new File(filePath);
		if (!file.exists()) {
			return "";
		}
		List<String> contents = FileUtil.getLineContendByChart(file, "utf-8");
		String read = String.join(System.lineSeparator(), contents);
		com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSON.parseObject(read);
		if (ObjectUtils.isEmpty(jsonObject)) {
			return "";
		}
		return (String)jsonObject.get("specialApp");

	}


	/**
	 * 获取sapi的token
	 *
	 * @param taskId
	 * @return java.lang.String
	 * @Description
	 */
	public static String getSapiToken(String taskId) {
		// 获取最后安装成功的taskId
		if (!ServiceUtil.isNormal(taskId)) {
			taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
		}
		String token = null;
		try {
			if (NacosService.useLocalConfig(taskId)) {
				String filePath = InstallConstant.PACKAGE_PATH + "nacos" + File.separator + taskId + File.separator + "target"
						+ File.separator + "weaver-framework-configcenter-proxy-service.properties";

				token = PropUtil.getProperties(filePath, "weaver.framework.configcenter.proxy.token");
			} else {
				token = NacosUtil.getSingleConfigByDataId("weaver-framework-configcenter-proxy-service.properties",
						"weaver.framework.configcenter.proxy.token", taskId);
			}
		} catch (Exception e) {
			LogUtil.writeErrorLog("获取sapiToekn发生异常，原因：", e);
		}
		return token;
	}

	/**
	 * Passes straight through to the task's leveldbDeployMode config value.
	 */
	public static String getLeveldbDeployMode(String taskId){
		return InstallConfigUtil.getConfig(taskId,"leveldbDeployMode");
	}
}
