package weaver.monitor.rule.common.middleware.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一台机器上中间件的授权信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LicenseInfo {
    private String ip;
    private String midType;
    private String licenseType;
    private String customerName;
    private String expiryDate;
}
