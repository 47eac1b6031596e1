package weaver.monitor.rule.common.entity.install;

import lombok.Data;

/**
 * 安装任务完成后的服务信息（表 server_install_info 的列）
 */
@Data
public class ServerInstallInfo {
    private String serverType;
    private String installPath;
    private String serverName;
    private String projectName;
    private String chineseName;
    private String packageName;
    private String isMerge;
    private String mainDb;
    private String desc;
    private String dataId;
    private Integer initXmx;
    private String module;
    private String isNeed;
    private String frontModule;
    private String dependentService;
    private String ifAllinone;
    private String ifMerge;
    private String taskId;
}
