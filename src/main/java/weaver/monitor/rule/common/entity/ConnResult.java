package weaver.monitor.rule.common.entity;

import lombok.Data;

/**
 * SSH 登录测试的结果：是否成功与失败原因
 */
@Data
public class ConnResult {
    private boolean success;
    private String errmsg;
}
