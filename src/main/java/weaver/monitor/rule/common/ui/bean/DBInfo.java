package weaver.monitor.rule.common.ui.bean;

import lombok.Data;

/**
 * 一个服务的库名：微服务列表中的原库名、合并后的库名和最终使用的库名
 */
@Data
public class DBInfo {

    private String serviceName;

    private String oldName;

    private String mergeName;

    private String finalName;
}
