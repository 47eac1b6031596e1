package weaver.monitor.rule.common.serviceInspection.otherInspection.nacos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * 各微服务在 Nacos 上的注册模式（配置 dubbo.application.register-mode：instance 实例、interface 接口或 all，
 * 未配置时为 dubbo 的默认 all），项 nacos_mode_check。
 */
public class NacosModeCheckImpl implements Config {

    private static final String REGISTER_MODE = "dubbo.application.register-mode";

    @Override
    public String groupName() {
        return "检查nacos模式配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.distinctMicroServers()) {
            Map<String, Object> config = InspectionServers.serviceConfig(serverInfo.getServerName());
            Object mode = config.get(REGISTER_MODE);
            resultList.add(new StaticConfig("-", serverInfo.getServerName(), REGISTER_MODE, "nacos_mode_check",
                    mode == null ? "all" : String.valueOf(mode).trim()));
        }
        return resultList;
    }
}
