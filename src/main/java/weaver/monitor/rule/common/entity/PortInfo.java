package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 占用端口数的一次采集（表 PORT_INFO）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PortInfo {
    private int id;
    private String infoTime;
    private int ports;
}
