package weaver.monitor.rule.common.middleware.pojo;

import java.util.List;

import lombok.Data;

/**
 * 一个节点上全部中间件授权的列表
 */
@Data
public class MidLicenseInfo {
    private String ip;
    private List<LicenseInfo> list;
}
