package weaver.monitor.rule.common.upgrade.entity;

import lombok.Data;

/**
 * 没有自己扫描记录的服务（表 up_server_info）：借用 fromServerId 对应服务的机器、端口和路径
 */
@Data
public class ServerInfoExtra {
    private String id;
    private String fromServerId;
    private String serverName;
    private String showName;
    private String packageName;
    private String machineId;
    private String serverPort;
    private String serverType;
    private String installPath;
    private String rootDir;
    private String serverDir;
    private String projectType;
}
