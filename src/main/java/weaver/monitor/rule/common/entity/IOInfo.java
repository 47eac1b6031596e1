package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 磁盘读写的一次采集（表 IO_INFO）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IOInfo {
    private int id;
    private String infoTime;
    private String device;
    private float read;
    private float write;
}
