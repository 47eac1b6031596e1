package weaver.monitor.rule.common.db;

import cn.hutool.core.map.MapUtil;

import org.springframework.stereotype.Component;

import weaver.monitor.rule.ui.UIRule;

/**
 * 平台库的页面操作：计划重启（restart_info）、客户端配置（CLIENT_CONFIG）、用户操作日志（USER_OP_LOG），
 * 以及把 baseserver 的数据库驱动 jar 同步到 rule-base 目录。
 */
@Component
public class DbRoutes {

    public DbRoutes() {
        // 计划重启：serverId、date（MM月dd日）、times（HH:mm）、isrepart（0 每天重复）
        UIRule.route("restartSave.json", (request, response, params) -> BaseDbService.getInstance().restartSave(
                MapUtil.getStr(params, "serverId"), MapUtil.getStr(params, "date"), MapUtil.getStr(params, "times"), MapUtil.getInt(params, "isrepart")));
        UIRule.route("restartDel.json", (request, response, params) -> BaseDbService.getInstance().restartDel(MapUtil.getInt(params, "id")));
        UIRule.route("queryRestartInfo.json", (request, response, params) -> BaseDbService.getInstance().queryRestartInfo());
        UIRule.route("queryRestartInfoByDate.json", (request, response, params) -> BaseDbService.getInstance().queryRestartInfoByDate(MapUtil.getStr(params, "date")));
        // day 为空时只改状态
        UIRule.route("restarttUpdate.json", (request, response, params) -> BaseDbService.getInstance().restarttUpdate(
                MapUtil.getStr(params, "day"), MapUtil.getInt(params, "id"), MapUtil.getInt(params, "state")));
        UIRule.route("UpdateResetartTime.json", (request, response, params) -> {
            BaseDbService.getInstance().UpdateResetartTime(MapUtil.getInt(params, "id"), MapUtil.getStr(params, "times"));
            return null;
        });
        UIRule.route("getRestartDate.json", (request, response, params) -> BaseDbService.getInstance().getRestartDate(MapUtil.getStr(params, "times")));

        UIRule.route("updateConfigValue.json", (request, response, params) -> {
            BaseDbService.getInstance().updateConfigValue(MapUtil.getStr(params, "key"), MapUtil.getStr(params, "value"));
            return null;
        });
        UIRule.route("queryConfigValue.json", (request, response, params) -> params.containsKey("defaultValue")
                ? BaseDbService.getInstance().queryConfigValue(MapUtil.getStr(params, "key"), MapUtil.getStr(params, "defaultValue"))
                : BaseDbService.getInstance().queryConfigValue(MapUtil.getStr(params, "key")));
        UIRule.route("countYesterdayUserOpLogs.json", (request, response, params) -> BaseDbService.getInstance().countYesterdayUserOpLogs());
        UIRule.route("delMonthAgoUserOpLogs.json", (request, response, params) -> {
            BaseDbService.getInstance().delMonthAgoUserOpLogs();
            return null;
        });

        UIRule.route("initDbDriverJar.json", (request, response, params) -> {
            InitDbDriverJar.getInstance().init();
            return null;
        });
    }
}
