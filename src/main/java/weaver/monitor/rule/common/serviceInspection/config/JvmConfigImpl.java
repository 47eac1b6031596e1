package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * 各微服务中间件的 JVM 启动参数：依次找 Tomcat 的 bin/catalina.sh、TongWeb 的 bin/external.vmoptions、
 * Apusic 的 config/domain.xml，取 JVM 组的各项，没有配置的项记为 NULL。
 */
public class JvmConfigImpl implements Config {

    private static final String[] JVM_FILES = {"/bin/catalina.sh", "/bin/external.vmoptions", "/config/domain.xml"};

    @Override
    public String groupName() {
        return "服务Jvm启动参数配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        List<String> items = ConfigRules.getItemsByGroupName("JVM");
        for (ServerInfo serverInfo : InspectionServers.byType(InspectionServers.E10_MICRO)) {
            for (String jvmFile : JVM_FILES) {
                String path = serverInfo.getServerDir() + jvmFile;
                String content = InspectionServers.read(serverInfo, path);
                if (content == null) {
                    continue;
                }
                Map<String, Object> jvmMap = new HashMap<>();
                items.forEach(item -> jvmMap.put(item, null));
                resultList.addAll(ConfigPraseUtil.praseJVMConfigItemsFormFile(path, jvmMap, serverInfo, items, content));
                break;
            }
        }
        return resultList;
    }
}
