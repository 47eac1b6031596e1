package weaver.monitor.rule.common.systemBakup.entity;

import lombok.Data;

/**
 * 系统备份开关（表 SYSTEMBAKUP_SWITCH）：status 为 1 开启、0 关闭，时间为 yyyy-MM-dd HH:mm:ss 文本。
 */
@Data
public class SystemBakupSwtich {
    private String status;
    private String createTime;
    private String updateTime;
}
