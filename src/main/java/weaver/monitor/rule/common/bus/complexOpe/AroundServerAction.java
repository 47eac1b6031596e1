/*
 * Reports whether services installed on monitored machines are running and reachable, runs their
 * start and stop scripts, and keeps Elasticsearch connection and credential caches current. Each
 * action first picks a route: services that ServiceUtil reports as Docker-deployed (unless their
 * type is E10_MICRO) are handed to ContainerAroundServerAction, while the rest run script names
 * looked up in aroundServerShell.properties. Those scripts run locally through UtilShell when the
 * machine is the master monitor, and otherwise through a secured HTTP script-execution request to
 * the machine's IP. Status checks combine a process scan with getAccess, which probes an HTTP
 * health endpoint, a Mongo ping or a plain TCP port. The singleton's constructor starts two
 * background loops: one refreshes Elasticsearch credential caches every minute, and the other
 * reads those caches to initialise ElasticSearchPoolUtil.
 */
package weaver.monitor.rule.common.bus.complexOpe;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.cache.CacheManagerEntity;
import weaver.monitor.cache.MonitorCacheManager;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.es.ElasticSearchPoolUtil;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.k8s.K8s;
import weaver.monitor.k8s.kubectl.KubectlTools;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.connect.HttpClientWithEnv;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.vo.output.check.CheckAccessResult;

/**
 * 周边服务操作类
 */
