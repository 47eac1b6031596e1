package weaver.monitor.robot;

import org.springframework.stereotype.Component;

import weaver.monitor.rule.ui.UIRule;

/**
 * 向各代理同步服务列表的页面操作：getServerlistSync 等各代理应答（至多 5 秒）后返回，getServerlist 不等待。
 */
@Component
public class RobotRoutes {

    public RobotRoutes() {
        UIRule.route("getServerlistSync.json", (request, response, params) -> {
            RobotServerAction.getInstance().getServerlistSync();
            return null;
        });
        UIRule.route("getServerlist.json", (request, response, params) -> {
            RobotServerAction.getInstance().getServerlist();
            return null;
        });
    }
}
