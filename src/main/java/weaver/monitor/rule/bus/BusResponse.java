package weaver.monitor.rule.bus;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 业务规则自定义动作的应答，200 为成功。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BusResponse {
    private int status;
    private Object data;
}
