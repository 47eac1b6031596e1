package weaver.monitor.rule.common.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 升级包说明：display 为是否展示说明，refuse 为是否拒绝本次升级，message 为说明内容
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchUpdateRes {
    private Boolean display;
    private Boolean refuse;
    private String message;
}
