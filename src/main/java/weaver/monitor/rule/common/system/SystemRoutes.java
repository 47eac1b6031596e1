package weaver.monitor.rule.common.system;

import java.util.Map;

import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.system.cmd.CommandBaseService;
import weaver.monitor.rule.ui.UIRule;

/**
 * 其他机器的代理命令的页面操作：代理可执行的命令，代理实时执行的命令记录（page、pageSize 分页）。
 */
@Component
public class SystemRoutes {

    public SystemRoutes() {
        UIRule.route("getOtherCommands.json", (request, response, params) -> CommandBaseService.getOtherCommands(str(params, "ip")));
        UIRule.route("getOtherRealTimeCmdLogs.json", (request, response, params) ->
                CommandBaseService.getOtherRealTimeCmdLogs(str(params, "ip"), num(params, "page"), num(params, "pageSize")));
    }

    private static String str(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value == null ? null : value.toString();
    }

    private static int num(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
    }
}
