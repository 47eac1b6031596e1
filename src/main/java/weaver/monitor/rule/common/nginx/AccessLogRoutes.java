package weaver.monitor.rule.common.nginx;

import org.springframework.stereotype.Component;

import weaver.monitor.rule.ui.UIRule;

/**
 * nginx 访问日志统计的页面操作：startTimeStr、endTimeStr（yyyy-MM-dd HH:mm:ss）之间访问最多的请求。
 */
@Component
public class AccessLogRoutes {

    public AccessLogRoutes() {
        UIRule.route("getURICountMap.json", (request, response, params) -> new AccessLogMonitorService()
                .getURICountMap(String.valueOf(params.get("startTimeStr")), String.valueOf(params.get("endTimeStr"))));
    }
}
