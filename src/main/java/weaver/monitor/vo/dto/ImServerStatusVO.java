package weaver.monitor.vo.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * IM 服务中一个子服务的状态：服务名、说明与状态（1 正常，0 异常）。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImServerStatusVO {
    private String serverName;
    private String msg;
    private Integer status;
}
