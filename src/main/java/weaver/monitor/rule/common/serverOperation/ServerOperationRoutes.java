package weaver.monitor.rule.common.serverOperation;

import cn.hutool.core.map.MapUtil;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

import com.alibaba.fastjson.JSON;

import weaver.monitor.core.RuleScheduler;
import weaver.monitor.rule.ui.UIRule;

/**
 * 服务器操作的页面操作：java 进程的 dump、jstack、杀线程、禁用 url、连接池、死锁与性能数据（ServerOperationRule），
 * 主机指标历史（ServerHelper）；启动时登记平台库自备份规则 CopyDBRule（每天 3 点）。
 * 时间参数为毫秒数或 yyyy-MM-dd HH:mm:ss。
 */
@Component
public class ServerOperationRoutes implements ApplicationRunner {

    private final RuleScheduler scheduler;

    public ServerOperationRoutes(RuleScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run(ApplicationArguments args) {
        scheduler.schedule(new CopyDBRule(), "0 0 3 * * *");

        ServerOperationRule rule = ServerOperationRule.getInstance();
        UIRule.route("getDump.json", (request, response, params) -> rule.dumpResin(MapUtil.getStr(params, "pid"), MapUtil.getStr(params, "targetPage")));
        UIRule.route("dump.json", (request, response, params) -> rule.dump(MapUtil.getInt(params, "pid"), new File(MapUtil.getStr(params, "file"))));
        UIRule.route("generateJstack.json", (request, response, params) -> rule.generateJstack(MapUtil.getInt(params, "pid"), new File(MapUtil.getStr(params, "file"))));
        UIRule.route("generateResinJstack.json", (request, response, params) -> rule.generateResinJstack(MapUtil.getInt(params, "pid"), MapUtil.getStr(params, "serverName"), MapUtil.getStr(params, "serverPort")));
        UIRule.route("getJstack.json", (request, response, params) -> rule.getJstack(MapUtil.getInt(params, "pid"), MapUtil.getStr(params, "serverName"), MapUtil.getStr(params, "serverPort"),
                MapUtil.getStr(params, "serverId"), MapUtil.getStr(params, "javaPath")));
        UIRule.route("listDumpFiles.json", (request, response, params) -> rule.listDumpFilesInDefaultPath());
        UIRule.route("killThreadsByName.json", (request, response, params) -> rule.killThreadsByName(new HashSet<>(list(params, "threadNames"))));
        UIRule.route("killThreadsByUrl.json", (request, response, params) -> rule.killThreadsByUrl(list(params, "urls")));
        UIRule.route("forbiddenByUrl.json", (request, response, params) -> rule.forbiddenByUrl(list(params, "urls")));
        UIRule.route("getPoolStatistics.json", (request, response, params) -> params.get("alias") == null
                ? rule.getPoolStatistics(MapUtil.getStr(params, "ip"), MapUtil.getStr(params, "port"))
                : rule.getPoolStatistics(MapUtil.getStr(params, "ip"), MapUtil.getStr(params, "port"), MapUtil.getStr(params, "alias")));
        UIRule.route("releaseDummyConn.json", (request, response, params) -> rule.releaseDummyConn(MapUtil.getStr(params, "alias"), Long.parseLong(MapUtil.getStr(params, "minActiveTime"))));
        UIRule.route("releaseAllActiveConn.json", (request, response, params) -> rule.releaseAllActiveConn(MapUtil.getStr(params, "alias"), Long.parseLong(MapUtil.getStr(params, "minActiveTime"))));
        UIRule.route("handleDeadlock.json", (request, response, params) -> rule.handleDeadlock());
        UIRule.route("captureVMArguments.json", (request, response, params) -> rule.captureVMArguments(MapUtil.getInt(params, "pid")));
        UIRule.route("captureAppCPUDatas.json", (request, response, params) -> rule.captureAppCPUDatas(Float.parseFloat(MapUtil.getStr(params, "minRatio")), params));
        UIRule.route("captureAppUrlTimeDatas.json", (request, response, params) -> rule.captureAppUrlTimeDatas(Float.parseFloat(MapUtil.getStr(params, "minRatio")),
                MapUtil.getStr(params, "ip"), MapUtil.getStr(params, "port")));
        UIRule.route("captureAppStressDatas.json", (request, response, params) -> rule.captureAppStressDatas(MapUtil.getInt(params, "minCount")));
        UIRule.route("captureAppMemDatas.json", (request, response, params) -> rule.captureAppMemDatas(date(params, "start"), date(params, "end"), MapUtil.getStr(params, "serverId")));
        UIRule.route("queryConcurrentInfo.json", (request, response, params) -> rule.queryConcurrentInfo(date(params, "start"), date(params, "end"), MapUtil.getStr(params, "serverId")));
        UIRule.route("queryDBPool.json", (request, response, params) -> rule.queryDBPool(date(params, "start"), date(params, "end"), MapUtil.getStr(params, "serverId")));
        UIRule.route("queryThreadPool.json", (request, response, params) -> rule.queryThreadPool(date(params, "start"), date(params, "end"), MapUtil.getStr(params, "serverId")));
        UIRule.route("queryCPUInfo.json", (request, response, params) -> rule.queryCPUInfo(date(params, "start"), date(params, "end"), MapUtil.getStr(params, "ip")));
        UIRule.route("queryServerCPUInfo.json", (request, response, params) -> rule.queryServerCPUInfo(date(params, "start"), date(params, "end"), MapUtil.getStr(params, "id")));
        UIRule.route("stopResinForce.json", (request, response, params) -> rule.stopResinForce());
        UIRule.route("startResinForce.json", (request, response, params) -> rule.startResinForce());
        UIRule.route("restartResinForce.json", (request, response, params) -> rule.restartResinForce());
        UIRule.route("isWebAppStatusOK.json", (request, response, params) -> rule.isWebAppStatusOK());

        ServerHelper helper = ServerHelper.getInstance();
        UIRule.route("captureMemDatas.json", (request, response, params) -> helper.captureMemDatas(date(params, "start"), date(params, "end"), MapUtil.getStr(params, "ip")));
        UIRule.route("captureIODatas.json", (request, response, params) -> helper.captureIODatas(date(params, "start"), date(params, "end"), MapUtil.getStr(params, "ip")));
        UIRule.route("captureFileDatas.json", (request, response, params) -> helper.captureFileDatas(date(params, "start"), date(params, "end"), MapUtil.getStr(params, "ip")));
        UIRule.route("capturePortDatas.json", (request, response, params) -> helper.capturePortDatas(date(params, "start"), date(params, "end"), MapUtil.getStr(params, "ip")));
        UIRule.route("captureUserDatas.json", (request, response, params) -> helper.captureUserDatas(date(params, "start"), date(params, "end"), MapUtil.getStr(params, "ip")));
        UIRule.route("captureThreadDatas.json", (request, response, params) -> helper.captureThreadDatas(date(params, "start"), date(params, "end"), MapUtil.getStr(params, "ip")));
        UIRule.route("captureNetDatas.json", (request, response, params) -> helper.captureNetDatas(date(params, "start"), date(params, "end"), MapUtil.getStr(params, "ip")));
        UIRule.route("captureLoadAvgDatas.json", (request, response, params) -> helper.captureLoadAvgDatas(date(params, "start"), date(params, "end"), MapUtil.getStr(params, "ip")));
        UIRule.route("captureCpuDetailDatas.json", (request, response, params) -> helper.captureCpuDetailDatas(date(params, "start"), date(params, "end"), MapUtil.getStr(params, "ip")));
        UIRule.route("captureServerHandleDatas.json", (request, response, params) -> helper.captureServerHandleDatas(date(params, "start"), date(params, "end"), MapUtil.getStr(params, "ip")));
        UIRule.route("captureProcessHandleDatas.json", (request, response, params) -> helper.captureProcessHandleDatas(date(params, "start"), date(params, "end"), MapUtil.getStr(params, "serverId")));
        UIRule.route("getLoadAvgNow.json", (request, response, params) -> helper.getLoadAvgNow(params));
    }

    private static List<String> list(Map<String, Object> params, String name) {
        return JSON.parseArray(JSON.toJSONString(params.get(name)), String.class);
    }

    private static Date date(Map<String, Object> params, String name) throws ParseException {
        String value = MapUtil.getStr(params, name);
        return value.matches("\\d+") ? new Date(Long.parseLong(value)) : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
    }
}
