package weaver.monitor.rule.common.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 运维平台（或代理）启动参数 catalina.sh 中一项配置的查询、修改请求：id 为读取时列表中的序号，
 * cookieValue 区分各页面读取时缓存的原始行
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorConfigOptionsDTO {
    private Integer id;
    private String ip;
    private String configName;
    private String configValue;
    private String cookieValue;
}
