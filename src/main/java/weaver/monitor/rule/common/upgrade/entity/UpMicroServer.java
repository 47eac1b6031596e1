package weaver.monitor.rule.common.upgrade.entity;

import lombok.Data;

/**
 * 微服务的基础数据（表 micro_server）
 */
@Data
public class UpMicroServer {
    private String serverName;
    private String group;
    private String dataId;
    private String mainDb;
    /**
     * 是否是EB独立部署服务 0 否 1是
     */
    private int includeEb;
    /**
     * special 专项服务，normal 普通服务
     */
    private String projectType;
}
