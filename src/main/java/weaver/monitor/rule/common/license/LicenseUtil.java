package weaver.monitor.rule.common.license;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.common.lndevops.util.LN;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.LicenseService;
import weaver.monitor.rule.common.ui.util.LicenseDBUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Most work is done in static methods. The instance methods (endingLicense, uploadLicense,
 * reloadLicense, updateVersion, updateDevOpsUrl and parseRs) read no instance fields, so any new
 * LicenseUtil behaves the same as any other.
 */
@SuppressWarnings("all")
public class LicenseUtil {

	private static final String UPDATE_VERSION_POST_URL = "/sapi/bs/license/updateVersion";
	private static final String DEV_OPS_POST_URL = "/sapi/bs/license/updateDevOpsUrl";
	/**
	 * The reload path is used by reloadLicenseChange (master branch only), reloadLicenseConfirm
	 * and reloadLicense; the container variants spell the same path out inline.
	 */
	private static final String RELOAD_LICENSE = "/sapi/bs/license/reloadLicense";
	private static Logger logger = Logger.getLogger(LicenseUtil.class);
	/**
	 * Filled lazily by getDbid under the LicenseUtil class lock and kept for the life of the
	 * class.
	 */
	private static String DBID = null;
	/**
	 * Both beans are looked up once, when the class is initialized, not on each call.
	 */
	private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
	private static LN ln = (LN) SpringContextUtil.getBean(LN.class);

	/**
	 * 从jsonObject的各项中解析serviceName，返回服务名列表；无可解析项时返回null
	 * 
	 * @return
	 */
	public static List<String> getLicenseServiceNames(JSONObject jsonObject) {
		// A null jsonObject makes keySet throw; the exception is logged, valueSet stays null, and
		// the method returns null.
		Set<String> valueSet = null;
		try {
			valueSet = jsonObject.keySet();
		} catch (Exception e) {
			logger.info("解析jsonObject失败：" + e.getMessage());
		}

		// An empty object also returns null, not an empty list, so callers must handle null.
		if (null == valueSet || valueSet.size() < 1) {
			return null;
		}
		List<String> serviceNameList = new ArrayList<String>();
		for (String serviceKey : valueSet) {
			try {
				// An entry that cannot be read as an object is logged and skipped, as is one whose
				// serviceName is missing or empty. For example,
				// {"a":{"serviceName":"x"},"b":{"serviceName":""}} gives ["x"].
				JSONObject jsonValue = jsonObject.getJSONObject(serviceKey);
				String serviceName = jsonValue.getString("serviceName");
				if (null != serviceName && serviceName.length() > 0) {
					serviceNameList.add(serviceName);
				}
			} catch (Exception e) {
				logger.info("解析jsonObject中服务名异常：" + e.getMessage());
			}
		}
		// This can be an empty list when no entry yields a name.
		return serviceNameList;
	}

	/**
	 * 获取dbid，获取值后进行缓存，后续直接返回缓存值
	 * 
	 * @return
	 */
	public static String getDbid() {
		// Uses the same monitor as the static synchronized failed and successed methods, so those
		// calls wait while the database lookup runs.
		synchronized (LicenseUtil.class) {
			if (null == DBID) {
				// A null result is not cached, so the lookup runs again on the next call until it
				// returns a value.
				DBID = LicenseDBUtil.getDBid();
			}
			return DBID;
		}
	}

	/**
	 * true 入参错误或缺失 false入参正常
	 * 
	 * @param param
	 * @return
	 */
	private static boolean checkParamMsg(String param) {
		// Returns true for null, for "" and for whitespace only: "  " trims to "" and counts as
		// missing.
		if (null == param || param.length() < 1 || "".equals(param.trim())) {
			return true;
		}
		return false;
	}

	/**
	 * license文件发布在运维平台的路径
	 */
	private static String MONITOR_SAVELICENSE_PATH = RuntimeUtil.getWebAppRootPath() + File.separator + "WEB-INF"
			+ File.separator + "license";

