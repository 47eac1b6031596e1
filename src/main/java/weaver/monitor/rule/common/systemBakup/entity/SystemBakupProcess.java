package weaver.monitor.rule.common.systemBakup.entity;

import lombok.Data;

/**
 * 一次备份任务（taskId）中一个备份包的进度（表 SYSTEMBAKUP_PROCESS）：包名、进度、状态（如 备份中、备份完成、备份失败）
 * 与起止时间（yyyy-MM-dd HH:mm:ss）。
 */
@Data
public class SystemBakupProcess {
    private String id;
    private String taskId;
    private String fileName;
    private String process;
    private String status;
    private String startTime;
    private String endTime;
}
