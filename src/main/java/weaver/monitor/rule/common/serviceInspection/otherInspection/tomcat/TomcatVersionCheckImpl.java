package weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * Tomcat 的版本（RELEASE-NOTES 中的 "Apache Tomcat Version x.y.z"），项 tomcatVersion 的值为可比较的数字：
 * 主版本 × 10000 + 次版本 × 1000 + 修订号 × 10，如 8.5.65 为 85650；读不到时为 NULL。
 */
public class TomcatVersionCheckImpl implements Config {

    private static final Pattern VERSION = Pattern.compile("Apache Tomcat Version (\\d+)\\.(\\d+)\\.(\\d+)");

    @Override
    public String groupName() {
        return "Tomcat版本检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : TomcatServers.list()) {
            String path = serverInfo.getServerDir() + "/RELEASE-NOTES";
            String notes = InspectionServers.read(serverInfo, path);
            Matcher matcher = VERSION.matcher(notes == null ? "" : notes);
            String version = "NULL";
            if (matcher.find()) {
                version = String.valueOf(Integer.parseInt(matcher.group(1)) * 10000 + Integer.parseInt(matcher.group(2)) * 1000
                        + Integer.parseInt(matcher.group(3)) * 10);
            }
            resultList.add(new StaticConfig(InspectionServers.ip(serverInfo), serverInfo.getServerName(), path, "tomcatVersion", version));
        }
        return resultList;
    }
}