	/***
	 * 获取安全服务最终使用的服务名
	 * 
	 * @param serverName
	 * @return
	 */
	public static String getFinalSecurityServiceName(String serverName) {
		// Takes the server name of the first match. When nothing matches, it logs an error and
		// returns "", and callers then use "" as their lookup key.
		List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.UPGRADE)
				.getServerInfoByServerNameOrServerInclude(serverName);
		if (null != infoList && infoList.size() >= 1) {
			return infoList.get(0).getServerName();
		} else {
			logger.error("严重异常getFinalSecurityServiceName-->根据" + serverName + "//获取不到当前服务信息infoListsize=0,请排查:"
					+ "getServerInfoByServerNameOrServerInclude方法查询结果");
			return "";
		}
	}

	/**
	 * 执行收尾流程，修改监测平台DevOps地址和对应的版本号
	 * 
	 * @return true 成功 false 失败
	 */
	public boolean endingLicense(String version, String devOpsUrl) {
		ServerInfo serverInfo = null;
		try {
			// The instance is looked up under the resolved service name. A lookup exception is
			// printed and leaves serverInfo null.
			List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER)
					.getServerInfosByServerName(getFinalSecurityServiceName("weaver-security-framework-service"));
			if (null != securityInfoList && securityInfoList.size() > 0) {
				for (ServerInfo securityInfo : securityInfoList) {
					int serverStatus = securityInfo.getServerstatus();
					// Prefers the first instance whose status is 6 and otherwise falls back to the
					// first in the list. For example, statuses [3, 6, 6] select the second
					// instance, and [3, 4] select the first. getIsMasterNode and uploadLicense use
					// the same selection.
					if (6 == serverStatus) {
						serverInfo = securityInfo;
						break;
					}
				}
				if (null == serverInfo) {
					serverInfo = securityInfoList.get(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (serverInfo == null) {
			// If no security service instance is found, this counts as success and the two update
			// calls are never made.
			return true;
		}
		String port = serverInfo.getServerport();
		String ip = serverInfo.getMachineInfo().getIp();

		// Both updates always run, because both flags are computed before the check. The DevOps
		// URL is therefore still sent when the version update has failed.
		boolean updateVersionFlag = updateVersion(ip, port, version);
		boolean updateDevOpsUrlFlag = updateDevOpsUrl(ip, port, devOpsUrl);

		if (updateVersionFlag && updateDevOpsUrlFlag) {
			logger.info("收尾工作全部完成");
			// 两个都成功返回true 有一个或者两个都失败了，返回false
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when the response parses and its status is 1. A null body, unparsable text
	 * or a missing status (the unboxing of a null Integer throws) is swallowed and gives false.
	 */
	private boolean parseRs(String resp) {
		try {
			if (resp == null) {
				return false;
			}
			JSONObject obj = JSON.parseObject(resp);
			if (obj.getInteger("status") == 1) {
				return true;
			}
			return false;
		} catch (Exception e) {

		}
		return false;
	}

	/***
	 * 返回失败结果
	 * 
	 * @param message
	 * @return
	 */
	public static synchronized Object failed(Object message) {
		// Builds {"status":0,"message":message} and wraps it in an HttpResponse. Like successed,
		// it locks the LicenseUtil class, which is the same monitor getDbid uses.
		JSONObject resObj = new JSONObject();
		resObj.put("status", 0);
		resObj.put("message", message);
		return HttpResponse.createInstance(resObj);
	}

	/**
	 * 返回成功参数 参数一：返回数据 参数二：类型，0已提交成功，1需要确认提交
	 * 
	 * @param data
	 * @return
	 */
	public static synchronized Object successed(Object data, String type) {
		// Same envelope as failed, but with status 1 and an extra type field that tells the caller
		// whether a confirmation round is still needed.
		JSONObject resObj = new JSONObject();
		resObj.put("status", 1);
		resObj.put("message", data);
		resObj.put("type", type);
		return HttpResponse.createInstance(resObj);
	}

	/**
	 * Chooses between local calls and agent calls for the reload and update steps. It returns
	 * false when no instance is found, so those steps then go through the agent branch.
	 */
	public static Boolean getIsMasterNode() {
		ServerInfo serverInfo = null;
		try {
			List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER)
					.getServerInfosByServerName(getFinalSecurityServiceName("weaver-security-framework-service"));
			if (null != securityInfoList && securityInfoList.size() > 0) {
				for (ServerInfo securityInfo : securityInfoList) {
					int serverStatus = securityInfo.getServerstatus();
					if (6 == serverStatus) {
						serverInfo = securityInfo;
						break;
					}
				}
				if (null == serverInfo) {
					serverInfo = securityInfoList.get(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (serverInfo == null) {
			return false;
		}

		String machine_id = serverInfo.getMachineInfo().getId();
		// The answer comes from MachineInfoManager for the machine that hosts the selected
		// instance.
		return MachineInfoManager.getInstance().isMasterMonitor(machine_id);
	}
	
	
	public static String  makeLicensecode(){
		// A new LicenseService is made on every call, and the code is worked out again each time.
		// That code is the base name of every license file handled here.
		return new LicenseService().getLicenseCodeByService();
	}
	

	
	public static boolean  bakupLicenseFile(){
		// In a container the service's files are not reachable, so the backup is skipped and
		// reported as success.
		if (ContainerUtil.isContainerDeploy()) {
			logger.info("容器环境不对安全服务进行备份license,无法备份");
			return true;
		}
		// Only the first row returned for the service is used; its install_path, machine_id and ip
		// drive the rest of the method.
		List<Map<String, Object>> licenseInfo = MicroServerManager.getInstance()
				.queryByServerName(getFinalSecurityServiceName("weaver-security-framework-service"));
		// For example, install_path "/opt/sec" and code "abc" give
		// /opt/sec/webapps/ROOT/WEB-INF/license/abc.license, and the backup becomes
		// abc.license_bak in the same folder.
		String licenseDirPath = licenseInfo.get(0).get("install_path") + File.separator + "webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"license";
		String machine_id = licenseInfo.get(0).get("machine_id")+"";
		boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(machine_id);
		//文件名拼装加后缀
		String licenseCode = makeLicensecode();
		String absLicensePath = licenseDirPath + File.separator + licenseCode + ".license";
		
		if (isMonitorMaster) {
			String bakAbsLicensePath = licenseDirPath + File.separator + licenseCode + ".license_bak";
			logger.info("License服务部署在主节点，直接对文件进行备份:"+absLicensePath);
			File licneseServicePathLicenseFile = new File(absLicensePath);
			if (licneseServicePathLicenseFile.exists()) {
				logger.info("开始将源文件重命名为"+bakAbsLicensePath);
				// Any earlier backup is deleted first so that the rename can put the current file
				// in its place. Only one generation of backup is kept.
				if ( new File(bakAbsLicensePath).exists() ) {
					new File(bakAbsLicensePath).delete();
				}
				licneseServicePathLicenseFile.renameTo(new File(bakAbsLicensePath));
				logger.info("重命名成功"+bakAbsLicensePath);
				return true;
			}else {
				// With no current license file there is nothing to back up, and the method falls
				// through and returns false.
				logger.info("license服务下找不到对应的license文件，备份源文件失败");
			}
			
		}else {
			logger.info("--调用代理节点取重命名license文件");
			logger.info("---license服务不在主节点，需要传license文件到指定服务器");
			String ip = licenseInfo.get(0).get("ip")+"";
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("absLicensePath", absLicensePath);
			// On another node, the agent is asked to do the rename and is given the absolute path
			// as seen on that host. Only a response whose status is the string "1" counts as
			// success.
			String respon = HttpClient.doPostSecurity("bakupLicenseFile", "e-monitor-robot-e10", ip, map);
			if (null != respon && respon.length() > 0) {
				JSONObject jsonObject = JSON.parseObject(respon);
				String status = jsonObject.getString("status");
				if ("1".equals(status)) {
					logger.info("---文件备份成功");
					return true;
				}
			}	
		}
		logger.info("--备份上一次的licesne失败");
		return  false;
	}


	/**
	 * 将运维平台的license文件放到安全服务的license目录下，主节点直接拷贝，否则通过代理节点传输
	 * 
	 * @return
	 */
	public boolean uploadLicense() {
		if (ContainerUtil.isContainerDeploy()) {
			// In a container, uploadLicenseDocker does the upload instead, so this step reports
			// success without copying anything.
			logger.info("容器环境，不需要走代理上传，直接返回true，下一步的reloadlicense接口直接调用上传操作");
			return true;
		}
		
		ServerInfo serverInfo = null;
		try {
			List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER)
					.getServerInfosByServerName(getFinalSecurityServiceName("weaver-security-framework-service"));
			if (null != securityInfoList && securityInfoList.size() > 0) {
				for (ServerInfo securityInfo : securityInfoList) {
					int serverStatus = securityInfo.getServerstatus();
					if (6 == serverStatus) {
						serverInfo = securityInfo;
						break;
					}
				}
				if (null == serverInfo) {
					serverInfo = securityInfoList.get(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (serverInfo == null) {
			return false;
		}
		// The target is the license folder under the selected instance's install path, which is
		// the same layout bakupLicenseFile uses.
		String licenseDirPath = serverInfo.getInstallPath() + File.separator + "webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"license";

		String machine_id = serverInfo.getMachineInfo().getId();
		boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(machine_id);
		//文件名拼装加后缀
		if (isMonitorMaster) {
			// The source file must exist on this platform; if it is missing, both branches return
			// false before touching the target.
			String licensePath = MONITOR_SAVELICENSE_PATH + File.separator + makeLicensecode() + ".license";
			if (!new File(licensePath).exists()) {
				logger.info("运维平台不存在该文件" + MONITOR_SAVELICENSE_PATH);
				return false;
			}
			logger.info("--------------收尾工作1，开始拷贝文件到license目录下-------");
			// Success is judged by whether the target file exists after the copy, not by anything
			// copyFile returns.
			PropUtil.copyFile(licensePath, licenseDirPath + File.separator + makeLicensecode() + ".license");
			File file = new File(licenseDirPath + File.separator + makeLicensecode() + ".license");
			boolean uploadFlag = false;
			if (file.exists()) {
				uploadFlag = true;
			}
			logger.info("--------------收尾工作1，开始拷贝文件到license目录下-是否成功------" + uploadFlag);
			return uploadFlag;
		} else {
			logger.info("---license服务不在主节点，需要传license文件到指定服务器");
			String ip = serverInfo.getMachineInfo().getIp();
			String licensePath = MONITOR_SAVELICENSE_PATH + File.separator + makeLicensecode() + ".license";
			if (!new File(licensePath).exists()) {
				logger.info("运维平台不存在该文件" + MONITOR_SAVELICENSE_PATH);
				return false;
			}
			List<String> uploadList = new ArrayList<String>();
			uploadList.add(licensePath);
			logger.info("---开始向license服务代理节点传输lincense文件，ip:" + ip + "///uploadDirPath:" + licenseDirPath
					+ "///上传文件名：" + licensePath);
			// On another node, the file is pushed to the agent together with the target directory,
			// and parseRs judges the reply by its status field.
			String resp = HttpClient.postUpdateSecurity(ip, false, licenseDirPath, uploadList);
			logger.info("HTTP传输文件返回值:" + resp);
			boolean result = parseRs(resp);
			return result;
		}
	}
	
	/***
	 * 取消license更新，用备份文件还原license
	 */
	public static boolean cancleReloadLicense() {
		// The rollback uses the same first-row lookup and path layout as bakupLicenseFile, so both
		// resolve to the same .license and .license_bak files.
		List<Map<String, Object>> licenseInfo = MicroServerManager.getInstance()
				.queryByServerName(getFinalSecurityServiceName("weaver-security-framework-service"));
		String licenseDirPath = licenseInfo.get(0).get("install_path") + File.separator + "webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"license";
		String machine_id = licenseInfo.get(0).get("machine_id")+"";
		boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(machine_id);
		//文件名拼装加后缀
		String licenseCode = makeLicensecode();
		String absLicensePath = licenseDirPath + File.separator + licenseCode + ".license";
		if (isMonitorMaster) {
			String bakAbsLicensePath = licenseDirPath + File.separator + licenseCode + ".license_bak";
			File bakLicenseFile = new File(bakAbsLicensePath);
			// The backup must exist as a regular file. Without it the current license is left
			// alone and false is returned.
			if( bakLicenseFile.exists() && bakLicenseFile.isFile() ){
				File licenseFile = new File(absLicensePath);
				if (licenseFile.exists() && licenseFile.isFile()) {
					// The current license is deleted before the backup is renamed onto its name.
					licenseFile.delete();
				}
				bakLicenseFile.renameTo(new File(absLicensePath));
				logger.info("还原成功absLicensePath:"+absLicensePath);
				return true;
			}else{
				logger.info("没有备份的文件,无法还原bakAbsLicensePath:"+bakAbsLicensePath);
				return false;
			}
		}else {
			logger.info("--调用代理节点取重命名license文件");
			logger.info("---license服务不在主节点，需要传license文件到指定服务器");
			String ip = licenseInfo.get(0).get("ip")+"";
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("absLicensePath", absLicensePath);
			// On another node the agent performs the restore. As with the backup, only a status of
			// the string "1" counts as success.
			String respon = HttpClient.doPostSecurity("cancleReloadLicense", "e-monitor-robot-e10", ip, map);
			if (null != respon && respon.length() > 0) {
				JSONObject jsonObject = JSON.parseObject(respon);
				String status = jsonObject.getString("status");
				if ("1".equals(status)) {
					logger.info("---回滚成功");
					return true;
				}
			}
			
		}
		return false;
		
	}
	
	public static Map<String,String> getDockerLicneseMsg() {
		// The file is dockerLicense.properties in the external config path. It supplies the
		// security service's address when the platform runs in containers.
		File file = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "dockerLicense.properties");
		if (file.exists() && file.isFile()) {
			Properties properties = PropUtil.getProperties(file);
			try {
				String securityIP = properties.getProperty("securityIP");
				String securityPort = properties.getProperty("securityPort");
				if (null != securityIP && securityIP.length() > 0 && null != securityPort && securityPort.length() > 0) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("securityIP", securityIP);
					map.put("securityPort", securityPort);
					try {
						String url = properties.getProperty("url");
						if (null != url && url.length() > 0) {
							map.put("url", url);
						}
					} catch (Exception es) {
						es.printStackTrace();
						logger.info("当前环境dockerLicense.properties中未配置url参数");
					}
					return map;
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.info(e.getMessage());
				return null;
			}
		}else {
			//如果不存在该文件，直接快捷创建
			if( !file.exists() ){
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					logger.info("创建dockerLicense.properties失败");
					return null;
				}
				try{
					Properties properties = PropUtil.getProperties(file);
					properties.setProperty("securityIP", "");
					properties.setProperty("securityPort", "");
					properties.setProperty("url", "");
					PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap<>(properties));
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}
	
	/**
	 * 容器环境下将运维平台的license文件上传到安全服务
	 * 
	 * @return
	 */
	public static Object uploadLicenseDocker() {
		// Without usable container config, a failure response naming the missing properties is
		// returned and submitFlag is left unchanged.
		Map<String, String> mapConfig = getDockerLicneseMsg();
		if (null != mapConfig && mapConfig.size() >= 1) {
			String ip = mapConfig.get("securityIP");
			String port = mapConfig.get("securityPort");
			String url = "http://" + ip +":" +port+"/sapi/bs/license/uploadLicense";
			if (mapConfig.containsKey("url") && mapConfig.get("url").length() > 1) {
				url = mapConfig.get("url")+"/sapi/bs/license/uploadLicense";
			}
			try {
				String licensePath = MONITOR_SAVELICENSE_PATH + File.separator + makeLicensecode() + ".license";
				if (!new File(licensePath).exists()) {
					logger.info("运维平台不存在该文件" + MONITOR_SAVELICENSE_PATH);
					// A missing source file returns failure without changing submitFlag.
					return failed("容器环境uploadLicense失败，运维平台不存在该文件："+licensePath);
				}
				MultipartFile file = HttpClientUpload.getMultipartFile(new File(licensePath));
				logger.info("容器环境调用upload入参:"+"url:"+url);
				Map<String, String> headerParams = new HashMap<String, String>();
				// isConfirmed=1 is sent both as a header and as a query parameter.
				headerParams.put("isConfirmed", "1");
				String res = HttpClientUpload.uploadFile(url+"?isConfirmed=1", file, "", headerParams);
				try {
					logger.info("uploadLicense返回值:" + res);
					// The result field is compared as text, so both a boolean true and the string
					// "true" count as success. A missing field throws and is handled by the catch
					// below.
					String result = JSONObject.parseObject(res).get("result").toString();
					if (result.equals("true")) {
						submitFlag = true;
						// The service's msg is passed back with type "0"; every upload outcome
						// below also records its result in submitFlag.
						return successed(JSONObject.parseObject(res).get("msg"), "0");
					}else {
						submitFlag = false;
						return failed("解析容器环境uploadlLicense返回值异常，" + res);
					}
				}catch (Exception e) {
					submitFlag = false;
					e.printStackTrace();
					logger.info("解析容器环境uploadlLicense返回值抛出异常：" + e.toString());
					return failed("解析容器环境uploadlLicense返回值异常，" + res);
				}
			} catch (Exception e) {
				submitFlag = false;
				e.printStackTrace();
				logger.info("容器环境调用uploadLicense失败" + e.toString());
				return failed("容器环境调用uploadLicense失败,请联系管理员排查");
			}
		} else {
			logger.info("容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
			return failed("容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
		}
	}

	/**
	 * Starts true. It records whether the last container upload or reloadLicenseChange submit
	 * succeeded, and it is written without any lock.
	 */
	public static boolean submitFlag = true;

	/**
	 * 收尾工作 reloadLicense，主节点时请求127.0.0.1，否则通过代理节点调用
	 * 
	 * @param ip   请求ip地址
	 * @param port 请求端口号
	 * @return
	 */
	public static Object reloadLicenseChange(String ip, String port) {

		if (checkParamMsg(ip) || checkParamMsg(port)) {
			logger.info("ip或者port数据为空ip：" + ip + "///porp:" + port);
			return failed("入参异常,reloadLicense无法调用");
		}

		String errorMsg = "";
		// On another node, this URL, built from the given ip and port, is handed to the agent for
		// it to call.
		String url = "http://" + ip + ":" + port + "/sapi/bs/license/reloadLicense";
		try {
			if (!LicenseUtil.getIsMasterNode()) {
				logger.info("---reloadLicense调用代理节点获取");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("url", url);
				String respon = HttpClient.doPostSecurity("reloadLicenseChange", "e-monitor-robot-e10", ip, map);
				// The raw agent reply is kept so that the catch-all failure at the end can show
				// it.
				errorMsg = respon;
				JSONObject jsonObject = null;
				try {
					jsonObject = JSON.parseObject(respon);
				} catch (Exception e) {
					e.printStackTrace();
					submitFlag = false;
					return failed("reloadLicense失败,无法解析E10返回信息");
				}
				if (null != jsonObject) {
					// An agent status of "0" is treated as failure before the result field is
					// read.
					if (null != jsonObject.getString("status") && "0".equals(jsonObject.getString("status"))) {
						submitFlag = false;
						return failed("reloadLicense失败,E10接口返回信息异常:" + JSONObject.toJSONString(jsonObject));
					}
					// A missing result makes the cast throw, which is caught by the outer handler
					// and reported with the saved response.
					boolean result = (boolean) jsonObject.get("result");
					if (result) {
						logger.info("License已提交成功！");
						submitFlag = true;
						return successed("License已提交成功！", "0");
					} else {
						String msg = jsonObject.getString("msg");
						String message = jsonObject.getString("message");
						try {
							// A missing confirm field makes the cast throw, so the text checks
							// never run and msg is returned as a failure. When confirm is false
							// and neither text matches, the method drops to the final failure
							// below.
							boolean confirm = (boolean) jsonObject.get("confirm");
							if (confirm || msg.contains("确认要进行提交吗") || message.contains("98")) {
								submitFlag = true;
								// Type "1" tells the caller that the service is waiting for a
								// confirmed resubmit, which is handled by reloadLicenseConfirm.
								return successed(msg, "1");
							}
						} catch (Exception e) {
							submitFlag = false;
							return failed(msg);
						}
					}
				}
			} else {
				// On the master node the service is called through the loopback address on the
				// given port, and the ip argument is only validated.
				url = "http://" + "127.0.0.1" + ":" + port + RELOAD_LICENSE;
				String resMsg = HttpClient.doGetForLicense(url).entity;
				errorMsg = resMsg;
				JSONObject jsonObject = null;
				try {
					jsonObject = JSONObject.parseObject(resMsg);
				} catch (Exception e) {
					submitFlag = false;
					e.printStackTrace();
					return failed("reloadLicense失败,调用E10服务reloadLicense接口返回信息respon:" + resMsg);
				}
				logger.info("---调用/sapi/bs/license/reloadLicense///接口响应信息为:" + resMsg);
				boolean result = (boolean) jsonObject.get("result");
				logger.info("收尾工作第二步是否成功:--------result-------" + result);
				if (result) {
					logger.info("License已提交成功！");
					submitFlag = true;
					return successed("License已提交成功！", "0");
				} else {
					String msg = jsonObject.getString("msg");
					String message = jsonObject.getString("message");
					try {
						boolean confirm = (boolean) jsonObject.get("confirm");
						if (confirm || msg.contains("确认要进行提交吗") || message.contains("98")) {
							submitFlag = true;
							return successed(msg, "1");
						}
					} catch (Exception e) {
						submitFlag = false;
						return failed(msg);
					}
				}
			}
		} catch (Exception e) {
			logger.info("---reloadLicense调用出现异常:");
			e.printStackTrace();
			submitFlag = false;
			return failed(
					"reloadLicense失败,请联系李四、王五排查（非上班时间直接拨打值班电话 000-000-0000）。错误信息如下：" + errorMsg);
		}
		// This is reached when the result is false and none of the confirmation checks matched.
		submitFlag = false;
		return failed("reloadLicense失败");
	}

	/**
	 * 收尾工作 确认提交reloadLicense，主节点时请求127.0.0.1，否则通过代理节点调用
	 * 
	 * @param ip   请求ip地址
	 * @param port 请求端口号
	 * @return
	 */
	public static boolean reloadLicenseConfirm(String ip, String port) {

		if (checkParamMsg(ip) || checkParamMsg(port)) {
			logger.info("ip或者port数据为空ip：" + ip + "///porp:" + port);
			return false;
		}

		String urlPort = "http://" + "127.0.0.1" + ":" + port + RELOAD_LICENSE;
		String url = urlPort +"?isConfirmed=1";
		
		try {
			logger.info("收尾工作第二步-reloadLicense---开始---------");
			if (!LicenseUtil.getIsMasterNode()) {
				logger.info("---reloadLicense调用代理节点获取");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("url", url);
				String respon = HttpClient.doPostSecurity("reloadLicense", "e-monitor-robot-e10", ip, map);
				// A reply that fails to parse, or a missing data object, ends in the catch and
				// returns false.
				JSONObject jsonObject = JSON.parseObject(respon);
				JSONObject data = jsonObject.getJSONObject("data");
				logger.info("reloadLicense--->调用代理节点返回值:" + data.toJSONString());
				if (null == data) {
					logger.info("调用代理节点获取license接口异常,无返回值");
					return false;
				}
				Boolean resultBoo = data.getBoolean("result");
				logger.info("收尾工作第二步是否成功:--------result-------" + resultBoo);
				// A null result makes the unboxing return throw; the exception is caught and false
				// is returned.
				return resultBoo;
			} else {
				String resMsg = HttpClient.doGetForLicense(url).entity;
				JSONObject jsonObject = JSONObject.parseObject(resMsg);
				logger.info("---调用/sapi/bs/license/reloadLicense///接口响应信息为:" + resMsg);
				boolean result = (boolean) jsonObject.get("result");
				logger.info("收尾工作第二步是否成功:--------result-------" + result);
				if (!result) {
					return false;
				}
				return true;
			}
		} catch (Exception e) {
			logger.info("---reloadLicense调用出现异常");
			return false;
		}
	}
	
	/**
	 * 容器环境下确认提交license
	 * @return
	 */
	public static boolean reloadLicenseConfirmDocker() {
		// This is the container counterpart of reloadLicenseConfirm and takes its address from
		// getDockerLicneseMsg; missing config returns false.
		Map<String, String> mapConfig = getDockerLicneseMsg();
		if (null != mapConfig && mapConfig.size() >= 1) {
			String ip = mapConfig.get("securityIP");
			String port = mapConfig.get("securityPort");
			String url = "http://" + ip +":" +port+"/sapi/bs/license/reloadLicense?isConfirmed=1";
			// A configured url replaces the scheme, host and port.
			if (mapConfig.containsKey("url") && mapConfig.get("url").length() > 1) {
				url = mapConfig.get("url")+"/sapi/bs/license/reloadLicense?isConfirmed=1";
			}
			logger.info("reloadLicenseConfirmDocker-->url:"+url);
			try {
				logger.info("收尾工作第二步-reloadLicense---开始---------");
				String resMsg = HttpClient.doGetForLicense(url).entity;
				JSONObject jsonObject = JSONObject.parseObject(resMsg);
				logger.info("---调用/sapi/bs/license/reloadLicense///接口响应信息为:" + resMsg);
				// A missing result, or a failed request or parse, ends in the catch and returns
				// false.
				boolean result = (boolean) jsonObject.get("result");
				logger.info("收尾工作第二步是否成功:--------result-------" + result);
				if (!result) {
					return false;
				}
				return true;
				
			} catch (Exception e) {
				logger.info("---reloadLicense调用出现异常");
				return false;
			}
		}else {
			logger.info("容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
			return false;
		}
	}
	/**
	 * 收尾工作第二步，调用reloadLicense接口
	 * 
	 * @param ip   请求ip地址
	 * @param port 请求端口号
	 * @return
	 */
	public boolean reloadLicense(String ip, String port) {

		if (checkParamMsg(ip) || checkParamMsg(port)) {
			logger.info("ip或者port数据为空ip：" + ip + "///porp:" + port);
			return false;
		}

		// The agent receives this URL with the given ip and port. The master branch replaces it
		// with a loopback URL on the same port.
		String url = "http://" + ip + ":" + port + RELOAD_LICENSE;
		try {
			logger.info("收尾工作第二步-reloadLicense---开始---------");
			if (!LicenseUtil.getIsMasterNode()) {
				logger.info("---reloadLicense调用代理节点获取");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("url", url);
				String respon = HttpClient.doPostSecurity("reloadLicense", "e-monitor-robot-e10", ip, map);
				// Any failure in the agent branch, including a missing data object or a null
				// result, is caught and returns false.
				JSONObject jsonObject = JSON.parseObject(respon);
				JSONObject data = jsonObject.getJSONObject("data");
				logger.info("reloadLicense--->调用代理节点返回值:" + data.toJSONString());
				if (null == data) {
					logger.info("调用代理节点获取license接口异常,无返回值");
					return false;
				}
				Boolean resultBoo = data.getBoolean("result");
				logger.info("收尾工作第二步是否成功:--------result-------" + resultBoo);
				return resultBoo;
			} else {
				url = "http://" + "127.0.0.1" + ":" + port + RELOAD_LICENSE;
				String resMsg = HttpClient.doGetForLicense(url).entity;
				JSONObject jsonObject = JSONObject.parseObject(resMsg);
				logger.info("---调用/sapi/bs/license/reloadLicense///接口响应信息为:" + resMsg);
				// An absent result makes the cast throw and gives false through the catch.
				boolean result = (boolean) jsonObject.get("result");
				logger.info("收尾工作第二步是否成功:--------result-------" + result);
				if (!result) {
					return false;
				}
				return true;
			}
		} catch (Exception e) {
			logger.info("---reloadLicense调用出现异常");
			return false;
		}
	}

	/**
	 * 收尾工作第三步http接口,更新版本号
	 * 
	 * @param ip         请求ip
	 * @param port       请求port
	 * @param newVersion 版本号
	 * @return
	 */
	public boolean updateVersion(String ip, String port, String newVersion) {

		// The version must also be non-blank, although the log line shows only ip and port.
		if (checkParamMsg(ip) || checkParamMsg(port) || checkParamMsg(newVersion)) {
			logger.info("ip或者port数据为空ip：" + ip + "///porp:" + port);
			return false;
		}

		String url = "http://" + ip + ":" + port + UPDATE_VERSION_POST_URL;
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("version", newVersion);
		try {
			logger.info("收尾工作第三步-updateVersion---开始---------");
			// 向代理节点获取信息
			if (!LicenseUtil.getIsMasterNode()) {
				logger.info("---调用代理节点获取License信息");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("url", url);
				map.put("version", newVersion);
				String respon = HttpClient.doPostSecurity("updateVersion", "e-monitor-robot-e10", ip, map);
				JSONObject jsonObject = JSON.parseObject(respon);
				JSONObject data = jsonObject.getJSONObject("data");
				logger.info("updateVersion--->调用代理节点返回值:" + data.toJSONString());
				if (null == data) {
					logger.info("调用代理节点获取license接口异常,无返回值");
					return false;
				}
				Boolean resFlag = data.getBoolean("result");
				return resFlag;
			} else {
				// On the master node the version is posted directly as the "version" parameter to
				// the service's own ip and port.
				String response = HttpClient.doPostForLicense(url, paramMap).entity;
				JSONObject jsonObject = JSONObject.parseObject(response);
				boolean result = (boolean) jsonObject.get("result");
				logger.info("收尾工作第三步-updateVersion--是否成功---------" + result);
				if (!result) {
					return false;
				}
				return true;
			}

		} catch (Exception e) {
			// Any exception, including a missing result field, is logged and the method returns
			// false.
			logger.error("LicenseUtil,更新License信息出现异常e.getMessage():" + e.getMessage());
		}
		return false;
	}

	/**
	 * 收尾工作第四步http接口,修改devOps地址
	 * 
	 * @param ip
	 * @param port
	 * @param devOpsUrl
	 * @return
	 */
	public boolean updateDevOpsUrl(String ip, String port, String devOpsUrl) {

		// The DevOps URL must be non-blank as well. A blank value returns false before any request
		// is made.
		if (checkParamMsg(ip) || checkParamMsg(port) || checkParamMsg(devOpsUrl)) {
			logger.info("ip或者port数据为空ip：" + ip + "///porp:" + port);
			return false;
		}

		String url = "http://" + ip + ":" + port + DEV_OPS_POST_URL;
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("devOpsUrl", devOpsUrl);
		try {
			logger.info("收尾工作第四步----updateVersion---开始---------");
			// 向代理节点获取信息
			if (!LicenseUtil.getIsMasterNode()) {
				logger.info("---updateDevOpsUrl 调用代理节点更新运维平台信息");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("url", url);
				map.put("devOpsUrl", devOpsUrl);
				// On another node, the agent gets both the target URL and the new DevOps URL, and
				// success is data.result from its reply.
				String respon = HttpClient.doPostSecurity("updateDevOpsUrl", "e-monitor-robot-e10", ip, map);
				JSONObject jsonObject = JSON.parseObject(respon);
				JSONObject data = jsonObject.getJSONObject("data");
				logger.info("updateDevOpsUrl--->调用代理节点返回值:" + data.toJSONString());
				if (null == data) {
					logger.info("调用代理节点获取license接口异常,无返回值");
					return false;
				}
				Boolean resFlag = data.getBoolean("result");
				return resFlag;
			} else {
				// On the master node the value is posted as "devOpsUrl" straight to the service;
				// the result field must be true for success.
				String response = HttpClient.doPostForLicense(url, paramMap).entity;
				JSONObject jsonObject = JSONObject.parseObject(response);
				boolean result = (boolean) jsonObject.get("result");
				logger.info("收尾工作第四步----updateVersion---是否成功---------" + result);
				if (!result) {
					return false;
				}
				return true;
			}
		} catch (Exception e) {
			logger.error("LicenseUtil,更新License信息出现异常e.getMessage():" + e.getMessage());
		}

		return false;
	}

}
