package weaver.monitor.rule.common.db;

import java.util.Date;

import lombok.Data;

/**
 * 服务线程数的一次统计（表 CONCURRENT_INFO）
 */
@Data
public class ConcurrentInfo {
    private Long id;
    private Date infoTime;
    private int userThreadCount;
    private int weaverThreadCount;
    private int idleThreadCount;
    private int deadlockCount;
    private int threadCount;
}