@SuppressWarnings({"Duplicates"})
public class AroundServerAction {
	// Shared by the static start/stop helpers and the background loops; it writes to the
	// server-operation log type.
	private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);

	// Private so that the holder below is the only creator, which means the two background
	// Elasticsearch loops are started exactly once per JVM.
	private AroundServerAction() {
		initEsMonitor();
	}

	// Initialization-on-demand holder: the JVM initialises this nested class, and so builds
	// SERVER, on the first getInstance call, with class-init locking giving thread safety without
	// explicit synchronisation.
	private static class AroundServerActionHolder {
		private static final AroundServerAction SERVER = new AroundServerAction();
	}


	/**
	 * 获取单例对象
	 *
	 * @return AroundServerAction
	 */
	public static AroundServerAction getInstance() {
		return AroundServerActionHolder.SERVER;
	}


	// Maps keys of the form "<serverName>.startShell", ".stopShell", ".startShell.win" and
	// ".stopShell.win" to script file names that are resolved relative to each server's directory.
	// It is loaded once, when the class is initialised, from the monitor app configuration
	// directory.
	public static Properties properties = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf() + File.separator + "aroundServerShell.properties"));
	// Used by getStatus(ServerInfo, String) to persist the monitor and server status it has just
	// computed.
	public ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);

	/**
	 * 将参数包装为 sh 单引号字符串
	 */
	private static String shellQuote(Object value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	// Status check driven by a raw request map that needs machine_id and install_path and, for the
	// access probe, server_port. The result holds monitorStatus (1 when a process listing was
	// obtained, otherwise 0) and serverStatus (1 when no process was found, 5 when one was found,
	// 6 when the port also accepts connections).
	public Map<String, Object> getStatus(Map<String, Object> requestBody) {
		Map<String, Object> rs = new HashMap<>();
		MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById((String) requestBody.get("machine_id"));
		List<String> cmdParam = new ArrayList<>();
		cmdParam.add("/bin/sh");
		cmdParam.add("-c");
		// Lists all processes and keeps lines containing the install path; the path is quoted so
		// that spaces or shell metacharacters in it cannot alter the command.
		cmdParam.add("ps -ef| grep " + shellQuote(requestBody.get("install_path")));
		String scanResult = null;
		// The mark embeds the path, so concurrent checks of different installs carry distinct
		// marks in the shell runner.
		String mark = "ps_ef" + requestBody.get("install_path");
		// A master-monitor machine runs the command in this JVM; any other machine receives the
		// same argv over HTTP.
		if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
			rs.put("monitorStatus", 1);
			scanResult = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60000, mark);
		} else {
			// The remote executor receives the argv as one string whose tokens are joined by this
			// separator, here /bin/sh, -c and the pipeline.
			String monitorSplit = "##monitor-split##";
			String cmdString = "/bin/sh" + monitorSplit + "-c" + monitorSplit + "ps -ef| grep " + shellQuote(requestBody.get("install_path")) + "";
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("shellPath", cmdString);
			paramMap.put("execPath", null);
			paramMap.put("overTime", 60000);
			paramMap.put("mark", mark);
			paramMap.put("targetPage", "");
			paramMap.put("dataType", "");
			// The read timeout is 600000 ms (10 minutes) and the connect timeout is 5000 ms; the
			// script itself is limited to 60000 ms by overTime.
			String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 60 * 10 * 1000, 5000);
			// An empty or null reply means the remote side could not be reached, so the monitor is
			// reported down and the server treated as stopped.
			if (StringUtils.isEmpty(response)) {
				rs.put("monitorStatus", 0);
				rs.put("serverStatus", 1);
				return rs;
			}
			rs.put("monitorStatus", 1);
			JSONObject jsonObject = JSON.parseObject(response);
			scanResult = jsonObject.getString("data");
		}
		// A null local result is handled like an unreachable monitor.
		if (scanResult == null) {
			rs.put("monitorStatus", 0);
			rs.put("serverStatus", 1);
			return rs;
		}
		List<String> lines = Arrays.asList(scanResult.split("\n"));
		List<String> tmp = new ArrayList<>();
		for (String line : lines) {
			// The grep process itself always matches its own argument, and a "tail -f" on a log
			// under the install path would also match, so neither counts as the service running.
			// With only those lines present, tmp stays empty and serverStatus becomes 1.
			if (line.contains(" grep ")) {
				continue;
			}
			if (line.contains("tail -f")) {
				continue;
			}
			tmp.add(line);
		}
		// A process alone yields 5; getAccess with the same request map must also succeed to raise
		// it to 6.
		if (tmp.size() > 0) {
			rs.put("serverStatus", 5);
			if (getAccess(requestBody)) {
				rs.put("serverStatus", 6);
			}
		} else {
			rs.put("serverStatus", 1);
		}
		return rs;
	}

	// Flattens the ServerInfo-based check into the same two-key map shape that getStatus(Map)
	// returns.
	public Map<String, Object> getStatusMap(ServerInfo serverInfo, String targetPage) {
		Map<String, Object> rs = new HashMap<>();
		serverInfo = getStatus(serverInfo, targetPage);
		rs.put("monitorStatus", serverInfo.getMonitorstatus());
		rs.put("serverStatus", serverInfo.getServerstatus());
		return rs;
	}


	// Main status check. Outside the container route it scans processes by the absolute server
	// directory, sets monitorstatus 1 (or 0 if the scan throws RobotStatusException), sets
	// serverstatus 1, 5 or 6 as in the map variant, and persists the result through
	// serverInfoManager.
	public ServerInfo getStatus(ServerInfo serverInfo, String targetPage) {
		if (!serverInfo.getServertype().equals("E10_MICRO") && ServiceUtil.isDockerDeploy(serverInfo.getServerName())) {
			return ContainerAroundServerAction.getInstance().getStatus(serverInfo, targetPage);
		} else {
			MachineInfo machineInfo = serverInfo.getMachineInfo();
			// The filter rejects processes whose command line contains the service's own start or
			// stop script path, so a script still running from a start or stop action does not
			// make the service look up.
			Predicate<? super OSProcessSimple> filter = osProcessSimple -> {
				boolean rs = true;
				if (SystemUtils.IS_OS_WINDOWS) {
					// The script names come from the same properties keys the start and stop
					// methods use, so the filter always excludes exactly the scripts those methods
					// run.
					String startSh = new File(String.valueOf(serverInfo.getServerDir()), String.valueOf(properties.get(serverInfo.getServerName() + ".startShell.win"))).getAbsolutePath();
					String stopSh = new File(String.valueOf(serverInfo.getServerDir()), String.valueOf(properties.get(serverInfo.getServerName() + ".stopShell.win"))).getAbsolutePath();
					rs = !(osProcessSimple.getCommandLine().contains(startSh) || osProcessSimple.getCommandLine().contains(stopSh));
				} else {
					String startSh = new File(String.valueOf(serverInfo.getServerDir()), String.valueOf(properties.get(serverInfo.getServerName() + ".startShell"))).getAbsolutePath();
					String stopSh = new File(String.valueOf(serverInfo.getServerDir()), String.valueOf(properties.get(serverInfo.getServerName() + ".stopShell"))).getAbsolutePath();
					rs = !(osProcessSimple.getCommandLine().contains(startSh) || osProcessSimple.getCommandLine().contains(stopSh));
				}
				// For rabbitmq, processes whose name contains epmd are also rejected; they can
				// live under the same directory but do not mean the broker is up.
				if (serverInfo.getServerName().equals("rabbitmq")) {
					rs = rs && !(osProcessSimple.getName().toLowerCase().contains("epmd"));
				}
				return rs;
			};
			try {
				// The monitor is assumed reachable before scanning; the catch below downgrades it
				// to 0 while leaving serverstatus as it was.
				serverInfo.setMonitorstatus(1);
				// The process counts if either its executable path or its command line refers to
				// the server directory; the command-line check only runs when the path check finds
				// nothing.
				if (OshiScanHelper.getInstance().processIsRunningByProcessPath(new File(serverInfo.getServerDir()).getAbsolutePath(), machineInfo, filter) || OshiScanHelper.getInstance().processIsRunningByProcessCommand(new File(serverInfo.getServerDir()).getAbsolutePath(), machineInfo, filter)) {
					serverInfo.setServerstatus(5);
					// filebeat is promoted to 6 without a network probe.
					if ("filebeat".equals(serverInfo.getServerName())) {
						serverInfo.setServerstatus(6);
					} else if (getAccess(serverInfo, targetPage)) {
						serverInfo.setServerstatus(6);
					}
				} else {
					serverInfo.setServerstatus(1);
				}
			} catch (RobotStatusException e) {
				serverInfo.setMonitorstatus(0);
			}
			serverInfoManager.updateServerStatus(serverInfo);
			// Clears the scan helper's thread-local process data after the check, so a later check
			// on the same thread starts from a fresh scan.
			OshiScanHelper.osProcessThreadLocal.remove();
			return serverInfo;
		}
	}

	/**
	 * 获取服务状态
	 */
	private ServerInfo getStatusOnWindows(ServerInfo serverInfo, String targetPage) {
		MachineInfo machineInfo = serverInfo.getMachineInfo();
		Predicate<? super OSProcessSimple> filter = osProcessSimple -> {
			if (serverInfo.getServerName().equals("rabbitmq")) {
				return !(osProcessSimple.getName().toLowerCase().contains("epmd"));
			}
			return true;
		};
		try {
			if (OshiScanHelper.getInstance().processIsRunningByProcessPath(new File(serverInfo.getServerDir()).getAbsolutePath(), machineInfo, filter)) {
				serverInfo.setServerstatus(5);
				if ("filebeat".equals(serverInfo.getServerName())) {
					serverInfo.setServerstatus(6);
				} else if (getAccess(serverInfo, targetPage)) {
					serverInfo.setServerstatus(6);
				}
			} else {
				serverInfo.setServerstatus(1);
			}
		} catch (RobotStatusException e) {
			serverInfo.setMonitorstatus(0);
		}
		OshiScanHelper.osProcessThreadLocal.remove();
		return serverInfo;
	}

	/**
	 * 获取服务状态
	 */
	private ServerInfo getStatusOnLinux(ServerInfo serverInfo, String targetPage) {
		MachineInfo machineInfo = serverInfo.getMachineInfo();
		List<String> cmdParam = new ArrayList<>();
		cmdParam.add("/bin/sh");
		cmdParam.add("-c");
		cmdParam.add("ps -ef| grep " + shellQuote(serverInfo.getServerDir()));
		String scanResult = null;
		String mark = "ps_ef" + serverInfo.getServerDir();
		if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
			serverInfo.setMonitorstatus(1);
			scanResult = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60000, mark);
		} else {
			String monitorSplit = "##monitor-split##";
			String cmdString = "/bin/sh" + monitorSplit + "-c" + monitorSplit + "ps -ef| grep " + shellQuote(serverInfo.getServerDir()) + "";
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("shellPath", cmdString);
			paramMap.put("execPath", null);
			paramMap.put("overTime", 60000);
			paramMap.put("mark", mark);
			paramMap.put("targetPage", "");
			paramMap.put("dataType", "");
			String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 60 * 10 * 1000, 5000);
			if (StringUtils.isEmpty(response)) {
				serverInfo.setMonitorstatus(0);
				serverInfo.setServerstatus(1);
				return serverInfo;
			}
			serverInfo.setMonitorstatus(1);
			JSONObject jsonObject = JSON.parseObject(response);
			scanResult = jsonObject.getString("data");
		}
		if (scanResult == null) {
			serverInfo.setServerstatus(1);
			serverInfo.setMonitorstatus(0);
			return serverInfo;
		}
		List<String> lines = Arrays.asList(scanResult.split("\n"));
		List<String> tmp = new ArrayList<>();
		for (String line : lines) {
			if (line.contains(" grep ")) {
				continue;
			}
			if (line.contains("tail -f")) {
				continue;
			}
			if (serverInfo.getServerName().equalsIgnoreCase("weaver-im") && line.contains("/bin") && line.contains("d -f") && line.contains("/etc/")) {
				tmp.add(line);
				continue;
			}
			tmp.add(line);
		}
		if (tmp.size() > 0) {
			serverInfo.setServerstatus(5);
			if ("filebeat".equals(serverInfo.getServerName())) {
				serverInfo.setServerstatus(6);
			} else if (getAccess(serverInfo, targetPage)) {
				serverInfo.setServerstatus(6);
			}
		} else {
			serverInfo.setServerstatus(1);
		}
		return serverInfo;
	}


	/**
	 * 关闭服务
	 *
	 * @param serverInfo
	 * @param targetPage
	 * @return
	 */
	public Boolean stopServer(ServerInfo serverInfo, String targetPage) {
		if (!serverInfo.getServertype().equals("E10_MICRO") && ServiceUtil.isDockerDeploy(serverInfo.getServerName())) {
			try {
				//如果是停止redis前，也停止下redis-sentinel哨兵模式
				if (StringUtils.equalsIgnoreCase(serverInfo.getServerName(), "redis")) {
					ServerInfo serverInfoRedisSentinel = new ServerInfo();
					serverInfoRedisSentinel.setMachineInfo(serverInfo.getMachineInfo());
					serverInfoRedisSentinel.setServerName("redis-sentinel");
					ContainerAroundServerAction.getInstance().stopServer(serverInfoRedisSentinel, targetPage);
				}
			} catch (Exception e) {
				logger.error("停止redis-sentinel异常", e);
			}
			return ContainerAroundServerAction.getInstance().stopServer(serverInfo, targetPage);
		} else {
			// Local OS decides the script flavour: Linux uses the .stopShell scripts, and every
			// other OS uses the .stopShell.win scripts.
			if (SystemUtils.IS_OS_LINUX) {
				return stopServerOnLinux(serverInfo, targetPage);
			} else {
				// Before stopping weaver-im on Windows (switch modifyImScript, default 1), the
				// stop script is rewritten in place on the target machine. "/NOBREAK" becomes ">
				// nul" and "/T" becomes "/t", so for example "timeout /T 5 /NOBREAK" turns into
				// "timeout /t 5 > nul"; every "pause" is removed so the batch file does not wait
				// for a key press.
				if (serverInfo.getServerName().equals("weaver-im")) {
					File stopFile = new File(String.valueOf(serverInfo.getServerDir()), String.valueOf(properties.get(serverInfo.getServerName() + ".stopShell.win")));
					if (SystemUtils.IS_OS_WINDOWS && SystemSetting.getRealProperty("modifyImScript", "1").equals("1")) {
						String stopContent = RemoteFileUtil.read(stopFile.getAbsolutePath(), serverInfo.getMachineInfo().getId());
						if (stopContent != null && (stopContent.contains("/NOBREAK") || stopContent.contains("/T"))) {
							stopContent = stopContent.replace("/NOBREAK", "> nul").replace("/T", "/t");
							RemoteFileUtil.writeToFile(stopFile.getAbsolutePath(), stopContent, serverInfo.getMachineInfo().getId());
						}
						if (stopContent != null && stopContent.contains("pause")) {
							stopContent = stopContent.replace("pause;", "").replace("pause", "");
							// The second write keeps the earlier replacements, because stopContent
							// was already updated in memory.
							RemoteFileUtil.writeToFile(stopFile.getAbsolutePath(), stopContent, serverInfo.getMachineInfo().getId());
						}
						// Every directory entry is treated as a possible child directory
						// containing its own stop.bat. Only existing files are touched, and only
						// the /NOBREAK and /T rewrite is applied to them, not the pause removal.
						List<String> childFileNames = RemoteFileUtil.fileList(serverInfo.getServerDir(), serverInfo.getMachineInfo().getId());
						if (childFileNames != null) {
							String serverDir = serverInfo.getServerDir();
							List<String> childStopBats = childFileNames.stream().map(fileName -> new File(serverDir + File.separator + fileName, "stop.bat").getAbsolutePath()).collect(Collectors.toList());
							for (String childStopBat : childStopBats) {
								if (RemoteFileUtil.existsForMachineId(childStopBat, serverInfo.getMachineInfo().getId())) {
									String childStopContent = RemoteFileUtil.read(childStopBat, serverInfo.getMachineInfo().getId());
									if (childStopContent != null && (childStopContent.contains("/NOBREAK") || childStopContent.contains("/T"))) {
										childStopContent = childStopContent.replace("/NOBREAK", "> nul").replace("/T", "/t");
										RemoteFileUtil.writeToFile(childStopBat, childStopContent, serverInfo.getMachineInfo().getId());
									}
								}
							}
						}
					}
				}
				return stopServerOnWindows(serverInfo, targetPage);
			}
		}
	}

	/**
	 * Linux关闭服务
	 *
	 * @param serverInfo
	 * @param targetPage
	 * @return
	 */
	private static Boolean stopServerOnLinux(ServerInfo serverInfo, String targetPage) {
		try {
			String serverName = serverInfo.getServerName();
			String stopSh = serverInfo.getServerDir() + File.separator + properties.get(serverName + ".stopShell");
			if (serverInfo.getServerName().equals("redis") && !RemoteFileUtil.existsForMachineId(serverInfo.getServerDir(), serverInfo.getMachineInfo().getId()) && RemoteFileUtil.existsForMachineId(serverInfo.getServerDir() + serverInfo.getServerport(), serverInfo.getMachineInfo().getId())) {
				List<String> dirNames = RemoteFileUtil.fileList(new File(serverInfo.getServerDir()).getParentFile().getAbsolutePath(), serverInfo.getMachineInfo().getId());
				List<String> startShs = dirNames.stream().filter(dirName -> dirName.startsWith("redis")).map(dirName -> new File(new File(serverInfo.getServerDir()).getParentFile().getAbsolutePath(), dirName).getAbsolutePath() + File.separator + properties.get(serverInfo.getServerName() + ".stopShell")).collect(Collectors.toList());
				List<Boolean> startRs = startShs.stream().filter(sh -> RemoteFileUtil.existsForMachineId(sh, serverInfo.getMachineInfo().getId())).map(sh -> stopServerOnLinux(serverInfo, targetPage, sh)).collect(Collectors.toList());
				return !startRs.contains(false);
			} else {
				return stopServerOnLinux(serverInfo, targetPage, stopSh);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Linux关闭服务
	 *
	 * @param serverInfo
	 * @param targetPage
	 * @return
	 */
	private static Boolean stopServerOnLinux(ServerInfo serverInfo, String targetPage, String stopSh) {
		String mark = "stop server";
		long overTime = 60000;
		MachineInfo machineInfo = serverInfo.getMachineInfo();
		if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
			if (serverInfo.getServerName().contains("weaver-im")) {
				UtilShell.getInstance().doLinuxShell(stopSh, new File(stopSh).getParentFile(), "", overTime, mark);
			} else {
				if (!PlatformConfigHelper.withsudo) {
					UtilShell.getInstance().doLinuxShell(stopSh, new File(stopSh).getParentFile(), "", overTime, mark);
				} else {
					UtilShell.getInstance().doSudoLinuxShell(stopSh, new File(stopSh).getParentFile(), "", overTime, mark);
				}
			}
		} else {
			Map<String, Object> paramMap = new HashMap<>();
			if (serverInfo.getServerName().contains("weaver-im")) {
				paramMap.put("shellPath", "bash##monitor-split##" + stopSh);
			} else {
				if (!PlatformConfigHelper.withsudo) {
					paramMap.put("shellPath", stopSh);
				} else {
					paramMap.put("shellPath", "sudo##monitor-split##" + stopSh);
				}
			}
			paramMap.put("execPath", new File(stopSh).getParentFile().getAbsolutePath());
			paramMap.put("overTime", overTime);
			paramMap.put("mark", mark);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", "");
			logger.info("server shell stop:" + JSONObject.toJSONString(paramMap));
			String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", machineInfo.getIp(),
					paramMap, 60 * 10 * 1000, 5000);
			if (StringUtils.isEmpty(response)) {
				return false;
			}
		}
		return true;
	}


	// Windows counterpart of the Linux stop dispatcher, using .stopShell.win names with the same
	// multi-instance redis expansion and the same rule that exceptions give false.
	private static Boolean stopServerOnWindows(ServerInfo serverInfo, String targetPage) {
		try {
			String serverName = serverInfo.getServerName();
			String stopSh = new File(serverInfo.getServerDir(), String.valueOf(properties.get(serverName + ".stopShell.win"))).getAbsolutePath();
			if (serverInfo.getServerName().equals("redis") && !RemoteFileUtil.existsForMachineId(serverInfo.getServerDir(), serverInfo.getMachineInfo().getId()) && RemoteFileUtil.existsForMachineId(serverInfo.getServerDir() + serverInfo.getServerport(), serverInfo.getMachineInfo().getId())) {
				List<String> dirNames = RemoteFileUtil.fileList(new File(serverInfo.getServerDir()).getParentFile().getAbsolutePath(), serverInfo.getMachineInfo().getId());
				List<String> startShs = dirNames.stream().filter(dirName -> dirName.startsWith("redis")).map(dirName -> new File(new File(serverInfo.getServerDir()).getParentFile().getAbsolutePath(), dirName).getAbsolutePath() + File.separator + properties.get(serverInfo.getServerName() + ".stopShell.win")).collect(Collectors.toList());
				List<Boolean> startRs = startShs.stream().filter(sh -> RemoteFileUtil.existsForMachineId(sh, serverInfo.getMachineInfo().getId())).map(sh -> stopServerOnWindows(serverInfo, targetPage, sh)).collect(Collectors.toList());
				return !startRs.contains(false);
			} else {
				return stopServerOnWindows(serverInfo, targetPage, stopSh);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	// Runs a Windows stop batch file (10-minute limit for weaver-im, 60 s otherwise) and then
	// force-kills any process still running from the server directory. The result is false only
	// when a remote dispatch got an empty reply; the kill step cannot change it.
	private static Boolean stopServerOnWindows(ServerInfo serverInfo, String targetPage, String stopSh) {
		String mark = "stop server";

		long overTime = 60000;
		if (serverInfo.getServerName().equals("weaver-im")) {
			overTime = 10 * 60 * 1000;
		}
		MachineInfo machineInfo = serverInfo.getMachineInfo();
		boolean rs = true;
		if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
			if (serverInfo.getServerName().equals("weaver-im")) {
				// With stop.server.im.banOutput at its default of 1, output is discarded; any
				// other value captures the output and logs it.
				if (SystemSetting.getRealProperty("stop.server.im.banOutput", "1").equals("1")) {
					UtilShell.getInstance().doWindowsBat(stopSh, overTime);
				} else {
					String output = UtilShell.getInstance().doWindowsBatHasResponse(stopSh, overTime, "stopIM");
					logger.info("启动weaver-im，命令：{}，返回：{}", stopSh, output);
				}
			} else {
				UtilShell.getInstance().doWindowsBat(stopSh, overTime, "");
			}
		} else {
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("shellPath", stopSh);
			paramMap.put("overTime", overTime);
			logger.info("server shell stop:" + JSONObject.toJSONString(paramMap));
			// Remote Windows batch files go through EXEC_BAT_IM, which receives only the script
			// path and the timeout, with no working directory or mark.
			String response = HttpClient.doPostSecurityByIp("EXEC_BAT_IM", "e-monitor-robot-server", machineInfo.getIp(),
					paramMap, 60 * 10 * 1000, 5000);
			if (StringUtils.isEmpty(response)) {
				rs = false;
			}
		}
		File serverDir = new File(serverInfo.getServerDir());
		try {
			// The kill runs only when the directory name contains the service name, for example
			// directory "redis6379" for service "redis". This keeps a broad directory from
			// matching unrelated processes.
			if (serverDir.getName().contains(serverInfo.getServerName())) {
				List<OSProcessSimple> processByProcessPath = OshiScanHelper.getInstance().getProcessByProcessPath(serverDir.getAbsolutePath(), machineInfo, OSProcessSimple::isRunning);
				OshiScanHelper.getInstance().killProcesses(processByProcessPath, machineInfo);
			}
		} catch (RobotStatusException e) {
			logger.error("stopServerOnWindows error", e);
		}
		return rs;
	}


	// Looks the server up by the request's id and uses the first match; an id with no match makes
	// get(0) throw.
	public Boolean stopServer(Map<String, Object> requestBody) {
		ServerInfo serverInfo = (ServerInfo) ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) requestBody.get("id")).get(0);
		String targetPage = String.valueOf(requestBody.get("targetPage"));
		return stopServer(serverInfo, targetPage);
	}

	// Same lookup as stopServer(Map), then delegates to the two-argument startServer.
	public Boolean startServer(Map<String, Object> requestBody) {
		ServerInfo serverInfo = (ServerInfo) ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) requestBody.get("id")).get(0);
		String targetPage = String.valueOf(requestBody.get("targetPage"));
		return startServer(serverInfo, targetPage);
	}

	// Mirror of stopServer: on the container route, redis-sentinel is started before redis with
	// its errors only logged; otherwise the Linux or Windows start path is chosen by the local OS.
	public Boolean startServer(ServerInfo serverInfo, String targetPage) {
		if (!serverInfo.getServertype().equals("E10_MICRO") && ServiceUtil.isDockerDeploy(serverInfo.getServerName())) {
			try {
				//如果是启动redis前，也启动下redis-sentinel哨兵模式
				if (StringUtils.equalsIgnoreCase(serverInfo.getServerName(), "redis")) {
					ServerInfo serverInfoRedisSentinel = new ServerInfo();
					serverInfoRedisSentinel.setMachineInfo(serverInfo.getMachineInfo());
					serverInfoRedisSentinel.setServerName("redis-sentinel");
					ContainerAroundServerAction.getInstance().startServer(serverInfoRedisSentinel, targetPage);
				}
			} catch (Exception e) {
				logger.error("启动redis-sentinel异常", e);
			}
			return ContainerAroundServerAction.getInstance().startServer(serverInfo, targetPage);
		} else {
			if (SystemUtils.IS_OS_LINUX) {
				return startServerOnLinux(serverInfo, targetPage);
			} else {
				return startServerOnWindows(serverInfo, targetPage);
			}
		}
	}


	// Runs a caller-chosen script directly, skipping both the properties lookup and the redis
	// multi-instance expansion.
	public Boolean startServer(ServerInfo serverInfo, String targetPage, String startSh) {
		if (SystemUtils.IS_OS_LINUX) {
			return startServerOnLinux(serverInfo, targetPage, startSh);
		} else {
			return startServerOnWindows(serverInfo, targetPage, startSh);
		}
	}

	/**
	 * Linux启动服务
	 *
	 * @param serverInfo
	 * @param targetPage
	 * @return
	 */
	private static Boolean startServerOnLinux(ServerInfo serverInfo, String targetPage) {
		String serverName = serverInfo.getServerName();
		String startSh = serverInfo.getServerDir() + File.separator + properties.get(serverName + ".startShell");
		if (serverInfo.getServerName().equals("redis") && !RemoteFileUtil.existsForMachineId(serverInfo.getServerDir(), serverInfo.getMachineInfo().getId()) && RemoteFileUtil.existsForMachineId(serverInfo.getServerDir() + serverInfo.getServerport(), serverInfo.getMachineInfo().getId())) {
			List<String> dirNames = RemoteFileUtil.fileList(new File(serverInfo.getServerDir()).getParentFile().getAbsolutePath(), serverInfo.getMachineInfo().getId());
			List<String> startShs = dirNames.stream().filter(dirName -> dirName.startsWith("redis")).map(dirName -> new File(new File(serverInfo.getServerDir()).getParentFile().getAbsolutePath(), dirName).getAbsolutePath() + File.separator + properties.get(serverInfo.getServerName() + ".startShell")).collect(Collectors.toList());
			List<Boolean> startRs = startShs.stream().filter(sh -> RemoteFileUtil.existsForMachineId(sh, serverInfo.getMachineInfo().getId())).map(sh -> startServerOnLinux(serverInfo, targetPage, sh)).collect(Collectors.toList());
			return !startRs.contains(false);
		} else {
			if (serverInfo.getServerName().equals("weaver-im-leveldb")) {
				// weaver-im-leveldb使用单独获取的启动脚本
				startSh = ImLevelDBServerAction.getImLevelDbScript(serverInfo);
			}
			logger.info("执行启动-aroundserver-startserver:{},脚本：{}", serverInfo.getIpPortServerName(), startSh);
			return startServerOnLinux(serverInfo, targetPage, startSh);
		}
	}

	/**
	 * Linux启动服务
	 *
	 * @param serverInfo
	 * @param targetPage
	 * @return
	 */
	private static Boolean startServerOnLinux(ServerInfo serverInfo, String targetPage, String startSh) {
		String mark = "start server";
		long overTime = 60 * 60 * 1000;
		MachineInfo machineInfo = serverInfo.getMachineInfo();
		if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
			if (serverInfo.getServerName().contains("weaver-im")) {
				String shellRs = UtilShell.getInstance().doLinuxShell(startSh, new File(startSh).getParentFile(), "", overTime, mark);
				logger.info("执行启动服务{}命令：{},结果：{}", serverInfo.getIpPortServerName(), startSh, shellRs);
			} else {
				if (!PlatformConfigHelper.withsudo) {
					String shellRs = UtilShell.getInstance().doLinuxShell(startSh, new File(startSh).getParentFile(), "", overTime, mark);
					logger.info("执行启动服务{}命令：{},结果：{}", serverInfo.getIpPortServerName(), startSh, shellRs);
				} else {
					String shellRs = UtilShell.getInstance().doSudoLinuxShell(startSh, new File(startSh).getParentFile(), "", overTime, mark);
					logger.info("执行启动服务{}命令：{},结果：{}", serverInfo.getIpPortServerName(), startSh, shellRs);
				}
			}
		} else {
			Map<String, Object> paramMap = new HashMap<>();
			// The sudo and bash choices match stopServerOnLinux, so a service is started and
			// stopped under the same privileges.
			if (serverInfo.getServerName().contains("weaver-im")) {
				paramMap.put("shellPath", "bash##monitor-split##" + startSh);
			} else {
				if (!PlatformConfigHelper.withsudo) {
					paramMap.put("shellPath", startSh);
				} else {
					paramMap.put("shellPath", "sudo##monitor-split##" + startSh);
				}
			}
			paramMap.put("execPath", new File(startSh).getParentFile().getAbsolutePath());
			paramMap.put("overTime", overTime);
			paramMap.put("mark", mark);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", "");
			logger.info("server shell start:" + JSONObject.toJSONString(paramMap));
			String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", machineInfo.getIp(),
					paramMap, 60 * 60 * 1000, 5000);
			logger.info("执行启动服务{}命令：{},结果：{}", serverInfo.getIpPortServerName(), startSh, response);
			if (StringUtils.isEmpty(response)) {
				return null;
			}
		}
		return true;
	}


	/**
	 * Windows启动服务
	 *
	 * @param serverInfo
	 * @param targetPage
	 * @return
	 */
	private static Boolean startServerOnWindows(ServerInfo serverInfo, String targetPage) {
		String serverName = serverInfo.getServerName();
		String startSh = new File(String.valueOf(serverInfo.getServerDir()), String.valueOf(properties.get(serverName + ".startShell.win"))).getAbsolutePath();
		if (serverInfo.getServerName().equals("redis") && !RemoteFileUtil.existsForMachineId(serverInfo.getServerDir(), serverInfo.getMachineInfo().getId()) && RemoteFileUtil.existsForMachineId(serverInfo.getServerDir() + serverInfo.getServerport(), serverInfo.getMachineInfo().getId())) {
			List<String> dirNames = RemoteFileUtil.fileList(new File(serverInfo.getServerDir()).getParentFile().getAbsolutePath(), serverInfo.getMachineInfo().getId());
			List<String> startShs = dirNames.stream().filter(dirName -> dirName.startsWith("redis")).map(dirName -> new File(new File(serverInfo.getServerDir()).getParentFile().getAbsolutePath(), dirName).getAbsolutePath() + File.separator + properties.get(serverInfo.getServerName() + ".startShell.win")).collect(Collectors.toList());
			List<Boolean> startRs = startShs.stream().filter(sh -> RemoteFileUtil.existsForMachineId(sh, serverInfo.getMachineInfo().getId())).map(sh -> startServerOnWindows(serverInfo, targetPage, sh)).collect(Collectors.toList());
			return !startRs.contains(false);
		} else {
			if (serverInfo.getServerName().equals("weaver-im-leveldb")) {
				// weaver-im-leveldb使用单独获取的启动脚本
				startSh = ImLevelDBServerAction.getImLevelDbScript(serverInfo);
			}
			return startServerOnWindows(serverInfo, targetPage, startSh);
		}
	}


	/**
	 * Windows启动服务
	 *
	 * @param serverInfo
	 * @param targetPage
	 * @return
	 */
	private static Boolean startServerOnWindows(ServerInfo serverInfo, String targetPage, String startSh) {
		String mark = "start server";
		//weaver-im启动超时时间10分钟，其他服务1分钟
		long overTime = 10 * 60 * 1000;
		if (!serverInfo.getServerName().equals("weaver-im")) {
			overTime = 60000;
		}
		MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(serverInfo.getMachineInfo().getId());

		if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
			if (serverInfo.getServerName().equals("weaver-im")) {
				//此属性开关默认打开，可通过配置开关置为0，表示不在脚本所在目录下执行
				if (SystemSetting.getRealProperty("start.server.im.inDir", "1").equals("1")) {
					String cmd = startSh;
					UtilShell.getInstance().doWindowsBatInDir(cmd, overTime, new File(startSh).getParentFile());
				} else {
					String cmd;
					//此属性开关默认打开，可通过配置开关置为0，表示不会使用 CD命令
					if (SystemSetting.getRealProperty("start.server.im.cd", "1").equals("1")) {
						cmd = "cd /D " + new File(startSh).getParentFile().getAbsolutePath() + " && " + startSh;
					} else {
						cmd = startSh;
					}

					if (SystemSetting.getRealProperty("start.server.im.banOutput", "1").equals("1")) {
						UtilShell.getInstance().doWindowsBat(cmd, overTime);
					} else {
						String output = UtilShell.getInstance().doWindowsBatHasResponse(cmd, overTime, "startIM");
						logger.info("启动weaver-im，命令：{}，返回：{}", cmd, output);
					}

				}
			} else {
				UtilShell.getInstance().doWindowsBat(startSh, overTime, "");
			}
		} else {
			Map<String, Object> paramMap = new HashMap<>();
			// Remote starts always change into the script's directory first, whatever the local
			// weaver-im settings say.
			String cmd = "cd /D " + new File(startSh).getParentFile().getAbsolutePath() + " && " + startSh;
			paramMap.put("shellPath", cmd);
			paramMap.put("overTime", overTime);
			String response = HttpClient.doPostSecurityByIp("EXEC_BAT_IM", "e-monitor-robot-server", machineInfo.getIp(),
					paramMap, 60 * 10 * 1000, 5000);
			if (StringUtils.isEmpty(response)) {
				return null;
			}
		}
		return true;
	}

	/**
	 * 查看服务可用状态
	 *
	 * @param requestBody
	 * @return
	 */
	public boolean getAccess(Map<String, Object> requestBody) {
		String targetPage = requestBody.get("targetPage") + "";
		MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById((String) requestBody.get("machine_id"));
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(machineInfo.getIp(), Integer.parseInt(requestBody.get("server_port") + "")), 5000);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				// The socket is closed whether or not the connect succeeded, so failed probes do
				// not leave file descriptors open.
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * 根据服务信息检测服务可用状态
	 *
	 * @param serverInfo
	 * @param targetPage
	 */
	public boolean getAccess(ServerInfo serverInfo, String targetPage) {
		MachineInfo machineInfo = serverInfo.getMachineInfo();
		boolean isContainerDeploy = serverInfo.getIsContainerDeploy() != null && serverInfo.getIsContainerDeploy() == 1;
		if (SystemUtils.IS_OS_LINUX) {
			//nacos单独检测
			if (serverInfo.getServerName().equals("nacos")) {
				//onlyPort为0时单独检测，否则使用后面统一的端口检测
				String onlyPort = SystemSetting.getProperty("check.server.status.nacos.onlyPort", "0");
				if (onlyPort.equals("0")) {
					String address = "/nacos/v1/console/health/liveness";
					HttpClientWithEnv.HttpResponse nacosResult = HttpClientWithEnv.get(serverInfo, address, 5000);
					serverInfo.setAccessStatus(CheckAccessResult.builder().msg(nacosResult.getError()).build());
					// Healthy only if the liveness endpoint answers with code 200 and a body of
					// exactly "OK". The error text is stored as the access status in either case.
					return nacosResult.getCode() != null && String.valueOf(nacosResult.getCode()).equals("200") && String.valueOf(nacosResult.getContent()).equals("OK");
				}
			} else if (serverInfo.getServerName().equals("elasticsearch") && serverInfo.getServertype().equals("around_server")) {
				//周边服务的 es 检测
				//onlyPort为0时单独检测，否则使用后面统一的端口检测
				String onlyPort = SystemSetting.getProperty("check.server.status.elasticsearch.onlyPort", "0");
				if (onlyPort.equals("0")) {
					String url = "http://" + machineInfo.getIp() + ":" + serverInfo.getServerport() + "/_cat/health?v";
					// For a quick single-node install the loopback address is tried first. Only
					// when that fails is the machine IP tried, and only that fallback records an
					// access status.
					if (ServiceUtil.isQuickSingleAlone(ServerInstallTaskManager.getInstance().getSuccessTaskId())) {
						url = "http://127.0.0.1:" + serverInfo.getServerport() + "/_cat/health?v";
						HttpClientWithEnv.HttpResponse rs = esHttpCheck(url, ES_USER_NAME, ES_PASSWORD, machineInfo.getMachineName(), isContainerDeploy);
						if (!rs.isOk()) {
							url = "http://" + machineInfo.getIp() + ":" + serverInfo.getServerport() + "/_cat/health?v";
							rs = esHttpCheck(url, ES_USER_NAME, ES_PASSWORD, machineInfo.getMachineName(), isContainerDeploy);
							serverInfo.setAccessStatus(CheckAccessResult.builder().msg(rs.getError()).build());
							return rs.isOk();
						} else {
							return true;
						}
					} else {
						HttpClientWithEnv.HttpResponse rs = esHttpCheck(url, ES_USER_NAME, ES_PASSWORD, machineInfo.getMachineName(), isContainerDeploy);
						serverInfo.setAccessStatus(CheckAccessResult.builder().msg(rs.getError()).build());
						return rs.isOk();
					}
				}
			} else if (serverInfo.getServerName().equals("elasticsearch") && serverInfo.getServertype().equals("E10_ELK")) {
				//elk 中的 es 检测
				//onlyPort为0时单独检测，否则使用后面统一的端口检测
				String onlyPort = SystemSetting.getProperty("check.server.status.elasticsearch.elk.onlyPort", "0");
				if (onlyPort.equals("0")) {
					String url = "http://" + machineInfo.getIp() + ":" + serverInfo.getServerport() + "/_cat/health?v";
					// ELK Elasticsearch uses its own credential cache keys, which updateELKEsCache
					// fills, while around_server Elasticsearch uses the keys that updateE10EsCache
					// fills.
					HttpClientWithEnv.HttpResponse rs = esHttpCheck(url, ES_ELK_USER_NAME, ES_ELK_PASSWORD, machineInfo.getMachineName(), isContainerDeploy);
					serverInfo.setAccessStatus(CheckAccessResult.builder().msg(rs.getError()).build());
					return rs.isOk();
				}
			} else if (!serverInfo.getServerName().equalsIgnoreCase("rabbitmq") && serverInfo.getServerName().equalsIgnoreCase("mongo")) {
				String onlyPort = SystemSetting.getProperty("check.server.status.mongo.onlyPort", "0");
				if (onlyPort.equals("0")) {
					String cmds = "mongo --eval 'db.runCommand(\"ping\").ok' localhost:20500/admin --quiet";
					String mongRs = null;
					// Whitespace splitting turns the command into argv tokens for the local runner
					// and, joined with the separator, for the remote one; the pod route receives
					// the whole command string instead.
					List<String> cmdList = new ArrayList<>(Arrays.asList(cmds.split("\\s+")));
					if (ContainerUtil.isNewContainerDeploy() && isContainerDeploy) {
						mongRs = K8s.K8S_COMMON_TOOLS.doCommandInPod(cmds, machineInfo.getMachineName(), 60000);
					} else if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
						mongRs = UtilShell.getInstance().doLinuxShell(cmdList, new File(serverInfo.getServerDir(), "bin"), "\\n", 60000, "mongoCheck");
					} else {
						String cmdString = String.join("##monitor-split##", cmdList);
						Map<String, Object> paramMap = new HashMap<>();
						paramMap.put("shellPath", cmdString);
						paramMap.put("execPath", null);
						paramMap.put("overTime", 60000);
						paramMap.put("mark", "mongoCheck");
						paramMap.put("targetPage", "");
						paramMap.put("dataType", "");
						String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 60 * 10 * 1000, 5000);
						if (StringUtils.isEmpty(response)) {
							return false;
						}
						JSONObject jsonObject = JSON.parseObject(response);
						mongRs = jsonObject.getString("data");
					}
					// Mongo is reachable only when the trimmed output is exactly "1", the value
					// the ping's ok field prints on success.
					return mongRs != null && mongRs.trim().equals("1");
				}
			}

		}
		if (ContainerUtil.isNewContainerDeploy() && isContainerDeploy) {
			// In a pod, the netstat listing of listening sockets must contain the port that
			// KubectlTools returns for this service name.
			String scanResult = String.join("\\n", K8s.K8S_COMMON_TOOLS.doCommandInPod("netstat -tuln", machineInfo.getMachineName(), 10000));
			return scanResult.contains(KubectlTools.getPort(serverInfo.getServerName()));
		} else {
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(machineInfo.getIp(), Integer.parseInt(serverInfo.getServerport())), 5000);
			} catch (IOException e) {
				logger.error("周边服务" + serverInfo.getIpPortServerName() + "请求异常", e);
				// The exception message is kept as the access status so the failure reason is
				// available later.
				serverInfo.setAccessStatus(CheckAccessResult.builder().msg(e.getMessage()).build());
				return false;
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * es请求检测(支持es鉴权)
	 *
	 * @param url                   地址
	 * @param esUserNameKeyName     用户名缓存键
	 * @param esPasswordKeyName     密码缓存键
	 * @param machineName           机器名
	 * @param isContainerDeployment 是否是容器化部署
	 * @return 请求结果，异常时返回code=500
	 */
	private static HttpClientWithEnv.HttpResponse esHttpCheck(String url, String esUserNameKeyName, String esPasswordKeyName, String machineName, boolean isContainerDeployment) {
		try {
			String esUserName = (String) MonitorCacheManager.getInstance().getCacheDataByKey(esUserNameKeyName);
			String esPassword = (String) MonitorCacheManager.getInstance().getCacheDataByKey(esPasswordKeyName);
			HttpClientWithEnv.HttpResponse rs = HttpClientWithEnv.getWithAuth(url, machineName, esUserName, esPassword, 5000, isContainerDeployment);
			if (!rs.isOk()) {
				logger.error("es检查({})状态返回:{},code:{}", url, rs.getContent(), rs.getCode());
			}
			return rs;
		} catch (Exception e) {
			logger.error("es检查状态异常", e);
			return new HttpClientWithEnv.HttpResponse(500, "es检查状态异常", e.getMessage());
		}
	}

	/**
	 * 获取指定名称的可用ELK服务
	 */
	public List<ServerInfo> getAvailableMonitorServer(String serverName) {
		List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_ELK");
		List<ServerInfo> availableServerInfos = new ArrayList<>();
		try {
			for (ServerInfo serverInfo : serverInfos) {
				if (serverName.equals(serverInfo.getServerName())) {
					serverInfo = getStatus(serverInfo, null);
					if (serverInfo.getServerstatus() == 6) {
						availableServerInfos.add(serverInfo);
					}
				}
			}
			if (availableServerInfos.size() == 0) {
				logger.debug("所有{}-ELK服务都无法使用", serverName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return availableServerInfos;
	}


	/**
	 * 获取指定名称的可用周边服务
	 */
	public List<ServerInfo> getAvailableAroundServer(String serverName) {
		List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("around_server");
		List<ServerInfo> availableServerInfos = new ArrayList<>();
		for (ServerInfo serverInfo : serverInfos) {
			serverInfo = getStatus(serverInfo, null);
			if (serverName.equals(serverInfo.getServerName())) {
				if (serverInfo.getServerstatus() == 6) {
					availableServerInfos.add(serverInfo);
				}
			}
		}
		if (availableServerInfos.size() == 0) {
			logger.error("所有{}-around_server服务都无法使用", serverName);
		}
		return availableServerInfos;
	}

	/**
	 * 用于初始化ES配置
	 */
	public void initEsMonitor() {

		ExecutorFactory.getFixedThreadPool("initEsMonitor", 1).execute(() -> {
			while (true) {
				try {
					//同步es 服务
					Thread.sleep(5000);
					// The IP, port and ELK credentials read here are written only by
					// updateELKEsCache in the second thread. Until that thread's first pass, they
					// are null and initialisation is skipped.
					if (SystemSetting.getProperty(ES_ELK_OUTSIDE_INSTALL_CONFIG, "0").equals("1")) {
						String ip = (String) MonitorCacheManager.getInstance().getCacheDataByKey(ES_ELK_IP);
						String port = (String) MonitorCacheManager.getInstance().getCacheDataByKey(ES_ELK_PORT);
						String esUserName = (String) MonitorCacheManager.getInstance().getCacheDataByKey(ES_ELK_USER_NAME);
						String esPassword = (String) MonitorCacheManager.getInstance().getCacheDataByKey(ES_ELK_PASSWORD);
						if (StringUtils.isNotBlank(ip) && StringUtils.isNotBlank(port)) {
							// Null credentials are passed as empty strings. A blank IP or port
							// skips this pass, and a non-numeric port throws
							// NumberFormatException, which the catch below logs before the loop
							// continues.
							ElasticSearchPoolUtil.init(ip, Integer.parseInt(port), esUserName == null ? "" : esUserName, esPassword == null ? "" : esPassword);
						}
					} else {
						List<ServerInfo> serverInfos = getAvailableMonitorServer("elasticsearch");
						if (serverInfos.size() > 0) {
							String esUserName = (String) MonitorCacheManager.getInstance().getCacheDataByKey(ES_ELK_USER_NAME);
							String esPassword = (String) MonitorCacheManager.getInstance().getCacheDataByKey(ES_ELK_PASSWORD);
							// The first available instance is used; the order comes from
							// getServerInfosByType.
							ElasticSearchPoolUtil.init(serverInfos.get(0).getMachineInfo().getIp(), Integer.parseInt(serverInfos.get(0).getServerport()),
									esUserName == null ? "" : esUserName, esPassword == null ? "" : esPassword);
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		);
		ExecutorFactory.getFixedThreadPool("initEsPassMonitor", 1).execute(() -> {
			//同步es密码
			while (true) {
				try {
					// The two refreshes are guarded separately, so a failure in the E10 refresh
					// does not stop the ELK refresh.
					updateE10EsCache();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					updateELKEsCache();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(60 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt during the sleep ends this loop for good.
					break;
				}
			}
		});
	}



	//更新密码缓存
	public static void updateE10EsCache() throws Exception {
		logger.debug("更新e10-es-cache:开始");
		List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("elasticsearch").stream().filter(serverInfo -> serverInfo.getServertype().equals("around_server")).collect(Collectors.toList());
		if (serverInfos.size() > 0) {
			Map<String, Object> config = NacosUtil.getAllConfigByDataId("weaver-esearch-search-service.properties");
			if (config == null || config.size() == 0) {
				logger.debug("更新e10-es-cache:未找到配置");
				List<Map<String, Object>> esList = AroundServerManager.getInstance().queryByType("elasticsearch");
				if (esList.size() > 0) {
					String esUserNameTmp = (String) esList.get(0).get("username");
					String esPasswordTmp = (String) esList.get(0).get("password");
					if (StringUtils.isNotBlank(esUserNameTmp)) {
						MonitorCacheManager.getInstance().putCache(ES_USER_NAME, CacheManagerEntity.builder().datas(esUserNameTmp).build());
						MonitorCacheManager.getInstance().putCache(ES_PASSWORD, CacheManagerEntity.builder().datas(esPasswordTmp).build());
						logger.debug("配置es鉴权未找到，取数据库，{}", esUserNameTmp);
					} else {
						logger.debug("更新e10-es-cache:around_server,未找到用户名");
					}
				} else {
					logger.debug("更新e10-es-cache:未找到around_server");
				}
			} else {
				String esUserName = (String) config.get("weaver.common.esearch.client.elasticsearch.account");
				String esPassword = (String) config.get("weaver.common.esearch.client.elasticsearch.password");
				if (StringUtils.isBlank(esUserName)) {
					logger.debug("更新e10-es-cache:配置未找到用户名");
				}
				if (StringUtils.isBlank(esPassword)) {
					logger.debug("更新e10-es-cache:配置未找到密码");
				}
				MonitorCacheManager.getInstance().putCache(ES_USER_NAME, CacheManagerEntity.builder().datas(esUserName).build());
				MonitorCacheManager.getInstance().putCache(ES_PASSWORD, CacheManagerEntity.builder().datas(esPassword).build());
				logger.debug("更新e10-es-cache:配置用户名，{}", esUserName);
			}
		}
	}

	//更新密码缓存
	public static void updateELKEsCache() throws Exception {
		if (SystemSetting.getProperty(ES_ELK_OUTSIDE_INSTALL_CONFIG, "0").equals("1")) {
			Map<String, Object> config = NacosUtil.getAllConfigByDataId("weaver-architecture-service.properties");
			if (config != null && config.size() > 0) {
				String ip = (String) config.get("weaver.architecture.es.server.ip");
				String port = (String) config.get("weaver.architecture.es.server.port");
				String esUserName = (String) config.get("weaver.architecture.es.server.username");
				String esPassword = (String) config.get("weaver.architecture.es.server.password");
				MonitorCacheManager.getInstance().putCache(ES_ELK_IP, CacheManagerEntity.builder().datas(ip).build());
				MonitorCacheManager.getInstance().putCache(ES_ELK_PORT, CacheManagerEntity.builder().datas(port).build());
				MonitorCacheManager.getInstance().putCache(ES_ELK_USER_NAME, CacheManagerEntity.builder().datas(esUserName).build());
				MonitorCacheManager.getInstance().putCache(ES_ELK_PASSWORD, CacheManagerEntity.builder().datas(esPassword).build());
			} else {
				logger.error("未找到weaver-architecture-service.properties配置：{}", config);
			}
		} else {
			List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("elasticsearch").stream().filter(serverInfo -> serverInfo.getServertype().equals("E10_ELK")).collect(Collectors.toList());
			if (serverInfos.size() > 0) {
				Map<String, Object> config = NacosUtil.getAllConfigByDataId("weaver-architecture-service.properties");
				if (config == null || config.size() == 0) {
					List<Map<String, Object>> esList = AroundServerManager.getInstance().queryByType("elasticsearch");
					if (esList.size() > 0) {
						String esUserNameTmp = (String) esList.get(0).get("username");
						String esPasswordTmp = (String) esList.get(0).get("password");
						if (StringUtils.isNotBlank(esUserNameTmp)) {
							MonitorCacheManager.getInstance().putCache(ES_ELK_USER_NAME, CacheManagerEntity.builder().datas(esUserNameTmp).build());
							MonitorCacheManager.getInstance().putCache(ES_ELK_PASSWORD, CacheManagerEntity.builder().datas(esPasswordTmp).build());
							logger.debug("配置es鉴权未找到，取数据库，{}", esUserNameTmp);
						}
					}
				} else {
					String esUserName = (String) config.get("weaver.architecture.es.server.username");
					String esPassword = (String) config.get("weaver.architecture.es.server.password");
					MonitorCacheManager.getInstance().putCache(ES_ELK_USER_NAME, CacheManagerEntity.builder().datas(esUserName).build());
					MonitorCacheManager.getInstance().putCache(ES_ELK_PASSWORD, CacheManagerEntity.builder().datas(esPassword).build());
				}
			}
		}
	}

	// Cache key names shared by the refresh methods, esHttpCheck and initEsMonitor.
	// ES_ELK_OUTSIDE_INSTALL_CONFIG is instead a SystemSetting property name, and its value "1"
	// enables outside-install mode.
	private static final String ES_USER_NAME = "esUserName";
	private static final String ES_PASSWORD = "esPassword";
	public static final String ES_ELK_OUTSIDE_INSTALL_CONFIG = "elk.elasticsearch.outside.install";
	private static final String ES_ELK_IP = "esElkIp";
	private static final String ES_ELK_PORT = "esElkPort";
	private static final String ES_ELK_USER_NAME = "esElkUserName";
	private static final String ES_ELK_PASSWORD = "esElkPassword";


	// Builds ip, port and password entries for every available redis. The password comes from the
	// first line of the instance's config that starts with "requirepass", for example "requirepass
	// abc" gives "abc". When no such line exists, the password field of the first stored redis
	// record is used. Any exception ends processing and returns the entries built so far.
	public List<Map<String, Object>> getRedisClientInfo() {
		List<Map<String, Object>> rs = new ArrayList<>();
		try {
			List<ServerInfo> serverInfos = getAvailableAroundServer("redis");
			for (ServerInfo serverInfo : serverInfos) {
				// The port-specific config, for example <dir>/6379.conf, is preferred;
				// <dir>/redis.conf is the fallback.
				String redisConfig = serverInfo.getServerDir() + "/" + serverInfo.getServerport() + ".conf";
				String redisConfig1 = serverInfo.getServerDir() + "/redis.conf";
				List<String> lines = new ArrayList<>();
				String pass = null;
				if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
					File redisFile = new File(redisConfig);
					// Locally the fallback is chosen by whether the file exists; remotely, by
					// whether the first read returned no lines.
					lines = FileUtil.getLineContend(redisFile.exists() ? redisFile: new File(redisConfig1), "utf-8");
				} else {
					Map<String, Object> rq = new HashMap<>();
					rq.put("fileName", redisConfig);
					String response = HttpClient.doPostSecurity("readFile", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), rq);
					try {
						Map<String, Object> map = JsonUtil.toObjectMap(response);
						// The remote readFile reply is expected to carry the file's lines as a
						// JSON array under data.
						lines = (List<String>) map.get("data");
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (lines == null || lines.size() == 0) {
						rq.put("fileName", redisConfig1);
						response = HttpClient.doPostSecurity("readFile", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), rq);
						try {
							Map<String, Object> map = JsonUtil.toObjectMap(response);
							lines = (List<String>) map.get("data");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				for (String line : lines) {
					if (line.trim().startsWith("requirepass")) {
						// Removes the keyword and trims, so the value is whatever text follows
						// requirepass on that line.
						pass = line.replace("requirepass", "").trim();
						break;
					}
				}
				Map<String, Object> redisClientInfo = new HashMap<>();
				redisClientInfo.put("ip", serverInfo.getMachineInfo().getIp());
				redisClientInfo.put("port", serverInfo.getServerport());
				if (StringUtils.isEmpty(pass)) {
					List<Map<String, Object>> redis = AroundServerManager.getInstance().queryByType("redis");
					if (!CollectionUtils.isEmpty(redis)) {
						Map<String, Object> map = redis.get(0);
						pass = (String) map.get("password");

					}
				}
				redisClientInfo.put("password", pass);
				rs.add(redisClientInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rs;
	}

	// Reads redis endpoints from the Nacos cache properties instead of from registered servers.
	// "standalone" yields one entry from host and port. "cluster" splits the cluster value on
	// commas and colons, so "hostA:7000,hostB:7001" yields two entries. Any other deploy value
	// yields an empty list. Every entry gets the same password.
	public List<Map<String, Object>> getRedisClientInfoForNacos() {
		List<Map<String, Object>> rs = new ArrayList<>();
		String password = NacosUtil.getSingleConfigByDataId("weaver-cache.properties", "weaver.cache.layering-cache.redis.password");
		String singleConfigByDataId = NacosUtil.getSingleConfigByDataId("weaver-cache.properties", "weaver.cache.layering-cache.redis.deploy");
		if ("standalone".equals(singleConfigByDataId)) {
			String ip = NacosUtil.getSingleConfigByDataId("weaver-cache.properties", "weaver.cache.layering-cache.redis.host");
			String port = NacosUtil.getSingleConfigByDataId("weaver-cache.properties", "weaver.cache.layering-cache.redis.port");
			Map<String, Object> redisClientInfo = new HashMap<>();
			redisClientInfo.put("ip", ip);
			redisClientInfo.put("port", port);
			redisClientInfo.put("password", password);
			rs.add(redisClientInfo);
		} else if ("cluster".equals(singleConfigByDataId)) {
			String redisResult = NacosUtil.getSingleConfigByDataId("weaver-cache.properties", "weaver.cache.layering-cache.redis.cluster");
			String[] split = redisResult.split(",");
			for (String ipPort : split) {
				Map<String, Object> redisClientInfo = new HashMap<>();
				String[] split1 = ipPort.split(":");
				redisClientInfo.put("ip", split1[0]);
				redisClientInfo.put("port", split1[1]);
				redisClientInfo.put("password", password);
				rs.add(redisClientInfo);
			}
		}
		return rs;
	}
}
