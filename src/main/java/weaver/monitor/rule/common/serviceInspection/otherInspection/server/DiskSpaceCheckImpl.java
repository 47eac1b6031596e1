package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * 各 Linux 服务器每个挂载点的磁盘使用率（df），项 diskSpace 的值为百分数。
 */
public class DiskSpaceCheckImpl implements Config {

    @Override
    public String groupName() {
        return "检查服务器磁盘空间";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.perMachine()) {
            if (InspectionServers.isWindows(serverInfo)) {
                continue;
            }
            // -P 使每个文件系统占一行；临时文件系统不计
            String response = InspectionServers.shell(serverInfo, "df -hTP -x tmpfs -x devtmpfs -x overlay -x squashfs");
            resultList.addAll(ConfigPraseUtil.parseDiskSpaceItems(InspectionServers.ip(serverInfo), "-", response));
        }
        return resultList;
    }
}
