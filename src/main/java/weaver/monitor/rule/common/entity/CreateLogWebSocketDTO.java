package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 推送给页面的下载进度：progress 为已完成比例（0~1），finish 为 1 时表示结束
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateLogWebSocketDTO {
    private double progress;
    private int finish;
}
