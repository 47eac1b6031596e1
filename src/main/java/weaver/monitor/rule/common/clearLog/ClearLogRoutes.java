package weaver.monitor.rule.common.clearLog;

import cn.hutool.core.map.MapUtil;

import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.entity.log.ServerLogManager;
import weaver.monitor.rule.ui.UIRule;

/**
 * 按需清理服务日志的页面操作。请求参数名即方法的参数名。
 */
@Component
public class ClearLogRoutes {

    public ClearLogRoutes() {
        UIRule.route("doClearLog.json", (request, response, params) -> ClearLogHelper.doClearLog(MapUtil.get(params, "serverLogManager", ServerLogManager.class),
                MapUtil.getStr(params, "machineId"), MapUtil.getStr(params, "clearTimeRange"), MapUtil.getStr(params, "fileName"),
                MapUtil.getStr(params, "logPath"), MapUtil.getLong(params, "timeDiff"), MapUtil.getBool(params, "warringClear")));
    }
}
