package weaver.monitor.rule.common.entity;

import java.util.Date;

import lombok.Data;

/**
 * 安装记录：服务与机器的对应（表 server_machine）。status 为安装状态，4 为安装完成
 */
@Data
public class ServerMachine {
    private String id;
    private String serverType;
    private String serverName;
    private String machineId;
    private Integer status;
    private String taskId;
    private Date createTime;
    private Date updateTime;
    private Integer deleted;
    private String serverPort;
    private String installPath;
    private Integer enable;
}
