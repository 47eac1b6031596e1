package weaver.monitor.rule.common.baseDataVerify.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一项基础数据校验的结果：是否通过；不通过时有问题所在的表、说明和相关数据
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VerifyResultVO {
    private boolean verifyPassed;
    private String tableName;
    private String verifyMessage;
    private String data;
}
