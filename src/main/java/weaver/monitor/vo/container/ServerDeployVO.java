package weaver.monitor.vo.container;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.k8s.kubectl.KubectlTools;
import weaver.monitor.rule.common.constant.ContainerType;
import weaver.monitor.rule.common.constant.container.DeploymentOperation;
import weaver.monitor.rule.common.entity.IncludeServer;

/**
 * 部署清单中的一个服务：部署方式、就绪节点（如 2/3）、节点数、镜像、端口、健康状态与可做的操作。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerDeployVO {
    /**
     * 部署方式，取值见 ContainerType
     */
    private Integer containerType;
    private String serverName;
    private String ready;
    private Long podNum;
    private String images;
    private Integer port;
    private ContainerHealthVO health;
    /**
     * 1 绿色，0 红色
     */
    private Integer healthColor;
    private Boolean allowOp;
    private List<DeploymentOperation> operations;
    private List<IncludeServer> includeServers;

    public static ServerDeployVOBuilder preBuilder(Integer containerType) {
        return builder().containerType(containerType);
    }

    /**
     * k8s deployment 中的服务，节点数取 UP-TO-DATE
     */
    public static ServerDeployVO build(String serverName, BaseTools.DeploymentInfo deploymentInfo, ContainerHealthVO health,
                                       boolean allowOp, DeploymentOperation... operations) {
        return preBuilder(ContainerType.DEPLOY_K8S.getContainerType()).serverName(serverName)
                .ready(deploymentInfo.getReady())
                .podNum(deploymentInfo.getUpToDate())
                .images(deploymentInfo.getImages())
                .port(KubectlTools.getIntPort(serverName))
                .health(health)
                .allowOp(allowOp)
                .healthColor(1)
                .operations(Arrays.asList(operations))
                .build();
    }

    /**
     * k8s statefulset 中的服务，节点数取 READY（如 2/3）中的总数
     */
    public static ServerDeployVO build(String serverName, BaseTools.StatefulsetsInfo statefulsetsInfo, ContainerHealthVO health,
                                       boolean allowOp, DeploymentOperation... operations) {
        return preBuilder(ContainerType.DEPLOY_K8S.getContainerType()).serverName(serverName)
                .ready(statefulsetsInfo.getReady())
                .podNum(Long.parseLong(statefulsetsInfo.getReady().split("/")[1]))
                .images(statefulsetsInfo.getImages())
                .port(KubectlTools.getIntPort(serverName))
                .health(health)
                .allowOp(allowOp)
                .healthColor(1)
                .operations(Arrays.asList(operations))
                .build();
    }
}
