package weaver.monitor.rule.common.entity;

import java.util.List;

import lombok.Data;

/**
 * 微服务信息（表 micro_server）：服务名、所属产品与模块、配置 data_id、主库、依赖服务与安装方式。
 */
@Data
public class ServerRelation {
    private String serverName;
    /**
     * 列 product_name
     */
    private String projectName;
    private List<String> dataId;
    private String chineseName;
    private String desc;
    private Long initXmx;
    /**
     * 列 module
     */
    private String moduleName;
    private String packageName;
    /**
     * 列 is_need
     */
    private boolean need;
    /**
     * 列 main_db
     */
    private List<String> mainDBName;
    /**
     * 与 relianceOnOptionalServices 一起写入列 dependent_service
     */
    private List<String> relianceOnPublicServices;
    private List<String> relianceOnOptionalServices;
    private List<String> frontModule;
    private String ifAllinone;
    /**
     * 列 if_merge
     */
    private String allinoneInstallationMode;
    private String taskId;
    /**
     * special 专项服务，normal 普通服务
     */
    private String projectType;
    /**
     * 列 is_eb_alone，"0" 或 "1"
     */
    private String isEBAlone;
    /**
     * 列 cross_db，"0" 或 "1"
     */
    private String needCrossDb;
}
