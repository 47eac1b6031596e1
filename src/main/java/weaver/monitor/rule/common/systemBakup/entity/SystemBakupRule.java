package weaver.monitor.rule.common.systemBakup.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统备份策略（表 SYSTEMBAKUP_RULE）：备份机的 ip 与机器 id、备份目录、每天的备份时间（HH:mm）、
 * 备份周期（天）、选中的应用名；最近提交的一条生效。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemBakupRule {
    private String ip;
    private String machineId;
    private String bakupPath;
    private String bakupTime;
    private String bakupCycle;
    private String serverNames;
    private String createTime;
}
