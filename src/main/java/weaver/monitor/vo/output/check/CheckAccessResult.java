package weaver.monitor.vo.output.check;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 服务访问检测结果，msg 为检测异常的说明。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckAccessResult {
    private String msg;
}
