package weaver.monitor.rule.common.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 服务临时上下线（注册中心路由）的请求
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TemporaryReq {
    private String ip;
    private Integer port;
    private String installPath;
    private String serverName;
    private Boolean isMasterNode;
}
