package weaver.monitor.rule.common.warn;

import org.springframework.stereotype.Component;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.warn.helper.OOMCheck;
import weaver.monitor.rule.ui.UIRule;

/**
 * 告警检查的页面操作：服务（serverId）最近一分钟的 JVM 内存是否有内存溢出迹象。
 */
@Component
public class WarnRoutes {

    public WarnRoutes() {
        UIRule.route("checkJvmOOM.json", (request, response, params) -> OOMCheck.checkJvmOOM(
                ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(String.valueOf(params.get("serverId"))).get(0)));
    }
}
