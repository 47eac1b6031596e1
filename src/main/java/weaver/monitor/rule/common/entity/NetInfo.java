package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 网卡收发流量的一次采集（表 NET_INFO），单位 KB/s
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NetInfo {
    private int id;
    private String infoTime;
    private String ifFace;
    private float rxKB;
    private float txKB;
}
