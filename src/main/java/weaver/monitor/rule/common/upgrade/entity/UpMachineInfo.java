package weaver.monitor.rule.common.upgrade.entity;

import lombok.Data;

/**
 * 升级中心使用的机器信息，由 MachineInfo 复制而来
 */
@Data
public class UpMachineInfo {
    private String id;
    private String machineName;
    private String machineType;
    private String ip;
    private Integer sortOrder;
    private String enable;
}
