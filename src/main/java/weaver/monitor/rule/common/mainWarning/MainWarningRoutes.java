package weaver.monitor.rule.common.mainWarning;

import org.springframework.stereotype.Component;

import weaver.monitor.rule.ui.UIRule;

/**
 * 运维平台主程序告警的页面操作：主节点 40003 端口是否被防火墙拦截。
 */
@Component
public class MainWarningRoutes {

    public MainWarningRoutes() {
        UIRule.route("mainWarnigMonitorPortCheck.json", (request, response, params) -> MainWarnigMonitorPortHelper.check());
    }
}
