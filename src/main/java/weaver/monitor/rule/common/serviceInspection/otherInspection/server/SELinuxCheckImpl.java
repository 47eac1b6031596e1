package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * 各 Linux 服务器的安全设置：SELinux 状态（没有 getenforce 时视为 Disabled）、iptables 与 firewalld 是否开机启动
 * （未安装视为 disabled）、sshd 是否允许 ssh-rsa（允许时为 ssh_rsa）、vm.max_map_count。
 */
public class SELinuxCheckImpl implements Config {

    @Override
    public String groupName() {
        return "服务器SELinux检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.perMachine()) {
            if (InspectionServers.isWindows(serverInfo)) {
                continue;
            }
            String ip = InspectionServers.ip(serverInfo);
            resultList.add(new StaticConfig(ip, "-", "-", "SELinux",
                    InspectionServers.shell(serverInfo, "command -v getenforce >/dev/null 2>&1 && getenforce || echo Disabled")));
            resultList.add(new StaticConfig(ip, "-", "-", "service.iptables.status", enabledState(serverInfo, "iptables")));
            resultList.add(new StaticConfig(ip, "-", "-", "systemctl.status.firewalld", enabledState(serverInfo, "firewalld")));
            String rsa = InspectionServers.shell(serverInfo, "grep -v '^\\s*#' /etc/ssh/sshd_config 2>/dev/null | grep -i 'ssh-rsa'");
            resultList.add(new StaticConfig(ip, "-", "/etc/ssh/sshd_config", "sshd_config.ssh_rsa", rsa.isEmpty() ? "NULL" : "ssh_rsa"));
            String maxMapCount = InspectionServers.shell(serverInfo, "sysctl -n vm.max_map_count");
            resultList.add(new StaticConfig(ip, "-", "/etc/sysctl.conf", "vm.max_map_count", maxMapCount.isEmpty() ? "NULL" : maxMapCount));
        }
        return resultList;
    }

    /**
     * systemctl is-enabled 的结果（enabled、disabled 等）；服务不存在时为 disabled
     */
    private String enabledState(ServerInfo serverInfo, String service) {
        String state = InspectionServers.shell(serverInfo, "systemctl is-enabled " + service + " 2>/dev/null");
        return state.isEmpty() || state.contains("not-found") || state.contains("No such") ? "disabled" : state.split("\\s+")[0];
    }
}
