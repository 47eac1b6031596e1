package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * 各 Java 微服务所用 JDK 的版本（java -version），项 javaVersion 的值为可比较的数字：
 * 100000 + 大版本 × 10000 + 更新号，如 1.8.0_201 为 180201，17.0.2 为 270002；读不到时为 NULL。
 * 同一机器上的同一 java 只检查一次。
 */
public class JavaVersionCheckImpl implements Config {

    private static final Pattern VERSION = Pattern.compile("version \"([^\"]+)\"");

    @Override
    public String groupName() {
        return "JavaVersion检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        Set<String> checked = new HashSet<>();
        for (ServerInfo serverInfo : InspectionServers.byType(InspectionServers.E10_MICRO)) {
            String javaPath = StringUtils.defaultIfBlank(serverInfo.getJavaPath(), "java");
            if (InspectionServers.isWindows(serverInfo) || !checked.add(InspectionServers.ip(serverInfo) + javaPath)) {
                continue;
            }
            String response = InspectionServers.shell(serverInfo, javaPath + " -version 2>&1");
            resultList.add(new StaticConfig(InspectionServers.ip(serverInfo), serverInfo.getServerName(), javaPath, "javaVersion",
                    versionCode(response)));
        }
        return resultList;
    }

    /**
     * "1.8.0_201" 取大版本 8、更新号 201；"17.0.2" 取大版本 17、更新号 2
     */
    static String versionCode(String response) {
        Matcher matcher = VERSION.matcher(response);
        if (!matcher.find()) {
            return "NULL";
        }
        String[] parts = matcher.group(1).split("[._\\-+]");
        try {
            int feature;
            int update;
            if ("1".equals(parts[0])) {
                feature = Integer.parseInt(parts[1]);
                update = parts.length > 3 ? Integer.parseInt(parts[3]) : 0;
            } else {
                feature = Integer.parseInt(parts[0]);
                update = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
            }
            return String.valueOf(100000 + feature * 10000 + update);
        } catch (NumberFormatException e) {
            return "NULL";
        }
    }
}
