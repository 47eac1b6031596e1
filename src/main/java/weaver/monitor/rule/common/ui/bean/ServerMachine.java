package weaver.monitor.rule.common.ui.bean;

import lombok.Data;

/**
 * 安装记录中服务与机器的对应（表 server_machine），安装页面使用的形式：status 为字符串
 */
@Data
public class ServerMachine {

    private String id;

    private String serverType;

    private String serverName;

    private String productName;

    private String machineId;

    private String status;

    private String taskId;

    private String serverPort;

    private String installPath;
}
