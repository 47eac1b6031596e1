package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * 服务器进程与自启动检查：各 Linux 服务器上没有 360 杀毒进程时 360process 为 true；
 * rabbitmq、nacos、nginx 所在机器及运维平台主节点的 rc.local 中写有其目录时，rc.local_&lt;名称&gt; 为 true。
 */
public class ServerProcessCheckImpl implements Config {

    private static final String RC_LOCAL = "cat /etc/rc.d/rc.local 2>/dev/null || cat /etc/rc.local 2>/dev/null";

    private static final String[] AUTO_START_SERVERS = {"rabbitmq", "nacos", "nginx"};

    @Override
    public String groupName() {
        return "应用服务器进程检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.perMachine()) {
            if (InspectionServers.isWindows(serverInfo)) {
                continue;
            }
            String processes = InspectionServers.shell(serverInfo, "ps -eo comm= | grep -i 360 | grep -v grep");
            resultList.add(new StaticConfig(InspectionServers.ip(serverInfo), "-", "-", "360process", String.valueOf(processes.isEmpty())));
            if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                resultList.add(autoStart(serverInfo, "emonitor", RuntimeUtil.getMonitorPath()));
            }
        }
        for (String name : AUTO_START_SERVERS) {
            for (ServerInfo serverInfo : InspectionServers.around(name)) {
                if (!InspectionServers.isWindows(serverInfo) && StringUtils.isNotBlank(serverInfo.getServerDir())) {
                    resultList.add(autoStart(serverInfo, name, serverInfo.getServerDir()));
                }
            }
        }
        return resultList;
    }

    private StaticConfig autoStart(ServerInfo serverInfo, String name, String dir) {
        String rcLocal = InspectionServers.shell(serverInfo, RC_LOCAL);
        return new StaticConfig(InspectionServers.ip(serverInfo), name, "rc.local", "rc.local_" + name, String.valueOf(rcLocal.contains(dir)));
    }
}
