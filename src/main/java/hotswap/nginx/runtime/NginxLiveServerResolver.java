/*
 * Turns a NginxServerScope into deploy targets, using the server records the monitor's server-info
 * manager already holds. resolve picks a source list for the scope, and every branch passes
 * through distinctServerInfos. FRONT_AND_NGINX reuses the front resolution and appends the nginx
 * records. Front resolution first works out a separated or merged deployment, based on whether any
 * front-end server records exist. Each surviving record is then mapped to a NginxServerTarget that
 * carries the formatted install path, the deploy type and a master-monitor flag.
 */
package hotswap.nginx.runtime;

import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import hotswap.nginx.model.NginxServerScope;
import hotswap.nginx.model.NginxServerTarget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.FrontInfo;
import weaver.monitor.rule.common.ui.util.ServiceUtil;

/**
 * nginx 实时服务器目标解析器。
 *
 * <p>该类读取 monitor 当前已收集的数据，
 * 再按 {@link NginxServerScope} 解析出 nginx/front/front+nginx 目标集合。</p>
 */
public class NginxLiveServerResolver implements NginxServerResolver {
	/**
	 * 当前运行态服务器信息管理器。
	 */
	private static final ServerInfoManager SERVER_INFO_MANAGER = ServerInfoManager.getInstance(
					ActionType.UPGRADE);

	/**
	 * 当前机器信息管理器，用于识别主监控机。
	 */
	private static final MachineInfoManager MACHINE_INFO_MANAGER = MachineInfoManager.getInstance();

	/**
	 * 根据当前枚举解析 nginx/前端服务器列表。
	 */
	@Override
	public List<NginxServerTarget> resolve(NginxServerScope serverScope) {
		List<ServerInfo> serverInfos;
		// A null scope throws NullPointerException from the switch itself, before any lookup runs.
		switch (serverScope) {
			case NGINX:
				serverInfos = this.distinctServerInfos(SERVER_INFO_MANAGER.getServerInfosByServerName("nginx"));
				break;
			case FRONT:
				serverInfos = this.resolveFrontServerInfos();
				break;
			case FRONT_AND_NGINX:
				serverInfos = this.resolveFrontAndNginxServerInfos();
				break;
			default:
				throw new IllegalArgumentException("不支持的 serverScope：" + serverScope);
		}
		// Every branch returns a non-null list from distinctServerInfos, so this check only
		// short-circuits the empty case into a fresh list.
		if (CollectionUtils.isEmpty(serverInfos)) {
			return new ArrayList<>();
		}
		// toServerTarget runs once per record, so the OS check and the deploy-type lookup repeat
		// for each element.
		return serverInfos.stream()
						.map(this::toServerTarget)
						.collect(Collectors.toList());
	}

	// docker 合并部署直接取 nginx；否则优先走 monitor 的 frontInfoList，为空时再按分离/合并部署兜底。
	private List<ServerInfo> resolveFrontServerInfos() {
		// The deploy mode is read before the docker check because both the docker shortcut and the
		// empty-list fallback depend on it.
		EnvDeployMode envDeployMode = this.detectEnvDeployMode();
		String nginxDeployType = ServiceUtil.getServerDeployType("nginx");
		// Only a docker nginx in a merged deployment skips the front list; a docker nginx in a
		// separated deployment still goes through the front-info path.
		if (StrUtil.isNotEmpty(nginxDeployType) && "docker".equals(nginxDeployType)
						&& envDeployMode == EnvDeployMode.MERGED) {
			return this.distinctServerInfos(SERVER_INFO_MANAGER.getServerInfosByServerName("nginx"));
		}
		List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
		if (CollectionUtils.isEmpty(frontInfoList)) {
			// 分离部署时退回 e10-front，合并部署时退回 nginx。
			List<ServerInfo> fallback = envDeployMode == EnvDeployMode.SEPARATED
							? SERVER_INFO_MANAGER.getServerInfosByServerName("e10-front")
							: SERVER_INFO_MANAGER.getServerInfosByServerName("nginx");
			return this.distinctServerInfos(fallback);
		}
		// Each front entry is mapped through its server id, and only the first matching record is
		// kept; an entry with no matching record is dropped silently.
		List<ServerInfo> serverInfos = frontInfoList.stream()
						.flatMap(frontInfo -> {
							List<ServerInfo> infos = SERVER_INFO_MANAGER.getServerInfosByID(frontInfo.getServerId());
							return !CollectionUtils.isEmpty(infos) ? Stream.of(infos.get(0))
											: Stream.empty();
						})
						.collect(Collectors.toList());
		return this.distinctServerInfos(serverInfos);
	}

