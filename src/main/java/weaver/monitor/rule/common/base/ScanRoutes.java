package weaver.monitor.rule.common.base;

import cn.hutool.core.map.MapUtil;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

import weaver.monitor.common.ActionType;
import weaver.monitor.core.RuleScheduler;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.helper.NfsCheckHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.base.scan.trace.ScanTraceManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.ui.UIRule;

/**
 * 服务扫描的登记：启动时装入扫描规则（类装入时执行 init）并按间隔调度；扫描追踪的诊断查询、NFS 挂载检查与服务状态（含近 5 分钟的告警）。
 */
@Component
public class ScanRoutes implements ApplicationRunner {

    /**
     * 扫描间隔（毫秒），设置 monitor.rule.ScanAppRule 可改
     */
    private static final long SCAN_INTERVAL = 60 * 1000L;

    private final RuleScheduler scheduler;

    public ScanRoutes(RuleScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run(ApplicationArguments args) {
        UIRule.route("diagnoseByPid.json", (request, response, params) -> ScanTraceManager.diagnoseByPid(String.valueOf(params.get("pid"))));
        UIRule.route("diagnose.json", (request, response, params) -> ScanTraceManager.diagnose(String.valueOf(params.get("serverName"))));
        UIRule.route("getLatestReport.json", (request, response, params) -> ScanTraceManager.getLatestReport());
        UIRule.route("nfsCheck.json", (request, response, params) -> NfsCheckHelper.check((String) params.get("nfsLocalPath"),
                MachineInfoManager.getInstance().getMachineInfoById((String) params.get("machineId")), Boolean.parseBoolean(String.valueOf(params.get("checkOverTime")))));
        UIRule.route("autoMount.json", (request, response, params) -> {
            NfsCheckHelper.autoMount((String) params.get("machineId"));
            return null;
        });
        UIRule.route("writeFstab.json", (request, response, params) -> {
            NfsCheckHelper.writeFstab((String) params.get("machineId"), (String) params.get("lineContent"));
            return null;
        });
        UIRule.route("notUseNfs.json", (request, response, params) -> NfsCheckHelper.notUseNfs());
        UIRule.route("getServerState.json", (request, response, params) ->
                ServerInfoManager.getInstance(ActionType.OTHER).getServerState(MapUtil.get(params, "serverInfo", ServerInfo.class)));
        scheduler.schedule(new ScanAppRule(), SCAN_INTERVAL);
    }
}
