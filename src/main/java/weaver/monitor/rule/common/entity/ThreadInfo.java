package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 线程数的一次采集（表 THREAD_INFO）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ThreadInfo {
    private int id;
    private String infoTime;
    private int threads;
}
