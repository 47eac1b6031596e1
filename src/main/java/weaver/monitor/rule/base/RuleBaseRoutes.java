package weaver.monitor.rule.base;

import com.sd.wyx.SyncDataRoutes;
import com.zalmevel.eteams.file.client.config.FileSupportType;
import com.zalmevel.print.core.remote.call.PrtCoreCallDataSourceServiceStandIn;
import com.zalmevel.print.core.service.remote.call.PrtCoreCallPrintServiceStandIn;
import com.zalmevel.teams.print.service.PrintDataServiceStandIn;
import com.zalmevel.teams.print.service.file.PrintFileServiceStandIn;

import hotswap.nginx.NginxRuleRoutes;

import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

import weaver.monitor.rule.base.frontend.FrontUpgradeUtil;
import weaver.monitor.rule.ui.UIRule;

/**
 * 前端升级的页面操作；并登记扫描范围（weaver.monitor）以外的部分：数据同步与 nginx 规则的页面操作、
 * 文件类型设置，以及打印组件向打印平台取数据用的服务。
 */
@Component
@Import({SyncDataRoutes.class, NginxRuleRoutes.class, FileSupportType.class, PrintDataServiceStandIn.class,
        PrtCoreCallPrintServiceStandIn.class, PrtCoreCallDataSourceServiceStandIn.class, PrintFileServiceStandIn.class})
public class RuleBaseRoutes {

    public RuleBaseRoutes() {
        // workDir：前端安装目录；moduleKey：模块，没有时为全部；machineId：所在机器，没有时为本机
        UIRule.route("frontUpgrade.json", (request, response, params) -> {
            FrontUpgradeUtil.upgrade((String) params.get("workDir"), (String) params.get("moduleKey"), (String) params.get("machineId"));
            return params.get("workDir");
        });
    }
}
