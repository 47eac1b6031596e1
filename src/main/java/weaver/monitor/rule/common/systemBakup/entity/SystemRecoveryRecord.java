package weaver.monitor.rule.common.systemBakup.entity;

import lombok.Data;

/**
 * 用某次备份（taskId）还原一个服务的记录（表 SYSTEM_RECOVERY_RECORD）：还原到的服务与机器、状态、起止时间和错误信息。
 */
@Data
public class SystemRecoveryRecord {
    private String id;
    private String taskId;
    private String serverId;
    private String serverName;
    private String targetIp;
    private String status;
    private String startTime;
    private String endTime;
    private String errorMessage;
}
