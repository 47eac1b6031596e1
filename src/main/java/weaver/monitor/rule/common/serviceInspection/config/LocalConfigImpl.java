package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * 单机部署（不用 Nacos）时各微服务本地配置目录 webapps/ROOT/WEB-INF/classes/weaver/config/config-center 下的
 * properties 文件：weaver-config 与 groupNameService 组的各项，做法同 WeaverConfigImpl。
 */
public class LocalConfigImpl implements Config {

    private static final String CONFIG_CENTER = "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";

    @Override
    public String groupName() {
        return "检查应用本地配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        List<String> items = ConfigRules.getItemsByGroupName("weaver-config");
        items.addAll(ConfigRules.getItemsByGroupName("groupNameService"));
        for (ServerInfo serverInfo : InspectionServers.byType(InspectionServers.E10_MICRO)) {
            String dir = serverInfo.getServerDir() + CONFIG_CENTER;
            List<String> files;
            try {
                files = RemoteFileUtil.fileList(dir, serverInfo.getMachineInfo().getId());
            } catch (Exception e) {
                continue;
            }
            if (files == null) {
                continue;
            }
            for (String file : files) {
                if (!file.endsWith(".properties")) {
                    continue;
                }
                String path = dir + file;
                resultList.addAll(WeaverConfigImpl.checkItems(InspectionServers.ip(serverInfo), serverInfo.getServerName(), path,
                        InspectionServers.properties(InspectionServers.read(serverInfo, path)), items));
            }
        }
        return resultList;
    }
}
