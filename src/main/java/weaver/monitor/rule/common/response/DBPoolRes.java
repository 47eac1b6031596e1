package weaver.monitor.rule.common.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 数据库连接池的一次记录（e10druidpoolinfo），INFO_TIME 为毫秒时间
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DBPoolRes {
    private String name;
    private Integer ID;
    private Long INFO_TIME;
    private Integer ActiveCount;
    private Integer InitialSize;
    private Integer MaxActive;
}
