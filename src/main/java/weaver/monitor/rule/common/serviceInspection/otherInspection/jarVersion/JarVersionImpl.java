/*
 * Builds one StaticConfig row per library file of every server known to the ServerInfoManager for
 * ActionType.OTHER. Each row holds the machine IP, the server name, the library directory as
 * fileName, and the jar's parsed name and version as item name and value. File listings come from
 * OperatorService.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.jarVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;

public class JarVersionImpl implements Config {
    private OperatorService operatorService = new OperatorService();

    @Override
    public String groupName() {
        return "Jar包是否存在已修复问题检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo serverInfo : serverInfos) {
            // Servers that OperatorService skips, or whose listing failed, come back as an empty
            // list and add no rows.
            List<ServerLibraries> rs = operatorService.getServerLibrariesById(serverInfo.getId());
            for (ServerLibraries serverLibraries : rs) {
                for (JarFileVO jarFileVO : serverLibraries.getLibFiles()) {
                    // Every entry of the lib directory is parsed, not only jars; a name with no
                    // trailing version gives the whole name as item and the default version text
                    // as value.
                    Map<String, String> jv = JarParser.parseJarName(jarFileVO.getJarName());
                    resultList.add(StaticConfig.builder()
                            .ip(serverInfo.getMachineInfo().getIp())
                            .serverName(serverInfo.getServerName())
                            .fileName(serverLibraries.getLibPath())
                            .itemName(jv.get("name"))
                            .itemValue(jv.get("version")).build());
                }
            }
        }
        return resultList;
    }
}
