package weaver.monitor.monitorX.bean;

import java.util.Date;

import lombok.Data;

/**
 * 服务 Druid 连接池的一次采样（表 e10DruidPoolInfo），字段即 Druid 连接池统计的同名项
 */
@Data
public class DruidPoolInfo {
    private String name;
    private Long activeCount;
    private Long activePeak;
    private Date activePeakTime;
    private Long blobOpenCount;
    private Long clobOpenCount;
    private Long commitCount;
    private Long errorCount;
    private Long executeCount;
    private Integer initialSize;
    private Long logicCloseCount;
    private Long logicConnectCount;
    private Long logicConnectErrorCount;
    private Integer loginTimeout;
    private Integer maxActive;
    private Integer minIdle;
    private Long notEmptyWaitCount;
    private Long notEmptyWaitMillis;
    private Long pSCacheAccessCount;
    private Long pSCacheHitCount;
    private Long pSCacheMissCount;
    private Long physicalCloseCount;
    private Long physicalConnectCount;
    private Long physicalConnectErrorCount;
    private Long poolingCount;
    private Long poolingPeak;
    private Date poolingPeakTime;
    private Integer queryTimeout;
    private Long rollbackCount;
    private Long startTransactionCount;
    private Integer transactionQueryTimeout;
    private Long waitThreadCount;
}
