package weaver.monitor.rule.common.ui.vo.es;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 响应时间分位数曲线上的一个点：时间与毫秒值。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PNResponseTimeVO {
    private String time;
    private double value;
}
