package weaver.monitor.rule.common.serverOperation;

import java.util.Date;

import lombok.Data;

/**
 * 连接池的一次统计（表 POOL_INFO）
 */
@Data
public class PoolStatistics {
    private Long id;
    private Date snapshotDate;
    private String alias;
    private int active;
    private int available;
    private int max;
    private int served;
    private int refused;
    private Date startDate;
}
