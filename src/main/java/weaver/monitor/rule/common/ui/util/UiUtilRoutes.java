package weaver.monitor.rule.common.ui.util;

import cn.hutool.core.map.MapUtil;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import com.alibaba.fastjson.JSON;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.ui.UIRule;
import weaver.monitor.util.Util;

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
        UIRule.route("checkInnerMysql.json", (request, response, params) -> DBUtil.checkInnerMysql(Util.null2String(params.get("type"))));
        // ImUtil.upgradeIMConfig 调用本操作：转换 IM 安装包（默认为安装包目录下的 weaver-im-install）
        UIRule.route("upgradeImConfig.json", (request, response, params) -> {
            String source = Util.null2String(params.get("source"));
            ImUtil.covertFile(source.isEmpty() ? InstallConstant.PACKAGE_PATH + "weaver-im-install" : source);
            return true;
        });
        // 在 ip 所在机器上由代理转换 IM 安装包 source
        UIRule.route("coverIM.json", (request, response, params) ->
                ImUtil.coverIM(Util.null2String(params.get("source")), Util.null2String(params.get("ip"))));
        UIRule.route("pushIMNACOS.json", (request, response, params) -> {
            ImUtil.pushIMNACOS(Util.null2String(params.get("templateFile")));
            return true;
        });
        UIRule.route("updateConfigBatch.json", (request, response, params) ->
                NacosUtil.updateConfigBatch(Util.null2String(params.get("sourceValue")), Util.null2String(params.get("targetValue"))));
        UIRule.route("pushConfigByTid.json", (request, response, params) -> NacosUtil.pushConfigByTid(Util.null2String(params.get("taskId"))));
        UIRule.route("revertConfigByTid.json", (request, response, params) -> NacosUtil.revertConfigByTid(Util.null2String(params.get("taskId"))));
        UIRule.route("upgradeE10Config.json", (request, response, params) ->
                NacosUtil.upgradeE10Config(MapUtil.getStr(params, "configPath"), MapUtil.getBool(params, "autoPush", false)));
        UIRule.route("addMemoUpgrade.json", (request, response, params) -> NacosUtil.addMemoUpgrade(MapUtil.getStr(params, "configPath")));
        UIRule.route("revert.json", (request, response, params) -> NacosUtil.revert(MapUtil.getStr(params, "configPath"), MapUtil.getStr(params, "fileName")));
        UIRule.route("fetchAllConfigs.json", (request, response, params) -> {
            NacosUtil.fetchAllConfigs(Util.null2String(params.get("path")));
            return true;
        });
        UIRule.route("checkMergeInfo.json", (request, response, params) -> Util.null2String(params.get("serviceName")).isEmpty()
                ? ServiceUtil.checkMergeInfo() : ServiceUtil.checkMergeInfo(Util.null2String(params.get("serviceName"))));
        UIRule.route("checkServer.json", (request, response, params) -> ServiceUtil.checkServer(Util.null2String(params.get("name")),
                Util.null2String(params.get("ip")), Util.null2String(params.get("port")), Util.null2String(params.get("user")),
                Util.null2String(params.get("pwd")), Util.null2String(params.get("db"))));
        UIRule.route("getHostName.json", (request, response, params) -> ServiceUtil.getHostName(Util.null2String(params.get("ip"))));
        UIRule.route("getOs.json", (request, response, params) -> SystemUtil.getOs(Util.null2String(params.get("machineId"))));
        UIRule.route("getRabbitMqManageHostAuto.json", (request, response, params) -> AroundUtil.getRabbitMqManageHostAuto());
        UIRule.route("parsePomFile.json", (request, response, params) -> {
            String type = Util.null2String(params.get("jarOutputType"));
            JarToPomUpdater.parsePomFile(Util.null2String(params.get("gitPomFilePath")), Util.null2String(params.get("parentPomFilePath")),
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
