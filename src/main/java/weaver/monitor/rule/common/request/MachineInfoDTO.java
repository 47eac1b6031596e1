package weaver.monitor.rule.common.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 预安装说明中的一台机器：ip、安装目录和登录用户
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MachineInfoDTO {
    private String ip;
    private String path;
    private String user;
}
