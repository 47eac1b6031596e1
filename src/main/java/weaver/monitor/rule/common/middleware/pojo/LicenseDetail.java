package weaver.monitor.rule.common.middleware.pojo;

import lombok.Data;

/**
 * 中间件授权文件或授权工具输出解析出的授权详情：到期时间（永久为“永久”“-1”或“never”，无法解析为“err”）、
 * 客户名、绑定的 ip 和授权类型
 */
@Data
public class LicenseDetail {
    private String expiryDate;
    private String customerName;
    private String bindIp;
    private String type;
}