	// front+nginx 为 front 结果与 nginx 结果拼接后去重。
	private List<ServerInfo> resolveFrontAndNginxServerInfos() {
		List<ServerInfo> result = new ArrayList<>();
		List<ServerInfo> fronts = this.resolveFrontServerInfos();
		if (!CollectionUtils.isEmpty(fronts)) {
			result.addAll(fronts);
		}
		// The nginx records are added unfiltered here, because the final distinctServerInfos pass
		// removes any that already came in through the front result.
		List<ServerInfo> nginx = SERVER_INFO_MANAGER.getServerInfosByServerName("nginx");
		if (!CollectionUtils.isEmpty(nginx)) {
			result.addAll(nginx);
		}
		return this.distinctServerInfos(result);
	}

	// e10-front 注册名存在时按前后端分离环境处理，查询失败时按合并部署处理。
	private EnvDeployMode detectEnvDeployMode() {
		// Any exception from the lookup is treated as a merged deployment, so front resolution
		// still gets a mode instead of failing.
		try {
			List<ServerInfo> e10FrontServers = SERVER_INFO_MANAGER.getServerInfosByServerName(
							"e10-front");
			if (!CollectionUtils.isEmpty(e10FrontServers)) {
				return EnvDeployMode.SEPARATED;
			}
			return EnvDeployMode.MERGED;
		} catch (Exception e) {
			return EnvDeployMode.MERGED;
		}
	}

	// 按服务名与 id 去重，跳过空元素；无 id 的条目各自保留。
	private List<ServerInfo> distinctServerInfos(List<ServerInfo> serverInfos) {
		if (CollectionUtils.isEmpty(serverInfos)) {
			return new ArrayList<>();
		}
		// 用 LinkedHashMap 保持输入顺序。
		Map<String, ServerInfo> map = new LinkedHashMap<>();
		for (ServerInfo serverInfo : serverInfos) {
			if (serverInfo == null) {
				continue;
			}
			String id = serverInfo.getId();
			if (StrUtil.isBlank(id)) {
				// A blank id gets the current map size as its key, for example "0" and then "1".
				// Because the map only grows, each blank-id entry gets a new number, and these
				// keys can never equal a name:id key, which always contains ':'.
				map.put(String.valueOf(map.size()), serverInfo);
			} else {
				// Duplicates keep the position of their first appearance but hold the last
				// instance, because put replaces the value without reordering a LinkedHashMap. For
				// example, nginx:1, front:2, nginx:1 yields two entries.
				map.put(serverInfo.getServerName() + ":" + id, serverInfo);
			}
		}
		return new ArrayList<>(map.values());
	}

	// 把 ServerInfo 转成本模块使用的目标对象。
	private NginxServerTarget toServerTarget(ServerInfo serverInfo) {
		// The OS check is for the machine running this code, not the target machine, and it
		// decides whether the install path is passed through formatLinuxPath.
		boolean isWindows = SystemUtil.getOsInfo().isWindows();
		String installPath = isWindows ? serverInfo.getInstallPath()
						: SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
		String machineId = serverInfo.getMachineInfo().getId();
		// The master-monitor flag and the deploy type are looked up live for each record, so they
		// reflect the current monitor state at resolve time.
		return new NginxServerTarget(serverInfo.getId(), serverInfo.getServerName(), machineId,
						serverInfo.getMachineInfo().getIp(), installPath, ServiceUtil.getServerDeployType(
										serverInfo.getServerName()),
						MACHINE_INFO_MANAGER.isMasterMonitor(machineId));
	}
}
