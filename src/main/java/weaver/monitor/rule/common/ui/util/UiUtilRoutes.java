package weaver.monitor.rule.common.ui.util;

import cn.hutool.core.map.MapUtil;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import com.alibaba.fastjson.JSON;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.ui.UIRule;

/**
 * 安装、升级辅助工具的页面操作：各操作名取自所调用的方法名，参数名取自方法的参数名。
 */
@Component
public class UiUtilRoutes {

    public UiUtilRoutes() {
        UIRule.route("syncMainDB.json", (request, response, params) -> {
            DBUtil.syncMainDB();
            return true;
        });
        UIRule.route("syncSqlFile.json", (request, response, params) -> DBUtil.syncSqlFile());
        UIRule.route("runStandAloneRightSql.json", (request, response, params) -> DBUtil.runStandAloneRightSql());
        UIRule.route("getDbTypeList.json", (request, response, params) -> DBUtil.getDbTypeList());
        UIRule.route("getE10DbInfo.json", (request, response, params) -> DBUtil.getE10DbInfo());
        UIRule.route("checkInnerMysql.json", (request, response, params) -> DBUtil.checkInnerMysql(MapUtil.getStr(params, "type")));
        // ImUtil.upgradeIMConfig 调用本操作：转换 IM 安装包（默认为安装包目录下的 weaver-im-install）
        UIRule.route("upgradeImConfig.json", (request, response, params) -> {
            String source = MapUtil.getStr(params, "source", "");
            ImUtil.covertFile(source.isEmpty() ? InstallConstant.PACKAGE_PATH + "weaver-im-install" : source);
            return true;
        });
        // 在 ip 所在机器上由代理转换 IM 安装包 source
        UIRule.route("coverIM.json", (request, response, params) ->
                ImUtil.coverIM(MapUtil.getStr(params, "source"), MapUtil.getStr(params, "ip")));
        UIRule.route("pushIMNACOS.json", (request, response, params) -> {
            ImUtil.pushIMNACOS(MapUtil.getStr(params, "templateFile"));
            return true;
        });
        UIRule.route("updateConfigBatch.json", (request, response, params) ->
                NacosUtil.updateConfigBatch(MapUtil.getStr(params, "sourceValue"), MapUtil.getStr(params, "targetValue")));
        UIRule.route("pushConfigByTid.json", (request, response, params) -> NacosUtil.pushConfigByTid(MapUtil.getStr(params, "taskId")));
        UIRule.route("revertConfigByTid.json", (request, response, params) -> NacosUtil.revertConfigByTid(MapUtil.getStr(params, "taskId")));
        UIRule.route("upgradeE10Config.json", (request, response, params) ->
                NacosUtil.upgradeE10Config(MapUtil.getStr(params, "configPath"), MapUtil.getBool(params, "autoPush", false)));
        UIRule.route("addMemoUpgrade.json", (request, response, params) -> NacosUtil.addMemoUpgrade(MapUtil.getStr(params, "configPath")));
        UIRule.route("revert.json", (request, response, params) -> NacosUtil.revert(MapUtil.getStr(params, "configPath"), MapUtil.getStr(params, "fileName")));
        UIRule.route("fetchAllConfigs.json", (request, response, params) -> {
            NacosUtil.fetchAllConfigs(MapUtil.getStr(params, "path"));
            return true;
        });
        UIRule.route("checkMergeInfo.json", (request, response, params) -> MapUtil.getStr(params, "serviceName", "").isEmpty()
                ? ServiceUtil.checkMergeInfo() : ServiceUtil.checkMergeInfo(MapUtil.getStr(params, "serviceName")));
        UIRule.route("checkServer.json", (request, response, params) -> ServiceUtil.checkServer(MapUtil.getStr(params, "name"),
                MapUtil.getStr(params, "ip"), MapUtil.getStr(params, "port"), MapUtil.getStr(params, "user"),
                MapUtil.getStr(params, "pwd"), MapUtil.getStr(params, "db")));
        UIRule.route("getHostName.json", (request, response, params) -> ServiceUtil.getHostName(MapUtil.getStr(params, "ip")));
        UIRule.route("getOs.json", (request, response, params) -> SystemUtil.getOs(MapUtil.getStr(params, "machineId")));
        UIRule.route("getRabbitMqManageHostAuto.json", (request, response, params) -> AroundUtil.getRabbitMqManageHostAuto());
        UIRule.route("parsePomFile.json", (request, response, params) -> {
            String type = MapUtil.getStr(params, "jarOutputType", "");
            JarToPomUpdater.parsePomFile(MapUtil.getStr(params, "gitPomFilePath"), MapUtil.getStr(params, "parentPomFilePath"),
                    list(params, "delJarLines"), list(params, "addFileLines"),
                    type.isEmpty() ? JarToPomUpdater.JarOutputType.DEPLOY_COMMAND : JarToPomUpdater.JarOutputType.valueOf(type));
            return true;
        });
    }

    private static List<String> list(Map<String, Object> params, String name) {
        Object value = params.get(name);
        return value == null ? List.of() : JSON.parseArray(JSON.toJSONString(value), String.class);
    }
}
