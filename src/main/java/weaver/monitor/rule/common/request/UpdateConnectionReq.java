package weaver.monitor.rule.common.request;

import lombok.Data;

/**
 * 修改一台机器的 SSH 连接信息（写入 ansible 主机清单）
 */
@Data
public class UpdateConnectionReq {
    private String ip;
    private String user;
    private Integer port;
    private String pass;
}
