package weaver.monitor.rule.common.bus;

import cn.hutool.core.map.MapUtil;
import java.util.Map;

import org.springframework.stereotype.Component;

import com.alibaba.fastjson.JSON;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.AroundServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ContainerAroundServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ContainerServerAction;
import weaver.monitor.rule.common.bus.complexOpe.DataBaseServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ImLevelDBServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ImServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.request.TemporaryReq;
import weaver.monitor.rule.ui.UIRule;

/**
 * 服务的页面操作：状态、启停（startserver.json、stopserver.json 及批量），已删除服务，注册中心临时上下线，
 * 周边服务（ES、Redis 连接），IM 与 IM LevelDB，docker 方式运行的服务，MySQL 服务。服务以 id 给出（server_info）。
 */
@Component
public class BusRoutes {

    public BusRoutes() {
        UIRule.route("getStatus.json", (request, response, params) -> ServerAction.getInstance().getStatus(params));
        UIRule.route("getHistStatus.json", (request, response, params) -> ServerAction.getInstance().getHistStatus(params));
        UIRule.route("batchCheckServerStatus.json", (request, response, params) -> {
            ServerAction.getInstance().batchCheckServerStatus(MapUtil.getStr(params, "targetPage"), MapUtil.getStr(params, "ids").split(","));
            return null;
        });
        UIRule.route("getAccess.json", (request, response, params) -> ServerAction.getInstance().getAccess(params));
        UIRule.route("getServerRunningState.json", (request, response, params) -> ServerAction.getInstance().getServerRunningState(server(params)));
        UIRule.route("startserver.json", (request, response, params) -> ServerAction.getInstance().startServer(params));
        UIRule.route("stopserver.json", (request, response, params) -> ServerAction.getInstance().stopServer(params));
        UIRule.route("batchStartserver.json", (request, response, params) -> ServerAction.getInstance().batchStartserver(params));
        UIRule.route("batchStopserver.json", (request, response, params) -> ServerAction.getInstance().batchStopserver(params));
        UIRule.route("batchReStartserver.json", (request, response, params) -> ServerAction.getInstance().batchReStartserver(params));
        UIRule.route("reStartServer.json", (request, response, params) -> {
            ServerAction.getInstance().reStartServer(server(params), Integer.parseInt(String.valueOf(params.getOrDefault("restartCount", 0))));
            return null;
        });
        UIRule.route("deleteServer.json", (request, response, params) -> ServerAction.getInstance().deleteServer(MapUtil.getStr(params, "serverId")));
        UIRule.route("selectDeleteServer.json", (request, response, params) -> ServerAction.getInstance().selectDeleteServer(
                MapUtil.getInt(params, "currentPage"), MapUtil.getInt(params, "pageSize"), MapUtil.getStr(params, "searchInput")));
        UIRule.route("cancelDeleteServer.json", (request, response, params) -> ServerAction.getInstance().cancelDeleteServer(MapUtil.getStr(params, "serverId")));
        UIRule.route("temporaryUpDown.json", (request, response, params) -> ServerAction.getInstance().temporaryUpDown(bean(params, TemporaryReq.class)));
        UIRule.route("getTemporaryUpDown.json", (request, response, params) -> ServerAction.getInstance().getTemporaryUpDown(bean(params, TemporaryReq.class)));

        // 周边服务：Elasticsearch 与 Redis 的连接
        UIRule.route("initEsMonitor.json", (request, response, params) -> {
            AroundServerAction.getInstance().initEsMonitor();
            return null;
        });
        UIRule.route("updateE10EsCache.json", (request, response, params) -> {
            AroundServerAction.updateE10EsCache();
            return null;
        });
        UIRule.route("updateELKEsCache.json", (request, response, params) -> {
            AroundServerAction.updateELKEsCache();
            return null;
        });
        UIRule.route("getAvailableAroundServer.json", (request, response, params) -> AroundServerAction.getInstance().getAvailableAroundServer(MapUtil.getStr(params, "serverName")));
        UIRule.route("getRedisClientInfo.json", (request, response, params) -> AroundServerAction.getInstance().getRedisClientInfo());
        UIRule.route("getRedisClientInfoForNacos.json", (request, response, params) -> AroundServerAction.getInstance().getRedisClientInfoForNacos());

        // IM 与 IM LevelDB
        UIRule.route("getImServers.json", (request, response, params) -> ImServerAction.getInstance().getImServers(MapUtil.getStr(params, "machineId"), MapUtil.getStr(params, "imPath")));
        UIRule.route("updateImPropAfterUpgrade.json", (request, response, params) -> ImServerAction.updateImPropAfterUpgrade(MapUtil.getStr(params, "packageVersion")));
        UIRule.route("pollProp.json", (request, response, params) -> ImServerAction.pollProp(Boolean.parseBoolean(MapUtil.getStr(params, "updateByNacos"))));
        UIRule.route("getLeveldbNodesByServerId.json", (request, response, params) -> ImLevelDBServerAction.getInstance().getLeveldbNodesByServerId(MapUtil.getStr(params, "serverId")));
        UIRule.route("getLeveldbServersByServerId.json", (request, response, params) -> ImLevelDBServerAction.getInstance().getLeveldbServersByServerId(MapUtil.getStr(params, "serverId")));
        UIRule.route("compareWeaverImLeveldbConfig.json", (request, response, params) -> ImLevelDBServerAction.getInstance().compareWeaverImLeveldbConfig(server(params)));
        UIRule.route("checkImLevelDbNode.json", (request, response, params) -> {
            ImLevelDBServerAction.checkImLevelDbNode(server(params));
            return null;
        });

        // docker 方式运行的服务
        UIRule.route("rmContainerServer.json", (request, response, params) -> ContainerServerAction.getInstance().rmContainerServer(server(params), MapUtil.getStr(params, "targetPage")));
        UIRule.route("runNewContainerServer.json", (request, response, params) -> ContainerServerAction.getInstance().runNewContainerServer(server(params), MapUtil.getStr(params, "targetPage")));
        UIRule.route("getDockerPort.json", (request, response, params) -> ContainerServerAction.getInstance().getDockerPort(MapUtil.getStr(params, "machineId")));
        UIRule.route("rmContainerAroundServer.json", (request, response, params) -> ContainerAroundServerAction.getInstance().rmContainerServer(server(params), MapUtil.getStr(params, "targetPage")));

        // MySQL 服务
        UIRule.route("getDbServerStatus.json", (request, response, params) -> DataBaseServerAction.getInstance().getStatus(MapUtil.getStr(params, "id"), MapUtil.getStr(params, "targetPage")));
        UIRule.route("startDbServer.json", (request, response, params) -> DataBaseServerAction.getInstance().startDbServer(MapUtil.getStr(params, "id"), MapUtil.getStr(params, "targetPage")));
        UIRule.route("stopDbServer.json", (request, response, params) -> DataBaseServerAction.getInstance().stopDbServer(MapUtil.getStr(params, "id"), MapUtil.getStr(params, "targetPage")));
    }

    /**
     * 以 id 给出的服务（server_info）
     */
    private static ServerInfo server(Map<String, Object> params) {
        return ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(MapUtil.getStr(params, "id")).get(0);
    }

    private static <T> T bean(Object value, Class<T> type) {
        return JSON.parseObject(JSON.toJSONString(value), type);
    }
}
