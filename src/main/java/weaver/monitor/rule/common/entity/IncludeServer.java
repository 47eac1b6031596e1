package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 合并部署的服务中包含的一个微服务（merge_module.service_include 关联 micro_server）。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IncludeServer {
    private String serverName;
    private String chineseName;
    private String module;
    private String desc;
}
