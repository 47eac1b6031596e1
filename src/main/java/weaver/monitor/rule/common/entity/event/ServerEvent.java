package weaver.monitor.rule.common.entity.event;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 服务事件（表 event_server）：如启动、停止服务，info 为事件详情（ServerEventInfo 的 json）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerEvent {
    private Long id;
    private String serverId;
    private String eventType;
    private Date eventTime;
    private String operationUser;
    private String info;
    private Date createTime;
    private Date updateTime;
    private Integer enable;
}
