/*
 * Reads Java system properties such as os.name, os.arch and user.name for a machine and maps the
 * OS into "win64", "win32", "arm" or "linux". getProp reads the local JVM for the master monitor
 * machine and, for any other machine, posts a "systemProp" request to that machine's robot server.
 * getOs and isArm are built on getProp, so an unreachable remote machine yields "" and therefore
 * false.
 */
package weaver.monitor.rule.common.ui.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.connect.HttpClient;

public class SystemUtil {

	public static boolean isArm() {
		// Finds the local machine's record through its intranet IP, so the no-argument form asks
		// about the machine running this code.
		String masterIp = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
		MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(masterIp);
		return isArm(machineInfoByIp.getId());
	}

	public static boolean isArm(String machineId) {
		String os = getOs(machineId);
		if ("arm".equals(os)) {
			return true;
		}
		return false;
	}

	/**
	 * 获取系统：win64 win32 arm linux 四种类型，无法获取时返回空字符串
	 */
	public static String getOs(String machineId) {
		String name = getProp("os.name", machineId);
		String arch = getProp("os.arch", machineId);
		if (StringUtils.isEmpty(arch) || StringUtils.isEmpty(name)) {
			return "";
		}
		String os = "";
		// Arch values ending in 64 (for example "amd64") give "win64"; any other Windows arch
		// gives "win32".
		if (name.toLowerCase().contains("windows")) {
			if (arch.endsWith("64")) {
				os = "win64";
			} else {
				os = "win32";
			}
		} else if ("aarch64".equals(arch)) {
			os = "arm";
		} else {
			os = "linux";
		}
		return os;
	}

	public static String getProp(String key, String machineId) {
		boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
		String value = "";
		if (masterMonitor) {
			// For the master this can be null; getOs treats null and empty alike.
			value = System.getProperty(key);
		} else {
			MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
			if (machineInfoById == null) {
				return "";
			}
			String ip = machineInfoById.getIp();
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("key", key);
			String response = "";
			try {
				response = HttpClient.doPostSecurity("systemProp", "e-monitor-robot-server", ip, paramMap,
						30 * 60 * 1000, 15000);
			} catch (Exception e) {
				LogUtil.writeErrorLog("获取系统属性异常，ip:" + ip + "，原因：", e);
			}
			// The value is used only when the JSON reply has status 1; an empty reply, another
			// status or a failed request leaves "".
			if (StringUtils.isNotEmpty(response)) {
				JSONObject result = JSON.parseObject(response);
				Integer status = (Integer) result.get("status");
				if (status != null && status == 1) {
					value = (String) result.get("data");
				}
			}
		}
		return value;
	}

	public static String getUserName(String machineId) {
		return getProp("user.name", machineId);
	}
}
