package weaver.monitor.vo.output.check;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 数据库连接检测结果。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckDbResult {
    private Boolean success;
    private String msg;
    private String stackTrace;
}
