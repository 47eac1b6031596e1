package weaver.monitor.rule.common.system;

import cn.hutool.core.map.MapUtil;

import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.system.cmd.CommandBaseService;
import weaver.monitor.rule.ui.UIRule;

/**
 * 其他机器的代理命令的页面操作：代理可执行的命令，代理实时执行的命令记录（page、pageSize 分页）。
 */
@Component
public class SystemRoutes {

    public SystemRoutes() {
        UIRule.route("getOtherCommands.json", (request, response, params) -> CommandBaseService.getOtherCommands(MapUtil.getStr(params, "ip")));
        UIRule.route("getOtherRealTimeCmdLogs.json", (request, response, params) ->
                CommandBaseService.getOtherRealTimeCmdLogs(MapUtil.getStr(params, "ip"), MapUtil.getInt(params, "page"), MapUtil.getInt(params, "pageSize")));
    }
}
