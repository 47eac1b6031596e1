package weaver.monitor.rule.common.upgrade.sharding;

import lombok.Data;

/**
 * 分库执行sql的结果：是否全部成功，以及各数据源的执行信息
 */
@Data
public class UpShardingResult {
    private boolean success;
    private String msg;
}
