package weaver.monitor.rule.common.serviceInspection.otherInspection.gateway;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * 网关服务（weaver-gateway、weaver-open-gateway）运行中进程的 JVM 参数（-XX 与 -Dsun.reflect.inflationThreshold）。
 */
public class GateWayJvmArgsCheckImpl implements Config {

    @Override
    public String groupName() {
        return "网关服务检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.byType(InspectionServers.E10_MICRO)) {
            if (!"weaver-gateway".equals(serverInfo.getServerName()) && !"weaver-open-gateway".equals(serverInfo.getServerName())) {
                continue;
            }
            resultList.addAll(ConfigPraseUtil.praseJvmConfigItems(serverInfo, serverInfo.getServerName(), InspectionServers.processLine(serverInfo)));
        }
        return resultList;
    }
}
