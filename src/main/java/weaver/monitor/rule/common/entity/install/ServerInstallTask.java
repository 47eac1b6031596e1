package weaver.monitor.rule.common.entity.install;

import java.util.Date;

import lombok.Data;

/**
 * 安装任务（表 server_install_task）。status：0 新建或配置阶段，1 开始执行，4 成功，5 失败
 */
@Data
public class ServerInstallTask {
    private String taskId;
    /** 安装方式：normal 正常安装，add 补充安装 */
    private String installType;
    /** 部署模式：standalone 单体，micro 微服务，merge 组合安装 */
    private String deploy;
    private Integer status;
    /** 是否容器化部署：0 否，1 是 */
    private Integer container;
    private Date updateTime;
}
