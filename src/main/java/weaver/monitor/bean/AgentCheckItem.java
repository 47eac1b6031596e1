package weaver.monitor.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代理巡检的一个检测项：key 标识检测项，name 为页面显示的名称，status 1 正常、0 异常，message 为异常说明。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentCheckItem {
    private String key;
    private String name;
    private Integer status;
    private String message;
}
