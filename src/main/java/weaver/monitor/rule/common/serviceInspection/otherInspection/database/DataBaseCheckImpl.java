package weaver.monitor.rule.common.serviceInspection.otherInspection.database;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.model.PerformanceDatabaseDetectorFactory;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.PerformanceDatabaseDetector;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;

/**
 * OA 公共库的检查：按公共库的类型选检查器，经安全服务（没有时为任一微服务）的数据源连接。
 * 类型没有检查器或没有微服务时无检查项。
 */
public class DataBaseCheckImpl implements Config {

    private static final Logger logger = Logger.getLogger(DataBaseCheckImpl.class);

    @Override
    public String groupName() {
        return "数据库检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        PerformanceDatabaseDetector detector;
        try {
            detector = PerformanceDatabaseDetectorFactory.createDetector(UpDBUtils.getCommondbOrgindbtype());
        } catch (Exception e) {
            logger.error("获取公共库类型失败", e);
            return resultList;
        }
        List<ServerInfo> servers = InspectionServers.byType(InspectionServers.E10_MICRO);
        if (detector == null || servers.isEmpty()) {
            return resultList;
        }
        String securityName = MicroServerManager.getInstance().getFinalServiceName("weaver-security-framework-service");
        ServerInfo server = servers.stream().filter(s -> securityName.equals(s.getServerName())).findFirst().orElse(servers.get(0));
        resultList.addAll(detector.detect(server.getId()));
        return resultList;
    }
}
