package weaver.monitor.rule.common.serverOperation;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个 url 的访问情况：访问次数和耗时（毫秒）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UrlTimeDataVO {
    private String url;
    private Integer count;
    private Long time;
    private String ip;
    private String servername;
}
