package weaver.monitor.vo.container;

import lombok.Data;

/**
 * 页面对一个容器服务的批量操作项：服务名和要启动、停止或调整到的节点数。
 */
@Data
public class OperationDeploymentVO {
    private String serverName;
    private Integer nodeNum;
}
